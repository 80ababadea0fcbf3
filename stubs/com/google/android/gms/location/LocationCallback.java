// Stand-in for Google Play services' LocationCallback (its client library needs the Google Play
// services app on a device, which these machines lack). Here it is an empty callback base.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
