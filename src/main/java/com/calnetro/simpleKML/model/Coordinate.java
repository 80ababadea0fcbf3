package com.calnetro.simpleKML.model;

public class Coordinate {
	private double longitude;
	private double latitude;
	private Double altitude;

	/** KML order: longitude first. altitude is null when absent. */
	public Coordinate(double longitude, double latitude, Double altitude) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public Double getAltitude() {
		return altitude;
	}

	/**
	 * KML form "lon,lat" or "lon,lat,alt" followed by one space, so that Coordinates.toString()
	 * gives text that Coordinates can parse again.
	 */
	public String toString() {
		return longitude + "," + latitude + (altitude != null ? "," + altitude : "") + " ";
	}
}
