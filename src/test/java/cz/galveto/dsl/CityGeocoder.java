package cz.galveto.dsl;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Robolectric's ShadowGeocoder keeps its addresses per Geocoder, and the app makes a new one for
 * each lookup: this one answers every lookup but 0,0 with the place set last.
 */
@Implements(Geocoder.class)
public class CityGeocoder {
    static final List<Address> found = new ArrayList<>();
    static volatile Thread caller;

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        caller = Thread.currentThread();
        return lat == 0 && lon == 0 ? new ArrayList<>() : found;
    }

    static void place(String city, String district) {
        Address a = new Address(Locale.ROOT);
        a.setLocality(city);
        a.setSubAdminArea(district);
        found.clear();
        found.add(a);
    }
}
