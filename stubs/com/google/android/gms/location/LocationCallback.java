// Stand-in for Google Play services' LocationCallback (its client library needs the Google Play
// services app on a device, which these machines lack). Here it is an empty callback base that
// keeps the LocationManager listener it was requested with.
package com.google.android.gms.location;

public class LocationCallback {
    android.location.LocationListener listener;

    public void onLocationResult(LocationResult result) {
    }
}
