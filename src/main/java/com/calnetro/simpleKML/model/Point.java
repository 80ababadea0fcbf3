package com.calnetro.simpleKML.model;

public class Point extends Geometry {
	private String coordinates;

	/** coordinates is the raw coordinates text, or null when the element was absent. */
	public Point(String coordinates) {
		this.coordinates = coordinates;
	}

	/**
	 * The first coordinate, parsed on each call. Throws when the text is absent, empty or not a
	 * number, so a bad point fails only where it is read.
	 */
	public Coordinate getCoordinates() {
		return new Coordinates(coordinates).getList().get(0);
	}
}
