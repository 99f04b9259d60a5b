// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker), which is not
// served: a marker on the plain map view; showInfoWindow asks the map to show its info window.
package com.google.android.gms.maps.model;

public final class Marker {
	/** Implemented by the map that owns the marker. */
	public interface Host {
		void showInfoWindow(Marker marker);
	}

	private final Host host;
	/**
	 * Position and title are fixed here; the real Marker can change them through setPosition and
	 * setTitle.
	 */
	private final LatLng position;
	private final String title;
	private final int iconResource;

	public Marker(Host host, MarkerOptions options) {
		this.host = host;
		this.position = options.position;
		this.title = options.title;
		this.iconResource = options.icon != null ? options.icon.resourceId : 0;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}
}
