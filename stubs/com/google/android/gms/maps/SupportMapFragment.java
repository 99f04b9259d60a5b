// Stand-in for Google Play services maps (com.google.android.gms.maps.SupportMapFragment), which is
// not served: a support Fragment whose view is the plain map view; getMap gives the GoogleMap
// while that view exists and null otherwise (the map lives as long as the fragment's view).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	GoogleMapOptions options = new GoogleMapOptions();
	private GoogleMap map;

	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		SupportMapFragment fragment = new SupportMapFragment();
		if (options != null) {
			fragment.options = options;
		}
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout mapView = new FrameLayout(inflater.getContext());
		map = new GoogleMap(mapView);
		return mapView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The map always ends with the view; the real map does so only with
		// useViewLifecycleInFragment(true), and otherwise lives with the fragment.
		map = null;
	}

	public GoogleMap getMap() {
		return getView() != null ? map : null;
	}
}
