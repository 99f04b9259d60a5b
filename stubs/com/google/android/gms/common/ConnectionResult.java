// Stand-in for Google Play services base (com.google.android.gms.common.ConnectionResult), which is
// not served: the outcome of connecting a GoogleApiClient.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
