// Stand-in for Google Play services' FusedLocationProviderClient (its client library needs the
// Google Play services app on a device, which these machines lack). Here it hands on to Android's
// LocationManager: the last location is the newest known one over all providers, and updates come
// from each enabled provider except "passive".
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class FusedLocationProviderClient {
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            } catch (SecurityException e) {
                // no permission for this provider: treated as no location
            }
        }
        return new Task<>(newest);
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback,
            Looper looper) {
        android.location.LocationListener listener = location -> callback.onLocationResult(
                LocationResult.create(Collections.singletonList(location)));
        callback.listener = listener;
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0, listener,
                        looper);
            }
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        if (callback.listener != null) {
            manager.removeUpdates(callback.listener);
        }
    }
}
