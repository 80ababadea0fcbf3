// Stand-in for Google Play services' BitmapDescriptor (its client library needs the Google Play
// services app on a device, which these machines lack). Here it only keeps a marker hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
