package com.calnetro.simpleKML.model;

public class Kml {
	private Feature feature;

	public Kml(Feature feature) {
		this.feature = feature;
	}

	/** The first Document or Placemark under the kml root, or null when there is none. */
	public Feature getFeature() {
		return feature;
	}
}
