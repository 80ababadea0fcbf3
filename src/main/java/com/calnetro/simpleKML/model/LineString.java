package com.calnetro.simpleKML.model;

public class LineString extends Geometry {
	private String coordinates;

	/** coordinates is the raw coordinates text, or null when the element was absent. */
	public LineString(String coordinates) {
		this.coordinates = coordinates;
	}

	/** Parsed on each call; throws like Point.getCoordinates() on bad text. */
	public Coordinates getCoordinates() {
		return new Coordinates(coordinates);
	}
}
