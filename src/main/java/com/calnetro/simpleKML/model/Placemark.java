package com.calnetro.simpleKML.model;

import java.util.ArrayList;

public class Placemark extends Feature {
	private String styleUrl;
	private ArrayList<Geometry> geometryList;

	public Placemark(String name, String description, String styleUrl, ArrayList<Geometry> geometryList) {
		super(name, description);
		this.styleUrl = styleUrl;
		this.geometryList = geometryList;
	}

	/** The raw styleUrl text, e.g. "#T", or null when absent. */
	public String getStyleUrl() {
		return styleUrl;
	}

	/**
	 * Direct geometry children in document order. Only Point and LineString have their own
	 * classes; other geometries are plain Geometry instances.
	 */
	public ArrayList<Geometry> getGeometryList() {
		return geometryList;
	}
}
