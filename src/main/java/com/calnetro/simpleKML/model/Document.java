package com.calnetro.simpleKML.model;

import java.util.ArrayList;

public class Document extends Feature {
	private ArrayList<Feature> featureList;

	public Document(String name, String description, ArrayList<Feature> featureList) {
		super(name, description);
		this.featureList = featureList;
	}

	/** Child Placemarks and Documents in document order; Folders are not read. */
	public ArrayList<Feature> getFeatureList() {
		return featureList;
	}
}
