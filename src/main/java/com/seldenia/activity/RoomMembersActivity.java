/*
 * Shows the current room's members and keeps that list current while the screen is open. onCreate
 * takes the room and member list from ChatStateHolder, falling back to the intent extras for the
 * room, and binds the list to a ContactAdapter. It then registers five LocalBroadcastManager
 * receivers keyed by NotifyAction strings, which rebuild the adapter, remove a departed member,
 * show a room-full toast, or close the screen after a confirmed leave. Every exit path calls
 * unregisterReceivers, which can run more than once.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.adapter.ContactAdapter;
import com.seldenia.cache.ChatState;
import com.seldenia.cache.ChatState.ChatStateHolder;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.NotifyAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the members of the current room. The five local receivers keep the list in step with join
 * and leave broadcasts until unregisterReceivers runs.
 */
public class RoomMembersActivity extends BaseActivity {
	/**
	 * All five are created and registered only inside onCreate, so unregisterReceivers sees them
	 * set once onCreate has finished.
	 */
	private BroadcastReceiver joinRoomReceiver, joinRoomInfoReceiver,
			joinRoomResponseReceiver, leaveRoomReceiver,
			leaveRoomResponseReceiver;
	private int roomId;
	/**
	 * Used only as the action bar title.
	 */
	private String roomName;
	private LinearLayout joinRoomButton;
	ListView groupsList;
	List<AzContact> members = new ArrayList<AzContact>();
	ContactAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seldenia_activity_group_list);
		Bundle b = getIntent().getExtras();
		// A room held in ChatStateHolder wins over the intent. The extras are read only when no
		// room is cached, and roomId falls back to 0 when the "room" extra is absent.
		if (ChatState.ChatStateHolder.getInstance().room != null) {
			roomId = ChatState.ChatStateHolder.getInstance().room.id;
			roomName = ChatState.ChatStateHolder.getInstance().room.name;
		} else {
			roomId = b.getInt("room", 0);
			roomName = b.getString("room_name");
		}
		// The action bar gets a fixed light background here, while the list container below uses
		// the seldenia_white colour resource.
		ColorDrawable colorDrawable = new ColorDrawable(
				Color.parseColor("#f9f9f9"));
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(colorDrawable);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(roomName);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		showLoading(R.string.seldenia_loading);
		RelativeLayout relativeLayout =(RelativeLayout) findViewById(R.id.layout_list);
		relativeLayout.setBackgroundColor(getResources().getColor(R.color.seldenia_white));


		groupsList = (ListView) findViewById(R.id.groups);
		// The dialog is dismissed right after it is shown, because the members are read
		// synchronously from ChatStateHolder below.
		dismissLoadingDialog();
		// members points at the same list object as ChatStateHolder's contacts; it is not copied
		// here.
		members = ChatStateHolder.getInstance().contacts;
		Log.e("size", members.size() + "");
		adapter = new ContactAdapter(this, members);
		groupsList.setAdapter(adapter);
		// The button is hidden straight away, so its listener fires only if something makes it
		// visible again. It opens ChatRoomActivity without any extras.
		joinRoomButton = (LinearLayout) findViewById(R.id.btn_join_room);
		joinRoomButton.setVisibility(View.GONE);
		joinRoomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RoomMembersActivity.this,
						ChatRoomActivity.class);
				startActivity(intent);
			}
		});
		groupsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// position indexes members, so members and the adapter's list must stay in
					// step. The receivers below always reassign both together. Any failure here,
					// such as a missing listener, is only printed.
					AzContact user = members.get(position);
					// The tapped member's remark is passed to the SDK's connection state listener
					// through onText. This screen does not open a member detail view.
					SeldeNiaSdk.getInstance().getConnectionStateListener()
							.onText(user.getRemark());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		// join / leave room
		IntentFilter joinRoomIntentFilter = new IntentFilter(
				NotifyAction.JOIN_ROOM.getKey());
		// Does nothing on receipt. It is still registered so that unregisterReceivers treats all
		// five receivers alike.
		joinRoomReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(
				joinRoomReceiver, joinRoomIntentFilter);

		IntentFilter joinRoomInfoIntentFilter = new IntentFilter(
				NotifyAction.JOIN_ROOM_INFO.getKey());
		joinRoomInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Rebuilds the adapter from the latest shared contact list rather than patching
				// the old one.
				members = ChatStateHolder.getInstance().contacts;
				adapter = new ContactAdapter(context, members);
				groupsList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		};
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(
				joinRoomInfoReceiver, joinRoomInfoIntentFilter);

		IntentFilter joinRoomResponseIntentFilter = new IntentFilter(
				NotifyAction.JOIN_ROOM_RESPONE.getKey());
		// The loading dialog is dismissed on every response, before the room check, so even a
		// response for another room clears it.
		joinRoomResponseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dismissLoadingDialog();
				// A missing "r" reads as 0, and a missing "roomId" as 0. Only -3 (room full) and
				// -2 (reload members) act; every other code is ignored.
				int result = intent.getIntExtra("r", 0);
				int roomIdIntent = intent.getIntExtra("roomId", 0);
				// Responses for other rooms are dropped, as are responses that arrive while
				// ChatStateHolder holds no room.
				if (ChatStateHolder.getInstance().room != null
						&& ChatStateHolder.getInstance().room.id == roomIdIntent) {
					// For example, r=-3 with roomId=7 while the cached room id is 7 shows the
					// toast. The same intent with roomId=8, or r=-1 with roomId=7, changes nothing
					// beyond the dismissal above.
					switch (result) {
					case -3:
						Toast.makeText(RoomMembersActivity.this,
								R.string.seldenia_room_full,
								Toast.LENGTH_SHORT).show();
						break;
					case -2:
						members = ChatStateHolder.getInstance().contacts;
						adapter = new ContactAdapter(context, members);
						groupsList.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						break;
					default:
						break;
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(
				joinRoomResponseReceiver, joinRoomResponseIntentFilter);

		IntentFilter leaveRoomIntentFilter = new IntentFilter(
				NotifyAction.LEAVE_ROOM.getKey());
		// Unlike the join response, this receiver does not compare room ids. Any LEAVE_ROOM
		// broadcast whose "member" equals a listed contact removes that contact from the adapter's
		// list.
		leaveRoomReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AzContact contact = ((AzContact) intent
						.getParcelableExtra("member"));
				// Removal matches by AzContact equality against the parcelled copy. If no element
				// is equal, the list is unchanged.
				adapter.contacts.remove(contact);
				adapter.notifyDataSetChanged();
			}
		};
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(
				leaveRoomReceiver, leaveRoomIntentFilter);
		IntentFilter leaveRoomResponseIntentFilter = new IntentFilter(
				NotifyAction.LEAVE_ROOM_RESPONSE.getKey());
		leaveRoomResponseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				// Only r == 0 counts as success, and a missing extra reads as -1, which counts as
				// failure. Receivers are dropped before the room is cleared, so no later broadcast
				// reads the cleared room.
				if (data.getIntExtra("r", -1) == 0) {
					unregisterReceivers();
					ChatStateHolder.getInstance().clearRoom();
					onBackPressed();
				}
			}
		};
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(
				leaveRoomResponseReceiver, leaveRoomResponseIntentFilter);
	}

	/**
	 * Only super is called, so the receivers stay registered while the screen is paused, and the
	 * list keeps changing in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Back and home both end here, so receivers are unregistered whenever this screen is left that
	 * way. After a successful leave this is the second call, which LocalBroadcastManager ignores
	 * for receivers it no longer holds.
	 */
	@Override
	public void onBackPressed() {
		// super runs first, so the activity is already asked to finish before the receivers are
		// removed. A broadcast handled in between still updates the list of a finishing screen.
		super.onBackPressed();
		unregisterReceivers();
	}

	@Override
	public void onDestroy() {
		// This covers exits that skip onBackPressed, such as the system destroying the activity.
		// On the back path this is a further unregister of receivers that are already gone.
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating items, so the menu has no entries.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// setDisplayHomeAsUpEnabled in onCreate makes the up arrow send android.R.id.home, which
		// takes the same path as the back key. The item is still passed to super, whose return
		// value is returned.
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Must use the same LocalBroadcastManager instance (from getBaseContext) that the receivers
	 * were registered on.
	 */
	final void unregisterReceivers() {
		// Each receiver is unregistered on its own, and the order does not matter.
		LocalBroadcastManager.getInstance(getBaseContext())
				.unregisterReceiver(joinRoomReceiver);
		LocalBroadcastManager.getInstance(getBaseContext())
				.unregisterReceiver(joinRoomResponseReceiver);
		LocalBroadcastManager.getInstance(getBaseContext())
				.unregisterReceiver(joinRoomInfoReceiver);
		LocalBroadcastManager.getInstance(getBaseContext())
				.unregisterReceiver(leaveRoomReceiver);
		LocalBroadcastManager.getInstance(getBaseContext())
				.unregisterReceiver(leaveRoomResponseReceiver);
	}

}
