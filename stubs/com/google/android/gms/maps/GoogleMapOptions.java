// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMapOptions), which is
// not served.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
	boolean useViewLifecycleInFragment;

	public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycle) {
		this.useViewLifecycleInFragment = useViewLifecycle;
		return this;
	}
}
