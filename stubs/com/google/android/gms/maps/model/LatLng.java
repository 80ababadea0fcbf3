// Stand-in for Google Play services' LatLng (its client library needs the Google Play services app
// on a device, which these machines lack). Here it is a plain coordinate pair.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
