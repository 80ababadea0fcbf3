/*
 * Parses text of whitespace-separated, comma-separated numbers into Coordinate objects, keeping
 * input order. Each token gives latitude-or-longitude pairs and an optional third value.
 */
package com.calnetro.simpleKML.model;

import java.util.ArrayList;

public class Coordinates {
	private ArrayList<Coordinate> list = new ArrayList<Coordinate>();

	public Coordinates(String coordinatesString){
		// Leading whitespace is removed first, because split would otherwise yield an empty first
		// token that fails parsing; for example, " 1,2 3,4,5" becomes the tokens "1,2" and
		// "3,4,5".
		String stripLeftTab = coordinatesString.replaceFirst("^\\s+","");
		String[] coordinates = stripLeftTab.split("\\s+");
		for (String coordinateStr : coordinates){
			String[] params = coordinateStr.split("(?<!\\\\),"); //matches all "," but not "\," (escape character)
			// A third field becomes the altitude. With only two fields, as in "1,2", the altitude
			// stays null.
			Double alt = params.length > 2 ? Double.parseDouble(params[2]) : null;
			list.add(new Coordinate(Double.parseDouble(params[0]), Double.parseDouble(params[1]), alt)); 
		}
	}


	public ArrayList<Coordinate> getList() {
		return list;
	}


	public void setList(ArrayList<Coordinate> list) {
		this.list = list;
	}

	public String toString(){
		String ret = "";
		for (Coordinate c : list){
			ret += c.toString();
		}
		return ret;
	}
}
