// Stand-in for Google Play services' Api (its client library needs the Google Play services app on
// a device, which these machines lack). Here it is only a marker object.
package com.google.android.gms.common.api;

public class Api<O> {
}
