// Stand-in for Google Play services' OnMapReadyCallback (its client library needs the Google Play
// services app on a device, which these machines lack). Here it is the plain interface.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
