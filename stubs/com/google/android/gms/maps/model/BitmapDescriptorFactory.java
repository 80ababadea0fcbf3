// Stand-in for Google Play services' BitmapDescriptorFactory (its client library needs the Google
// Play services app on a device, which these machines lack). Here it makes hue-only icons.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
