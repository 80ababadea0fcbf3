// Stand-in for Google Play services' LocationListener (its client library needs the Google Play
// services app on a device, which these machines lack). Here it is the plain interface.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
