// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdateFactory), which
// is not served.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		if (position == null) {
			throw new NullPointerException("null camera position");
		}
		return new CameraUpdate(position);
	}
}
