/*
 * Checks that locations reach the measurement data with a city looked up off the main thread, and
 * that updates stop while paused and return on resume. Also checks that a missing permission is
 * requested first, and that back returns to the meter tab before leaving.
 */
package cz.galveto.dsl;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cz.galveto.dsl.fragments.MeterFragment;

public class LocationBackTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Sets the city the geocoder reports, then builds a GPS location stamped now, so each location
     * gets its own city.
     */
    private Location at(String city, double lat, double lon) {
        CityGeocoder.place(city, null);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Waits for both latitude and city, since the city arrives after the coordinates; exact
     * comparison works because the same doubles pass through unchanged. The geocoder must have
     * been called from a thread other than the main one.
     */
    private void awaitAt(String city, double lat, double lon) {
        idleUntil(() -> application.getGatheredData().lat == lat && city.equals(application.getGatheredData().city), 5000);
        assertEquals(lon, application.getGatheredData().lon, 0);
        assertEquals(lat, application.lastLocation.getLatitude(), 0);
        assertNotSame(Looper.getMainLooper().getThread(), CityGeocoder.caller);
    }

    @Test
    public void lastKnownAndUpdatedLocationReachMeasurementWithCity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at("Praha", 50.08, 14.42));
        launch();
        awaitAt("Praha", 50.08, 14.42);
        shadowOf(lm).simulateLocation(at("Brno", 49.19, 16.61));
        awaitAt("Brno", 49.19, 16.61);
        // paused, the activity gets no updates; resumed, it gets them again
        controller.pause();
        shadowOf(lm).simulateLocation(at("Ostrava", 49.83, 18.29));
        shadowOf(Looper.getMainLooper()).idle();
        // Latitude stays at Brno's 49.19 although Ostrava was sent and set as the geocoder's
        // place.
        assertEquals(49.19, application.getGatheredData().lat, 0);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(at("Plzeň", 49.75, 13.38));
        awaitAt("Plzeň", 49.75, 13.38);
    }

    @Test
    public void withoutPermissionAsksAndLocationFlowsAfterGrant() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at("Ostrava", 49.83, 18.29));
        launch();
        idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 5000);
        assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is stored before the grant, even though a last known location exists.
        assertNull(application.lastLocation);
        // the permission dialog covers the activity, as on a device
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        // Request code 0 with result 0, PackageManager.PERMISSION_GRANTED, stands in for the user
        // accepting the dialog.
        activity.onRequestPermissionsResult(0, new String[] {ACCESS_COARSE_LOCATION}, new int[] {0});
        controller.resume();
        // Only a last known location was set, so Ostrava must come from it after resume.
        awaitAt("Ostrava", 49.83, 18.29);
    }

    @Test
    public void backFromOtherTabsShowsMeterAndBackOnMeterLeaves() {
        launch();
        BottomBar bar = activity.findViewById(R.id.bottom_bar);
        // Back from each of tabs 1 to 3 returns to the meter without finishing; only back on the
        // meter finishes the activity.
        for (int tab = 1; tab < 4; tab++) {
            bar.getTabAtPosition(tab).performClick();
            idleUntil(() -> !(shown() instanceof MeterFragment), 5000);
            activity.onBackPressed();
            idleUntil(() -> shown() instanceof MeterFragment, 5000);
            assertEquals(0, bar.getCurrentTabPosition());
            assertTrue(activity.findViewById(R.id.start_button).isShown());
            assertFalse(activity.isFinishing());
        }
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
