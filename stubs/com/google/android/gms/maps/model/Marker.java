// Stand-in for Google Play services' Marker (its client library needs the Google Play services app
// on a device, which these machines lack). Here it keeps what its options said.
package com.google.android.gms.maps.model;

public class Marker {
    private final String title;
    private final String snippet;
    private final LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        title = options.getTitle();
        snippet = options.getSnippet();
        position = options.getPosition();
        icon = options.getIcon();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
