// Stand-in for Google Play services' ConnectionResult (its client library needs the Google Play
// services app on a device, which these machines lack). Here it is never produced.
package com.google.android.gms.common;

public class ConnectionResult {
}
