// Stand-in for Google Play services' CameraUpdate (its client library needs the Google Play
// services app on a device, which these machines lack). Here it holds a target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
