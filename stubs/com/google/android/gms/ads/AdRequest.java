// Stand-in for Google Play services' AdRequest (its client library needs the Google Play services
// app on a device, which these machines lack). Here it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
