// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor),
// which is not served: names the image a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
