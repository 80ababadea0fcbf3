// Stand-in for Google Play services' AdListener (its client library needs the Google Play services
// app on a device, which these machines lack). Here it is an empty callback base.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
