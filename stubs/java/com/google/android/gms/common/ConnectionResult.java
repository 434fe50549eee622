// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (Play services are not on
// the device here). The stand-in client never fails to connect, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
