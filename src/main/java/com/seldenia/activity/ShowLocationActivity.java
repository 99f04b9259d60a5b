package com.seldenia.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.seldenia.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows one marker at the given coordinates, with the address in a custom info window.
 */
@SuppressWarnings("deprecation")
public class ShowLocationActivity extends BaseActivity {
	private SupportMapFragment mapFragment;
	private GoogleMap map;
	private UiSettings uiSettings;
	/**
	 * Kept as the strings passed in and parsed in onResume, so they must be decimal numbers; null
	 * or other text makes parseDouble throw.
	 */
	private String latitude = "";
	private String longitude = "";

	private String address = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seldenia_activity_show_location);

		// Receive the parameters from intent
		Bundle extras = getIntent().getExtras();
		// Intent extras win over saved state.
		if (extras != null) {
			this.latitude = extras.getString("latitude");
			this.longitude = extras.getString("longitude");
			this.address = extras.getString("address");
		} else if (savedInstanceState != null) {
			// Restore the parameters from bundle saved instance state
			this.latitude = savedInstanceState.getString("latitude");
			this.longitude = savedInstanceState.getString("longitude");
			this.address = savedInstanceState.getString("address");
		}

		getSupportActionBar().setTitle(R.string.seldenia_location);

		// instantiate the map
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentByTag("map");

		// If mapFragment is null
		if (mapFragment == null) {
			// Instantiate the GoogleMapOptions object
			GoogleMapOptions mapOptions = new GoogleMapOptions();
			// The map follows the fragment's view lifecycle.
			mapOptions.useViewLifecycleInFragment(true);

			// Create a new instance of the SupportMapFragment with the supplied options
			mapFragment = SupportMapFragment.newInstance(mapOptions);

			// Retrieve an instance of FragmentTransaction
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();

			// Add the map fragment under the "map" tag
			fragmentTransaction.add(R.id.v_map, mapFragment, "map");

			// Commit the transaction.
			fragmentTransaction.commit();

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set up once; getMap can return null while the map isn't ready, and the next onResume
		// tries again.
		if (map == null) {
			map = mapFragment.getMap();
			if (map != null) {
				/* Customize the map */
				// Disable my location on map
				map.setMyLocationEnabled(false);
				// Display UI settings for the GoogleMap
				uiSettings = map.getUiSettings();

				// Enables or disables the my-location button
				uiSettings.setMyLocationButtonEnabled(true);

				// Enables or disables the zoom controls
				uiSettings.setZoomControlsEnabled(false);
				// showInfoWindow opens the address bubble without waiting for a tap.
				map.addMarker(
						new MarkerOptions().position(
								new LatLng(Double.parseDouble(latitude),
										Double.parseDouble(longitude)))
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.seldenia_ic_marker))
								.title(address)).showInfoWindow();
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(Double.parseDouble(latitude),
								Double.parseDouble(longitude))) // Sets the
														// center of the
														// map to the shown
														// location
						.zoom(14).build(); // Creates a CameraPosition from the
											// builder
				map.animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
				// A non-null view from getInfoWindow replaces the whole window, so getInfoContents
				// is not used.
				map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

					@Override
					public View getInfoWindow(Marker marker) {
						View view = getLayoutInflater().inflate(
								R.layout.seldenia_marker_infowindow, null);
						((TextView) view.findViewById(
								R.id.tv_address)).setText(marker.getTitle());
						return view;
					}

					@Override
					public View getInfoContents(Marker marker) {
						return null;
					}
				});
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the parameters to bundle instance state
		super.onSaveInstanceState(savedInstanceState);
		// Restored in onCreate when the activity is recreated without intent extras.
		savedInstanceState.putString("latitude", latitude);
		savedInstanceState.putString("longitude", longitude);
		savedInstanceState.putString("address", address);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up just finishes, returning to whatever opened this screen.
		case android.R.id.home:
			// This ID represents the Home or Up button.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
