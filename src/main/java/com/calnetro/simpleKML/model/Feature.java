package com.calnetro.simpleKML.model;

/** name and description are the raw element text, untrimmed, or null when absent. */
public abstract class Feature {
	protected String name;
	protected String description;

	protected Feature(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
