// Stand-in for Google Play services' MobileAds (its client library needs the Google Play services
// app on a device, which these machines lack). Here initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
