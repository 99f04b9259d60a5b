// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate), which is not
// served: a camera move to be applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
