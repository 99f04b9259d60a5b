// Stand-in for Google Play services maps (com.google.android.gms.maps.UiSettings), which is not
// served: keeps which map controls are shown.
package com.google.android.gms.maps;

/**
 * These are only stored; nothing reads them and no controls are drawn.
 */
public final class UiSettings {
	private boolean myLocationButtonEnabled = true;
	private boolean zoomControlsEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
