/*
 * Checks the simpleKML parser and Coordinates: a document with two placemarks, malformed inputs
 * that must throw, and a whitespace-separated coordinate list. KML coordinates are written
 * longitude first, so 14.4,50.1 must read as latitude 50.1.
 */
package cz.galveto.dsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnetro.simpleKML.Serializer;
import com.calnetro.simpleKML.model.Coordinate;
import com.calnetro.simpleKML.model.Coordinates;
import com.calnetro.simpleKML.model.Document;
import com.calnetro.simpleKML.model.LineString;
import com.calnetro.simpleKML.model.Placemark;
import com.calnetro.simpleKML.model.Point;

import org.junit.Test;

import java.util.List;

public class SimpleKmlTest {
    @Test
    public void readsPlacemarksWithAndWithoutAltitude() throws Exception {
        Document d = (Document) new Serializer().read("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>n</name>"
                + "<Placemark><name> A </name><description>a d</description><styleUrl>#T</styleUrl><Point><coordinates> 14.4,50.1 </coordinates></Point></Placemark>"
                + "<Placemark><name>B</name><Point><coordinates>16.6,49.2,300</coordinates></Point><LineString><coordinates>1,2 3,4</coordinates></LineString></Placemark>"
                + "</Document></kml>").getFeature();
        Placemark a = (Placemark) d.getFeatureList().get(0), b = (Placemark) d.getFeatureList().get(1);
        // The name keeps its spaces, unlike coordinates, whose surrounding spaces are ignored.
        assertEquals(" A ", a.getName());
        assertEquals("a d", a.getDescription());
        assertEquals("#T", a.getStyleUrl());
        Coordinate c = ((Point) a.getGeometryList().get(0)).getCoordinates();
        assertEquals(50.1, c.getLatitude(), 0);
        assertEquals(14.4, c.getLongitude(), 0);
        // Two-number coordinates give a null altitude, and the description and styleUrl missing in
        // B also read as null.
        assertNull(c.getAltitude());
        assertNull(b.getDescription());
        assertNull(b.getStyleUrl());
        c = ((Point) b.getGeometryList().get(0)).getCoordinates();
        assertEquals(49.2, c.getLatitude(), 0);
        assertEquals(300, c.getAltitude(), 0);
        // B has a Point and then a LineString, so the geometry list follows document order.
        assertTrue(b.getGeometryList().get(1) instanceof LineString);
        // Each input must throw: HTML instead of KML, plain text, and unclosed KML. Any exception
        // type passes.
        for (String bad : new String[] {"<html><body/></html>", "no xml", "<kml><Document>"}) {
            try {
                new Serializer().read(bad);
                fail(bad);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void coordinatesReadSeveralWithMixedAltitude() {
        // Newlines, tabs and repeated spaces all separate entries; only the second entry has an
        // altitude.
        Coordinates cs = new Coordinates("\n\t 1.5,2.5 3,4,100\n  -5,6 ");
        List<Coordinate> l = cs.getList();
        assertEquals(3, l.size());
        assertEquals(2.5, l.get(0).getLatitude(), 0);
        assertNull(l.get(0).getAltitude());
        assertEquals(100, l.get(1).getAltitude(), 0);
        // toString writes numbers as doubles, adds the altitude only where present, and ends every
        // entry with a space, including the last.
        assertEquals("1.5,2.5 3.0,4.0,100.0 -5.0,6.0 ", cs.toString());
    }
}
