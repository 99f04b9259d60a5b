/*
 * Lists users near the device's last known location, page by page, with optional gender filtering
 * and a way to clear the stored location. onCreate sets up the pull-to-refresh list, builds a
 * GoogleApiClient for the location API and registers two local broadcast receivers. It then checks
 * that a location provider is on before connecting. Once connected, updateLocation polls for a fix
 * until one arrives or a background wait times out, then queues a SEARCH_USER_BY_LOCATION packet.
 * userReceiver takes each reply and either replaces or extends the list, sharing the paging state
 * (page, loadingMore, noMore) with the scroll and refresh listeners.
 */
package com.zalbetia.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalbetia.adapter.NearbyAdapter;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.NotifyAction;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.net.PacketSender;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.zalbetia.view.dialog.OkDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ErrorDialogFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class NearbyActivity extends BaseActivity implements TaskCallback,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private PullToRefreshListView listView;
	private NearbyAdapter adapter;
	/**
	 * Backs the adapter; on a first-page reply userReceiver replaces this reference and builds a
	 * new adapter around it, while later pages are appended in place.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Set from the is_nomore extra of every reply; while true, the scroll listener sends no
	 * further page requests.
	 */
	private boolean noMore = false;
	/**
	 * 1-based number of the last requested page; refresh, reload and location updates reset it to
	 * 1, and scrolling to the end increments it.
	 */
	private int page = 1;
	private View loadingView;
	private TextView loadingText, noUserText;
	private ListView listViewContent;
	private View footerView;
	/**
	 * True between a next-page request and its reply, so repeated scroll callbacks at the list end
	 * send only one request.
	 */
	private boolean loadingMore = false;
	/**
	 * -1 shows everyone; 1 and 2 keep only contacts whose getGender matches, as set by the female
	 * and male menu items.
	 */
	private int genderFilter = -1;
	private double latitude, longitude;
	private BroadcastReceiver userReceiver, clearLocationReceiver;
	// Client used to access the Google Play location services.
	private GoogleApiClient googleApiClient;
	// The last known location, or null if none has been obtained.
	private Location location;
	private ProgressBar progressBar;
	// True if we've timed out waiting for location.
	private boolean locationTimedOut = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_friend);
		setupActionBar();
		footerView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.loading_footer, null);
		listView = (PullToRefreshListView) findViewById(R.id.lv_users);
		adapter = new NearbyAdapter(this, contacts);
		listView.setAdapter(adapter);
		listViewContent = listView.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions start one before the first contact, hence position - 1 below;
				// positions past the last contact, such as the loading footer row, are ignored.
				if (position > contacts.size()) {
					return;
				}
				Contact clickContact = (Contact) contacts.get(position - 1);
				Intent intent = new Intent(NearbyActivity.this,
						FriendInfoActivity.class);
				intent.putExtra("userId",
						clickContact.getUserId());
				startActivity(intent);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Refresh reuses the stored coordinates and restarts paging at 1; without a
				// location it only ends the refresh spinner and shows the error text.
				if (location != null) {
					page = 1;
					requestUsers(page, latitude, longitude);
				} else {
					listView.onRefreshComplete();
					progressBar.setVisibility(View.GONE);
					loadingText.setText(R.string.cannot_get_location);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads more when the last row is visible; firstVisibleItem > 0 keeps this from
				// firing when the whole list fits on screen, including the empty list at startup.
				// Example: with 20 rows, 8 of them visible from index 12, 12 + 8 >= 20, so the
				// next page is requested.
				if (firstVisibleItem > 0
						&& (firstVisibleItem + visibleItemCount >= totalItemCount)) {
					if (loadingMore || noMore) {
						return;
					}
					loadingMore = true;
					// The footer shows a loading row until userReceiver removes it when the reply
					// arrives.
					listViewContent.addFooterView(footerView);
					requestUsers(++page, latitude, longitude);
				}
			}
		});
		loadingView = findViewById(R.id.v_loading);
		loadingText = (TextView) findViewById(R.id.tv_loading);
		noUserText = (TextView) findViewById(R.id.tv_no_user);
		progressBar = (ProgressBar) findViewById(R.id.pr_loading);

		// Create a GoogleApiClient instance
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API)
				.build();
		
		// Receivers are in place before any user request can be queued.
		registerReceivers();
		checkLocationAndConnect();
	}

	private void setupActionBar() {
		ActionBar action = getSupportActionBar();
		action.setDisplayShowTitleEnabled(true);
		action.setTitle(R.string.nearby_friend);
		action.setDisplayHomeAsUpEnabled(true);
		action.setHomeButtonEnabled(true);
		action.setHomeAsUpIndicator(R.drawable.ic_back);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Receivers are dropped here as well as in onDestroy; LocalBroadcastManager ignores a
		// receiver it no longer holds, so the second call does nothing.
		unregisterReceivers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
		googleApiClient.disconnect();
	}

	private void registerReceivers() {
		IntentFilter userFilter = new IntentFilter(
				NotifyAction.DONE_GET_NEARBY_USERS.getActionName());
		userReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("Receiver your friend", "receiver nearby friend");
				listView.onRefreshComplete();
				loadingMore = false;
				loadingView.setVisibility(View.GONE);
				Bundle extras = intent.getExtras();
				noMore = extras.getBoolean("is_nomore");
				// Page 1 replaces the whole list and rebuilds the adapter, which also discards
				// earlier results; later pages remove the footer and append.
				if (page == 1) {
					contacts = extras.getParcelableArrayList("users");
					// Filtering runs on the client after each reply, so a filtered page can hold
					// fewer users than the server sent, or none.
					if(genderFilter == 2 || genderFilter == 1){
						filterByGender(contacts, genderFilter);
					}
					if (contacts.size() == 0) {
						noUserText.setVisibility(View.VISIBLE);
					} else {
						noUserText.setVisibility(View.GONE);
					}
					adapter = new NearbyAdapter(NearbyActivity.this, contacts);
					listView.setAdapter(adapter);
				} else {
					listViewContent.removeFooterView(footerView);
					ArrayList<Contact> newContacts = extras
							.getParcelableArrayList("users");
					if(genderFilter == 2 || genderFilter == 1){
						filterByGender(newContacts, genderFilter);
					}
					contacts.addAll(newContacts);
					adapter.notifyDataSetChanged();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(userReceiver,
				userFilter);
		IntentFilter clearLocationFilter = new IntentFilter(NotifyAction.CLEAR_LOCATION.getActionName());
		clearLocationReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// 1 means the location was deleted; any other code, including the default 0 when
				// the extra is absent, is shown as a failure dialog.
				int resultCode = intent.getIntExtra("result_code", 0);
				if (resultCode == 1) {
					hideProgress();
					SeldeNiaUtils.showCenteredToast(NearbyActivity.this, getString(R.string.clear_location_success));
					// Unregistered before finishing, so no further broadcasts reach the closing
					// activity.
					unregisterReceivers();
					finish();
				} else {
					final OkDialog okDialog = new OkDialog(NearbyActivity.this);
					okDialog.setContent(getString(R.string.clear_location_fail)); 
					ConfirmDialog.OnMessageButtonListener okClickListener = new ConfirmDialog.OnMessageButtonListener() {

						@Override
						public void onConfirm() {
							okDialog.dismiss();
						}
						
					};
					okDialog.setOnOkClickListener(okClickListener);
					okDialog.setCanceledOnTouchOutside(false);
					okDialog.show();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(clearLocationReceiver, clearLocationFilter);
	}
	
	private void unregisterReceivers(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				userReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(clearLocationReceiver);
	}
	
	/**
	 * Only queues the packet; the list is updated later through userReceiver.
	 */
	private void requestUsers(int page, double latitude, double longitude) {
		Packet packet = new Packet(PacketType.SEARCH_USER_BY_LOCATION);
		packet.putValue("page", Integer.valueOf(page));
		packet.putValue("lat", Double.valueOf(latitude));
		packet.putValue("long", Double.valueOf(longitude));
		PacketSender.getInstance().enqueue(packet);
	}
	
	/**
	 * Walks backward so that removing index i never shifts an element not yet checked. Example
	 * with gender 1 and genders [2, 1, 2]: i = 2 is removed, i = 1 kept and i = 0 removed, leaving
	 * [1]. Null or empty lists return unchanged.
	 */
	private void filterByGender(List<Contact> contactList, int gender){
		if (contactList == null || contactList.size() == 0) {
			return;
		}
		for (int i = contactList.size() - 1; i >= 0; i--) {
			if (((Contact)contactList.get(i)).getGender() != gender) {
				contactList.remove(i);
			}
		}
	}
	
	/**
	 * Restarts from page 1 with the current coordinates after a gender filter change; unlike
	 * updateLocation it does not fetch a new fix.
	 */
	private void reloadUsers(){
		contacts.clear();
		adapter.notifyDataSetChanged();
		loadingView.setVisibility(View.VISIBLE);
		loadingText.setText(R.string.searching_users);
		page = 1;
		requestUsers(page, latitude, longitude);
	}
	
	private void updateLocation(){
		contacts.clear();
		adapter.notifyDataSetChanged();
		loadingView.setVisibility(View.VISIBLE);
		loadingText.setText(R.string.searching_users);
		page = 1;
		// Both are reset before the task starts, so the polling loop below waits for a fresh fix
		// and a fresh timeout.
		location = null;
		locationTimedOut = false;
		// Through runWork, this task calls waitForLocation, which sets locationTimedOut after five
		// seconds; onResult sets it as well, ending the loop below if no fix has arrived.
		new CallbackTask(this, this).execute(new Object[] { "waiting_get_loation" });
		// Poll until a location arrives or the background task times out
		while (location == null && !locationTimedOut)
		{
			// getLastLocation returns null until the fused provider has a fix, so the loop keeps
			// asking on this thread until it gets one or the flag flips.
			location = LocationServices.FusedLocationApi
					.getLastLocation(googleApiClient);
		}
		if (location != null) {
			Log.i("Update your location", "Your location"
					+ location.getLatitude() + "-" + location.getLongitude());
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			requestUsers(page, latitude, longitude);
		} else {
			// With no fix within the timeout, the spinner is hidden and the error text replaces
			// the searching message, leaving the list empty.
			progressBar.setVisibility(View.GONE);
			loadingText.setText(R.string.cannot_get_location);
		}
	}
	
	private void deleteLocation() {
		Packet packet = new Packet(PacketType.DELETE_LOCATION);
		PacketSender.getInstance().enqueue(packet);
	}
	
	private boolean isLocationEnabled() {
		LocationManager locationManager = null;

	    if (locationManager == null) {
	        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	    }

	    // Each provider check is wrapped separately, so an exception from one counts that provider
	    // as off without hiding the other; either provider being on is enough.
	    boolean gpsEnabled = false;
	    try {
	        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    } catch (Exception ignored) {}

	    boolean networkEnabled = false;

	    try {
	        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    } catch (Exception ignored) {

	    }

	    return gpsEnabled || networkEnabled;
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			
			// A dialog is returned only for errors the user can resolve, and then an
			// ErrorDialogFragment is shown; any non-success code returns false so that callers
			// skip connecting.
			if (GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0) != null) {
				ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
			     dialogFragment.show(getFragmentManager(), "Nearby");
			}

			return false;
		}
	}
	
	@Override
	public void onConnected(Bundle arg0) {
		if (checkPlayServices()) {
			updateLocation();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 is the location settings screen opened by showLocationSettingsDialog; on
		// return, the provider check and the connect run again.
		if (requestCode == 1) {
			checkLocationAndConnect();
		}
	}
	
	/**
	 * Entry point for getting a location: with no provider on, the user is sent to settings and
	 * onActivityResult retries; otherwise the client connects and onConnected fetches the fix.
	 */
	private void checkLocationAndConnect() {
		if (!isLocationEnabled()) {
			showLocationSettingsDialog();
		} else {
			if (checkPlayServices()) {
				googleApiClient.connect();
			}
		}
	}
	
	private void showLocationSettingsDialog() {
		final ConfirmDialog confirmDialog = new ConfirmDialog(NearbyActivity.this);
		confirmDialog.setTitle(R.string.location_service);
		confirmDialog.setContent(getString(R.string.location_content));
		confirmDialog.setNegativeButton(getString(R.string.cancel), null);
		ConfirmDialog.OnMessageButtonListener startLocationSettingsActivity = new ConfirmDialog.OnMessageButtonListener() {

			@Override
			public void onConfirm() {
				startActivityForResult(new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
			}
		};
		confirmDialog.setPositiveButton(getString(R.string.ok),
				startLocationSettingsActivity);
		confirmDialog.setCanceledOnTouchOutside(true);
		confirmDialog.show();
	}

	private void waitForLocation()
	{
		try
		{
			// Called from runWork; the 5000 ms sleep is the timeout for the polling loop in
			// updateLocation. If interrupted, the flag stays false here and only onResult sets it.
			Thread.sleep(5000);
			locationTimedOut = true;
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConnectionSuspended(int arg0) {
		// Reconnects straight away; a later onConnected runs updateLocation again.
		googleApiClient.connect();
	}

	@Override
	public void onTaskStart() {
	}

	@Override
	public void runWork(Object... params) {
		String feature = (String) params[0];
		// Only the tag passed by updateLocation is handled; other tags do nothing.
		if (feature.equals("waiting_get_loation")) {
			waitForLocation();
		}
	}

	@Override
	public void onResult(Object[] results) {
		String feature = (String) results[0];
		if (feature.equals("waiting_get_loation")) {
			locationTimedOut = true;
		}
	}

	// Menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_nearby, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.action_all) {
			// Each filter item acts only when it changes the filter and a location is known, then
			// reloads page 1 from the server so the new filter applies to fresh results.
			if (genderFilter != -1 && location != null) {
				genderFilter = -1;
				reloadUsers();
			}
		} else if (id == R.id.action_female) {
			if (genderFilter != 1 && location != null) {
				genderFilter = 1;
				reloadUsers();
			}
		} else if (id == R.id.action_male) {
			if (genderFilter != 2 && location != null) {
				genderFilter = 2;
				reloadUsers();
			}
		} else if (id == R.id.action_update_loccation) {
			if (!isLocationEnabled()) {
				showLocationSettingsDialog();
			} else if (googleApiClient.isConnected()) {
				updateLocation();
			} else {
				googleApiClient.connect();
			}
		} else if (id == R.id.action_clear_location) {
			ConfirmDialog clearLocationDialog = new ConfirmDialog(NearbyActivity.this);
			clearLocationDialog.setContent(getString(R.string.clear_location_message));
			clearLocationDialog.setNegativeButton(getString(R.string.cancel), null);
			ConfirmDialog.OnMessageButtonListener deleteLocation = new ConfirmDialog.OnMessageButtonListener() {

				@Override
				public void onConfirm() {
					// The progress stays up until clearLocationReceiver handles the reply, which
					// hides it and finishes the activity on success.
					showProgress(getString(R.string.loading));
					deleteLocation();
				}
			};
			clearLocationDialog.setPositiveButton(getString(R.string.ok), deleteLocation);
			clearLocationDialog.setCanceledOnTouchOutside(true);
			clearLocationDialog.show();
		}
		return false;
	}
}
