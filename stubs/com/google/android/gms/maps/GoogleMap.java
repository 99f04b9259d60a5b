// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap), which is not
// served. The map is a plain view: it keeps its camera position and markers, reports camera moves
// to the listener, and shows a marker's info window as a child view. No tiles are drawn.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap implements Marker.Host {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final FrameLayout mapView;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
	private OnCameraChangeListener cameraChangeListener;
	private InfoWindowAdapter infoWindowAdapter;
	private View infoWindow;
	private boolean myLocationEnabled;

	GoogleMap(FrameLayout mapView) {
		this.mapView = mapView;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/** Moves the camera; the listener hears of it once the (instant) animation has ended. */
	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.position;
		final CameraPosition moved = update.position;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(moved);
				}
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		// A null position is accepted here; the real map throws IllegalArgumentException when the
		// options have no position.
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * The real GoogleMap has no such method and gives no list of its markers.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	@Override
	public void showInfoWindow(Marker marker) {
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				// The contents are shown bare here, whereas the real map wraps them in its default
				// window frame.
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			TextView text = new TextView(mapView.getContext());
			text.setText(marker.getTitle());
			window = text;
		}
		if (infoWindow != null) {
			mapView.removeView(infoWindow);
		}
		infoWindow = window;
		mapView.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
