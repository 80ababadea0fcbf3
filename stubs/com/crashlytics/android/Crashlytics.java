// Stand-in for the Crashlytics crash-reporting kit (not served here): an empty kit object
// passed to Fabric.with; crash reporting isn't available, so it does nothing.
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {
    }
}
