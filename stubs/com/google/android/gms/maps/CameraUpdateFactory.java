// Stand-in for Google Play services' CameraUpdateFactory (its client library needs the Google Play
// services app on a device, which these machines lack). Here it makes plain updates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
