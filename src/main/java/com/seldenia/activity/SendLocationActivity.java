/*
 * Lets the user pick a location by panning a map and sends it as a chat message, returning that
 * message to the caller as the activity result. onCreate reads the target userId and chatType and
 * sets up the map fragment and location client. onStart takes the map, listens for camera moves
 * and connects the client, or asks the user to enable location. Each camera move writes the
 * latitude, longitude and address fields and starts a background address lookup. Sending runs a
 * CallbackTask whose onStart2, onWork and onFinish2 show progress, build and store the message
 * from those fields, and return it.
 */
package com.seldenia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldenia.R;
import com.seldenia.ThemeConfig;
import com.seldenia.cache.ChatState;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.CallbackTask;
import com.seldenia.util.DateUtils;
import com.seldenia.util.TaskCallback;
import com.seldenia.view.dialog.ConfirmDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SendLocationActivity extends BaseActivity implements TaskCallback,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private SupportMapFragment mapFragment;
	TextView addressView;
	private GoogleMap map;
	
	private UiSettings uiSettings;
	private ImageView currentLocationButton;

	/**
	 * Hold the coordinates that will be sent: the map camera target after each move, or the first
	 * fix from onConnected. They stay 0 until one of those runs.
	 */
	double latitude = 0;
	double longitude = 0;
	private GoogleApiClient googleApiClient;
	private Location lastLocation;
	/**
	 * Set only in onConnected. The send action needs it and a non-null lastLocation, even though
	 * the coordinates sent are the camera target rather than the fix.
	 */
	private boolean locationReady = false;
	private int userId = 0;

	/**
	 * Cleared on every camera move and filled by AddressLookupTask. onWork treats an empty value
	 * as "no address" and sends coordinate text instead.
	 */
	private String address = "";
	/**
	 * Selects the storage path in onWork: 1, 3 and 4 are written to the database, while 2 uses the
	 * conversation held in ChatState.
	 */
	private int chatType = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seldenia_activity_send_location);

		// Receive the parameters from intent
		Bundle extras = getIntent().getExtras();
		// Intent extras win over saved state. A missing userId reads as 0 and a missing chatType
		// as 1.
		if (extras != null) {
			this.userId = extras.getInt("userId");
			chatType = extras.getInt("chatType", 1);
		} else if (savedInstanceState != null) {
			// Restore the parameters from bundle saved instance state
			this.userId = savedInstanceState
					.getInt("userId");
			chatType = savedInstanceState.getInt("chatType", 1);
		}

		getSupportActionBar().setTitle(R.string.seldenia_send_location);
		addressView = (TextView) findViewById(R.id.tv_address);
		currentLocationButton = (ImageView) findViewById(R.id.btn_current_location);
		currentLocationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// map stays null if getMap returned null in onStart, and lastLocation is null
				// until onConnected gets a fix, so a tap does nothing in either case.
				if (map != null && lastLocation != null) {
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())) // Sets the
													// center of the map to
													// the last known location
							.zoom(map.getCameraPosition().zoom) // Keeps the current zoom
							.build(); // Creates a CameraPosition from the builder
					map.animateCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition));
				}
			}
		});
		// instantiate the map
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentByTag("map");

		// If mapFragment is null
		if (mapFragment == null) {
			// Instantiate the GoogleMapOptions object
			GoogleMapOptions mapOptions = new GoogleMapOptions();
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

		// The client is only built here; onStart connects it, and only when a location provider is
		// enabled.
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API)
				.build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The map is set up once. If getMap returns null, setup is retried on the next onStart.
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
				map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

					@Override
					public void onCameraChange(CameraPosition pos) {
						addressView.setVisibility(View.GONE);
						latitude = pos.target.latitude;
						longitude = pos.target.longitude;
						// Clearing here means a send made before this position's lookup finishes
						// uses coordinates rather than the previous position's address.
						address = "";

						// Without a geocoder the address stays empty, and onWork falls back to
						// coordinates when it is empty.
						if (Geocoder.isPresent()) {
							// Every camera move starts its own task and none are cancelled. Each
							// task's onPostExecute overwrites address, so the last one to finish
							// wins.
							new AddressLookupTask(SendLocationActivity.this)
									.execute(pos.target.latitude,
											pos.target.longitude);
						}

					}
				});
			}
		}

		// Returning from the settings screen runs onStart again, so the provider check and connect
		// are repeated then. Cancel finishes the activity without a result.
		if (isLocationProviderEnabled()) {
			googleApiClient.connect();
		} else {

			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage(getString(R.string.seldenia_location_content));
			dialog.setNegativeButton(getString(R.string.seldenia_cancel),
					new ConfirmDialog.ButtonCallback() {

						@Override
						public void onClick() {
							finish();
						}
					});
			dialog.setPositiveButton(getString(R.string.seldenia_ok),
					new ConfirmDialog.ButtonCallback() {

						@Override
						public void onClick() {
							Intent intent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					});
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStart reconnects the client, so connect and disconnect stay paired with the visible
		// lifecycle.
		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the parameters to bundle instance state
		super.onSaveInstanceState(savedInstanceState);
		// Saved so that a recreation without intent extras can restore the target in onCreate.
		savedInstanceState.putInt("userId", userId);
		savedInstanceState.putInt("chatType", chatType);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.seldenia_menu_send,
				menu);
		MenuItem getMenuItem = menu.findItem(
				R.id.seldenia_menu_send);
        // Tints the send icon with the theme's icon color, multiplied into the drawable's pixels.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(ThemeConfig.getInstance(this).getIconColor(), PorterDuff.
                Mode.MULTIPLY);

		getMenuItem.getIcon().setColorFilter(colorFilter);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// if home button clicked, go to previous activity
		if (id == android.R.id.home) {
			onBackPressed();
		}else if (id == R.id.seldenia_menu_send) {
			if (SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
				if (!locationReady || lastLocation == null) {
					Toast.makeText(getBaseContext(), 
							getString(R.string.seldenia_not_get_location), Toast.LENGTH_SHORT).show();
					return true;
				}
				// One slot: onWork stores the built message in args[0], and onFinish2 reads it
				// back from results[0].
				Object[] objects = new Object[1];
				new CallbackTask(this).execute(objects);
			} else {
				Toast.makeText(getBaseContext(),
						R.string.seldenia_no_connection, Toast.LENGTH_LONG)
						.show();
			}
		}

		return true;
	}

	/**
	 * Failure is ignored, so locationReady stays false and every send attempt shows the "not get
	 * location" toast.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once, and onConnected then runs again.
		googleApiClient.connect();

	}

	@Override
	public void onConnected(Bundle bundle) {
		// The Google Play services which we use is available.
		locationReady = true;
		// getLastLocation can return null when no fix is cached. In that case locationReady is
		// true but sending is still refused.
		lastLocation = LocationServices.FusedLocationApi
				.getLastLocation(googleApiClient);

		if (lastLocation != null) {
			latitude = lastLocation.getLatitude();
			longitude = lastLocation.getLongitude();

			if (map != null) {

				// This animation also fires the camera listener once it ends. That rewrites
				// latitude and longitude to the camera target and starts an address lookup for it.
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(lastLocation.getLatitude(),
								lastLocation.getLongitude())) // Sets the
																// center of the
																// map
																// to
																// the last known
																// location.
						.zoom(14).build(); // Sets the zoom and creates a
											// CameraPosition from the builder
				map.animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
			}
		}
	}

	/**
	 * Returns true if either GPS or the network provider is on. A provider whose query throws is
	 * counted as disabled, because the exception is swallowed.
	 */
	private boolean isLocationProviderEnabled() {
		LocationManager locationManager = null;
		boolean gps_enabled = false;
		boolean network_enabled = false;
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		// exceptions will be thrown if provider is not permitted.
		try {
			gps_enabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}

		try {
			network_enabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		return (gps_enabled || network_enabled);
	}

	/**
	 * Reverse-geocodes one latitude/longitude pair in the background and publishes the text to
	 * address and addressView on the UI thread.
	 */
	class AddressLookupTask extends AsyncTask<Double, Void, String> {
		private String geocodeLocation(Double... params) {
			Geocoder gcd = new Geocoder(context, Locale.getDefault());
			double latitude = params[0];
			double longitude = params[1];
			String addressName = "";
			List<Address> addresses = null;

			// Retry the lookup when the geocoder throws
			while (attemptCount < maxAttempts) {
				try {
					addresses = gcd.getFromLocation(latitude, longitude, 1);
				} catch (Exception ex) {
					attemptCount++;
					continue;
				}

				break;

			}

			if (addresses != null && addresses.size() > 0) {
				// Joins the first three lines of the first result with commas, turning missing
				// lines into empty strings. For example, a single line "X" gives "X,,".
				addressName = String.format(
						"%s,%s,%s",
						lineOrEmpty(addresses.get(0).getAddressLine(0)),
						lineOrEmpty(addresses.get(0).getAddressLine(1)),
						lineOrEmpty(addresses.get(0).getAddressLine(2)));
			}

			return addressName;
		}

		private String lineOrEmpty(String line) {
			return line == null ? "" : line;
		}

		/**
		 * These counters belong to the task, so each camera move's lookup gets its own three
		 * attempts.
		 */
		private int attemptCount = 0;
		private int maxAttempts = 3;
		private Context context;

		public AddressLookupTask(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(Double... params) {
			return geocodeLocation(params);

		}

		@Override
		protected void onPostExecute(String address) {
			SendLocationActivity.this.address = address;
			addressView.setVisibility(View.VISIBLE);
			addressView.setText(SendLocationActivity.this.address);
		}
	}

	@Override
	public void onStart2() {
		showLoading(R.string.seldenia_sending);
	}

	@Override
	public void onWork(Object... args) {
		// Compose a new message
		Date date = new Date();
		// A 14-digit local timestamp running from year to second, stored as the message's date
		// string.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String strDate = dateFormat.format(date);

		address.trim();
		// For example, latitude 51.5074 and longitude -0.1278 give "Lat: 51.51-Long: -0.13".
		// Values are rounded to two decimals by the default locale's format.
		if (address == null || address.equals("")) {
			address = "Lat: " + String.format("%.2f", Double.parseDouble(String.valueOf(latitude))) + "-Long: "
					+ String.format("%.2f", Double.parseDouble(String.valueOf(longitude)));
		} 
		IMMessage message = new IMMessage(AppState.myUserId, userId, address,
				strDate, 5, chatType);
		
		if (chatType == 1
				|| chatType == 3
				|| chatType == 4) {
			// The message's chatType field takes the next value of AppState.lastSyncTime. For
			// chatType 3 or 4, the counter is then advanced by the group's member count. For
			// example, a counter of 10 and 4 members give the message 11 and leave the counter at
			// 15.
			message.chatType = ++AppState.lastSyncTime;

			if (chatType == 3
					|| chatType == 4) {
				ContactGroup grp = AppState.daoHelper.getGroup(userId);
				if (grp != null && grp.getContacts() != null) {
					AppState.lastSyncTime += grp.getContacts().size();
				}
			}
			if (chatType == 4) {
				message.priorityLevel = userId;
			}
		} else if (chatType == 2) {
			// getAndIncrement returns the current shared value and then advances it, so each
			// chatType 2 message takes a distinct number.
			message.chatType = ChatState.ChatStateHolder.getInstance().nextId
					.getAndIncrement();
		}
		message.duration = 1;
		message.setSendState(1);
		message.title = DateUtils.formatTime(date);
		// Coordinates are kept as strings in localFile and remoteUrl, and the address text is kept
		// in mimeType.
		message.localFile = String.valueOf(latitude);
		message.remoteUrl = String.valueOf(longitude);
		message.width = AppState.myUserId;

		message.mimeType = address;
		message.expireTime = date.getTime();// Current time

		int sessionId = 0;
		Conversation conversation = null;
		if (chatType == 1
				|| chatType == 3
				|| chatType == 4) {
			conversation = AppState.dbHelper.findConversation(userId, chatType);
		} else if (chatType == 2) {
			conversation = ChatState.ChatStateHolder.getInstance().conversation;
		}
		boolean isOldChat;
		// An existing conversation supplies the sessionId the message is linked to. A new one gets
		// its id from insertConversation below.
		if (conversation != null) {
			isOldChat = true;
			sessionId = conversation.sessionType;
		} else {
			isOldChat = false;
			conversation = new Conversation();
		}
		conversation.chatId = userId;
		// Single chats use the bare content as the title. Other types prefix it with the current
		// user's contact name, which getContactById must return.
		if (chatType == 1) {
			conversation.title = message.content;
		} else {
			conversation.title = ContactCache2.SingletonHolder.getInstance()
					.getContactById(AppState.myUserId).getName()
					+ ": "
					+ message.content;
		}
		conversation.lastMessage = message.localPath;
		conversation.position = 5;
		conversation.visibility = chatType;

		conversation.state = message.chatType;
		conversation.sendStatus = 1;
		conversation.draft = SeldeNiaUtils.formatMessageDate(message.localPath, this);
		conversation.topFlag = 1;
		AzContact contact = ContactCache2.SingletonHolder.getInstance().
				getContactById(userId);
		// With no cached contact, avatarUrl and extra keep the stored conversation's values, or
		// stay unset for a new conversation.
		if (contact != null) {
			conversation.avatarUrl = contact.getName();
			conversation.extra = contact.getSortName();
		}
		// chatType 2 skips every database write here, so its message goes back with msgId and
		// chatTarget unset.
		if (chatType == 1
				|| chatType == 3
				|| chatType == 4) {
			if (isOldChat) {
				AppState.dbHelper.updateConversation(conversation);
			} else {
				sessionId = AppState.dbHelper.insertConversation(conversation);
			}
			message.chatTarget = sessionId;
			message.msgId = AppState.dbHelper.insertMessage(message);
		}
		args[0] = message;

	}

	@Override
	public void onFinish2(Object[] results) {
		// Hands the built message back through the "message" extra with RESULT_OK, then closes the
		// activity.
		dismissLoadingDialog();
		IMMessage message = (IMMessage) results[0];

		// return activity result
		Intent intent = new Intent();
		intent.putExtra("message", message);
		setResult(RESULT_OK, intent);

		finish();
	}

}
