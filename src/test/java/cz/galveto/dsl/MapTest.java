/*
 * Tests the map tab: its web link, the KML address built from chosen operators, networks and local
 * area, and the markers drawn from KML served for kept measurements or read from a file. A failed
 * download must end in the map error toast.
 */
package cz.galveto.dsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cz.galveto.dsl.fragments.MapDisplayFragment;

public class MapTest extends AppTestBase {
    /**
     * Waits for the map fragment, then for getMapAsync to deliver a map holding markers; the
     * one-element array carries the map out of the lambda.
     */
    private GoogleMap map() {
        idleUntil(() -> shown() instanceof SupportMapFragment, 10000);
        GoogleMap[] map = {null};
        ((SupportMapFragment) shown()).getMapAsync(m -> map[0] = m);
        idleUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty(), 20000);
        return map[0];
    }

    /**
     * Only the snippet's start must match, so a caller may check just the download part; the hue
     * must match exactly.
     */
    private void marker(Marker m, String title, String snippet, double lat, double lon, float hue) {
        assertEquals(title, m.getTitle());
        assertTrue(m.getSnippet(), m.getSnippet().startsWith(snippet));
        assertEquals(lat, m.getPosition().latitude, 1e-9);
        assertEquals(lon, m.getPosition().longitude, 1e-9);
        assertEquals(hue, m.getIcon().getHue(), 0);
    }

    @Test
    public void webMapLinkOpensWebMap() {
        launch();
        tab(2);
        click(R.id.link_web);
        assertEquals("http://www.speedmap.example/mapa-rychlosti-mobilniho-internetu", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void chosenFiltersShowKeptMeasurementsAsMarkers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(49.5);
        here.setLongitude(15.5);
        here.setTime(1);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        launch();
        idleUntil(() -> application.getConfig() != null && application.lastLocation != null, 20000);
        // Two of the three kept measurements are LTE; with only LTE chosen, the 3G one at
        // 50.0,14.5 is dropped, and the LTE one kept last comes first.
        keep(12000000, 5000000, 20, "LTE", 50.1, 14.4);
        keep(3000000, 5000000, 20, "3G", 50.0, 14.5);
        keep(40000000, 5000000, 20, "LTE", 49.2, 16.6);
        tab(2);
        click(R.id.link_map);
        click(R.id.network_lte);
        click(R.id.show_map);
        GoogleMap map = map();
        List<Marker> ms = map.getMarkers();
        assertEquals(2, ms.size());
        marker(ms.get(0), "localhost LTE", "Download: 40.00 Mbit/s, Upload: 5.00 Mbit/s, Ping: 20 ms", 49.2, 16.6, 120);
        marker(ms.get(1), "localhost LTE", "Download: 12.00 Mbit/s", 50.1, 14.4, 120);
        // The camera centres on the last known location 49.5,15.5 at zoom 8.4.
        assertEquals(49.5, map.getCameraTarget().latitude, 1e-9);
        assertEquals(15.5, map.getCameraTarget().longitude, 1e-9);
        assertEquals(8.4f, map.getCameraZoom(), 1e-4);
    }

    @Test
    public void failedKmlDownloadShowsMapError() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        idleUntil(() -> application.getConfig() != null, 20000);
        proxy(1);
        application.kmlUrl = "http://speedmap.example/mapa-pokryti-kml/";
        activity.switchToFragment(new MapDisplayFragment());
        // String.valueOf turns the toast's CharSequence, or null before any toast, into a String
        // that equals compares by text.
        idleUntil(() -> activity.getString(R.string.map_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
    }

    /**
     * Chooses the given filters at location 50,14 and returns the KML address, cutting off the
     * trailing cachefix number, which may be negative. Going to tab 0 and back to 2 must clear
     * earlier choices, since the second assertion expects only its own filters.
     */
    private String url(int... ids) {
        tab(0);
        tab(2);
        click(R.id.link_map);
        application.getGatheredData().lat = 50;
        application.getGatheredData().lon = 14;
        for (int id : ids) {
            click(id);
        }
        click(R.id.show_map);
        return application.kmlUrl.replaceFirst("&cachefix=-?\\d+$", "");
    }

    @Test
    public void kmlUrlFollowsFilters() {
        launch();
        assertEquals("http://speedmap.example/mapa-pokryti-kml/?n=52.0&s=47.0&w=12.0&e=23.0&l=100&t=O-V&p=1-5",
                url(R.id.operator_o2, R.id.operator_vodafone, R.id.network_edge, R.id.network_lte));
        assertTrue(url(R.id.operator_tmobile, R.id.network_gprs, R.id.network_3g).endsWith("&l=100&t=T&p=0-3"));
        String local = url(R.id.local);
        assertTrue(local, local.endsWith("&l=100"));
        // With only local chosen, the box lies 0.3 degrees around 50,14: n=50.3, s=49.7, w=13.7,
        // e=14.3.
        double[] box = {50.3, 49.7, 13.7, 14.3};
        for (int i = 0; i < 4; i++) {
            assertEquals(box[i], Double.parseDouble(Uri.parse(local).getQueryParameter("nswe".substring(i, i + 1))), 1e-6);
        }
    }

    @Test
    public void markerHueFollowsStyleAndNonPointsAreSkipped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        File f = File.createTempFile("map", ".kml");
        // Each name is padded with spaces and each geometry has two coordinates; markers sit at
        // the first, 14,50 in KML's longitude-first order, and titles come out trimmed.
        String pm = "<Placemark><name> %s </name><description>d</description><styleUrl>#%s</styleUrl><%s><coordinates>14,50 15,51</coordinates></%3$s></Placemark>";
        Files.writeString(f.toPath(), "<kml><Document>" + String.format(pm, "v", "V", "Point") + String.format(pm, "t", "T", "Point")
                + String.format(pm, "l", "O", "LineString") + String.format(pm, "o", "O", "Point") + String.format(pm, "x", "X", "Point") + "</Document></kml>");
        application.kmlUrl = Uri.fromFile(f).toString();
        activity.switchToFragment(new MapDisplayFragment());
        List<Marker> ms = map().getMarkers();
        // The LineString placemark is skipped, leaving four markers; styles V, T, O and X give
        // hues 0, 300, 240 and 120.
        assertEquals(4, ms.size());
        float[] hues = {0, 300, 240, 120};
        for (int i = 0; i < 4; i++) {
            marker(ms.get(i), "vtox".substring(i, i + 1), "d", 50, 14, hues[i]);
        }
    }
}
