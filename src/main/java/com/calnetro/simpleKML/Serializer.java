package com.calnetro.simpleKML;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.calnetro.simpleKML.model.Document;
import com.calnetro.simpleKML.model.Feature;
import com.calnetro.simpleKML.model.Geometry;
import com.calnetro.simpleKML.model.Kml;
import com.calnetro.simpleKML.model.LineString;
import com.calnetro.simpleKML.model.Placemark;
import com.calnetro.simpleKML.model.Point;

/**
 * Reads KML text into the model. Elements are matched by local name, so documents with or
 * without the KML namespace are read alike; unknown elements are ignored.
 */
public class Serializer {
	private static final String OTHER_GEOMETRIES = "|LinearRing|Polygon|MultiGeometry|Model|Track|MultiTrack|";

	/**
	 * Throws on malformed XML or when the root element is not kml. Coordinates are parsed only
	 * when a geometry is asked for them.
	 */
	public Kml read(String kml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(kml))).getDocumentElement();
		if (!"kml".equals(root.getLocalName())) {
			throw new Exception("Not a KML document: <" + root.getNodeName() + ">");
		}
		for (Element e : children(root)) {
			Feature feature = feature(e);
			if (feature != null) {
				return new Kml(feature);
			}
		}
		return new Kml(null);
	}

	/** Returns null for elements that are neither Document nor Placemark. */
	private static Feature feature(Element e) {
		boolean document = "Document".equals(e.getLocalName());
		if (!document && !"Placemark".equals(e.getLocalName())) {
			return null;
		}
		String name = text(e, "name"), description = text(e, "description");
		if (document) {
			ArrayList<Feature> list = new ArrayList<Feature>();
			for (Element c : children(e)) {
				Feature f = feature(c);
				if (f != null) {
					list.add(f);
				}
			}
			return new Document(name, description, list);
		}
		ArrayList<Geometry> geometries = new ArrayList<Geometry>();
		for (Element c : children(e)) {
			String n = c.getLocalName();
			if ("Point".equals(n)) {
				geometries.add(new Point(text(c, "coordinates")));
			} else if ("LineString".equals(n)) {
				geometries.add(new LineString(text(c, "coordinates")));
			} else if (OTHER_GEOMETRIES.contains("|" + n + "|")) {
				geometries.add(new Geometry() {});
			}
		}
		return new Placemark(name, description, text(e, "styleUrl"), geometries);
	}

	private static ArrayList<Element> children(Element parent) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** Text of the first child element with the given local name, or null when there is none. */
	private static String text(Element parent, String name) {
		for (Element e : children(parent)) {
			if (name.equals(e.getLocalName())) {
				return e.getTextContent();
			}
		}
		return null;
	}
}
