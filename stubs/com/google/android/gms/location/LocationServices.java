// Stand-in for Google Play services location (com.google.android.gms.location.LocationServices),
// which is not served. There is no location source here: getLastLocation reports a location only
// after a test's own call to setLastLocation has set one (null clears it), and only to a connected
// client; otherwise it reports none (null).
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
	public static final Api API = new Api("LocationServices.API");

	private static volatile Location lastLocation;

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
		@Override
		public Location getLastLocation(GoogleApiClient client) {
			Location location = lastLocation;
			if (client == null || !client.isConnected() || location == null) {
				return null;
			}
			return new Location(location);
		}
	};

	private LocationServices() {
	}

	/** Sets the device's last known location (null: none known). */
	public static void setLastLocation(Location location) {
		lastLocation = location == null ? null : new Location(location);
	}
}
