/*
 * Shows the settings menu, where each row opens another screen and one row starts a logout that
 * first asks the server whether a password must be created. onCreate wires every row to onClick
 * and registers two local broadcast receivers that stay registered until onDestroy. The
 * friend-request receiver updates a count and badge, with sound and vibration. The password-check
 * receiver acts only after the logout confirm has set AppState.volumeLevel to 2, and then, by
 * result code, either stops services or sends the user to CreatePasswordActivity.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.seldenia.SeldeNiaSdk;
import com.zalbetia.activity.personal.MessageCallSettingActivity;
import com.zalbetia.activity.personal.NotificationCenterActivity;
import com.zalbetia.activity.personal.PrivateSettingActivity;
import com.zalbetia.activity.personal.SoundSettingActivity;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.zalbetia.view.dialog.OkDialog;
import com.imchat.R;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Shows the pending friend-request count; it is written only when a broadcast reports a
	 * positive number.
	 */
	private TextView friendRequestCountView;
	/**
	 * Badge shown for a positive request count and hidden for zero or a missing extra.
	 */
	private View newBadgeView;
	/**
	 * Both receivers are created in registerReceivers and must be unregistered in onDestroy, since
	 * LocalBroadcastManager otherwise keeps holding them and, through them, this activity.
	 */
	private BroadcastReceiver friendRequestReceiver, passwordCheckReceiver;
	/**
	 * Same preference file name the other activities use; here it is only read, for the
	 * notification, sound and vibration flags.
	 */
	private SharedPreferences prefs;
	private Vibrator vibrator;
	private AudioManager audioManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setupActionBar();

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		prefs = getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		findViewById(R.id.v_info).setOnClickListener(this);
		findViewById(R.id.v_request_received).setOnClickListener(this);
		findViewById(R.id.v_request_sent).setOnClickListener(this);
		findViewById(R.id.v_block).setOnClickListener(this);
		findViewById(R.id.v_theme).setOnClickListener(this);
		findViewById(R.id.v_sound).setOnClickListener(this);
		findViewById(R.id.v_schedule_message).setOnClickListener(this);
		findViewById(R.id.v_logout).setOnClickListener(this);
		newBadgeView = findViewById(R.id.v_new);
		friendRequestCountView = (TextView) findViewById(R.id.tv_friend_request);
		findViewById(R.id.v_notify_center).setOnClickListener(this);
		findViewById(R.id.v_msg_call_setting).setOnClickListener(this);
		findViewById(R.id.v_privacy_setting).setOnClickListener(this);
		findViewById(R.id.v_app_info).setOnClickListener(this);
		// Registered at creation rather than in onResume, so broadcasts are handled even while
		// another screen covers this one.
		registerReceivers();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.setting);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The up arrow closes this screen rather than navigating to a declared parent.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceivers in onCreate; after this no broadcast reaches the destroyed
		// views.
		unregisterReceivers();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_info:
			startActivity(new Intent(getBaseContext(), InfoActivity.class));
			break;
		case R.id.v_schedule_message:
			startActivity(new Intent(getBaseContext(), ScheduleMessageActivity.class));
			break;
		case R.id.v_request_received:
			startActivity(new Intent(getBaseContext(), FriendRequestReceivedActivity.class));
			break;
		case R.id.v_request_sent:
			startActivity(new Intent(getBaseContext(), FriendRequestSentActivity.class));
			break;
		case R.id.v_block:
			startActivity(new Intent(getBaseContext(), FriendBlockListActivity.class));
			break;
		case R.id.v_sound:
			// The sound screen receives the current user's id through a bundle extra named userId,
			// read from AppState at click time.
			Intent soundSettings = new Intent(getBaseContext(), SoundSettingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("userId", AppState.myUserId);
			soundSettings.putExtras(bundle);
			startActivity(soundSettings);
			break;
		case R.id.v_privacy_setting:
			startActivity(new Intent(getBaseContext(), PrivateSettingActivity.class));
			break;
		case R.id.v_msg_call_setting:
			startActivity(new Intent(getBaseContext(), MessageCallSettingActivity.class));
			break;
		case R.id.v_notify_center:
			startActivity(new Intent(getBaseContext(), NotificationCenterActivity.class));
			break;
		case R.id.v_app_info:
			startActivity(new Intent(getBaseContext(), AppInfoActivity.class));
			break;
		case R.id.v_logout:
			// Logout must be confirmed first; cancel passes a null listener, so it only closes the
			// dialog.
			ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.logout), getString(R.string.logout_confirm));
			confirmDialog.setNegativeButton(getString(R.string.cancel), null);
			confirmDialog.setPositiveButton(getString(R.string.ok), new ConfirmDialog.OnMessageButtonListener() {
				
				@Override
				public void onConfirm() {
					// 2 marks a logout in progress
					AppState.volumeLevel = 2;
					// The progress indicator stays up until the password-check receiver hides it
					// for result 1; for result -1 it is left showing while services stop.
					showProgress(getString(R.string.loging_out));
					Packet packet = new Packet(PacketType.CHECK_CAN_CREATE_PASSWORD);
					// The packet is only queued here; the outcome is handled later by
					// passwordCheckReceiver, not in this callback.
					PacketSender.getInstance().enqueue(packet);
				}
			});
			confirmDialog.show();
			break;
		default:
			break;
		}
	}
	
	private void stopServices()
	{
		// Both branches stop services through BroadcastSender; when AppState.isRoomLoaded is
		// false, the SeldeNiaSdk token registration runs first.
		if(!AppState.isRoomLoaded)
		{
			SeldeNiaSdk.getInstance();
			SeldeNiaSdk.registerGcmToken();
			BroadcastSender.stopServices();
		}
		else
		{
			BroadcastSender.stopServices();
		}
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter(NotifyAction.GET_NUMBER_NOTIFICATION.getActionName());
		friendRequestReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// With the pushNotiFriendRequest flag off, the broadcast is ignored entirely, so
				// neither the count nor the badge changes.
				if (prefs.getBoolean("pushNotiFriendRequest", true)) {
					int number = intent.getIntExtra("requestMakeFriend", 0);
					if (number > 0) {
						// Sound needs both the message-sound flag and normal ringer mode, while
						// vibration below only excludes silent mode. For example, in vibrate mode
						// with both flags on, the phone vibrates for 500 ms but plays no sound.
						if (prefs.getBoolean("com.bchat.new_msg_sound", true) && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
							int soundId = AppState.receiveSoundId;
							AppState.alertSoundPool.play(soundId, 1, 1, 0, 0, 1);
						}
						if (prefs.getBoolean("com.bchat.new_msg_vibrate", true) && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
							vibrator.vibrate(500);
						// Concatenating with an empty string turns the int into text; passing the
						// int directly would make setText treat it as a string resource id.
						friendRequestCountView.setText("" + number);
						newBadgeView.setVisibility(View.VISIBLE);
					} else {
						newBadgeView.setVisibility(View.GONE);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(friendRequestReceiver, filter);

		filter = new IntentFilter(NotifyAction.CHECK_PASSWORD.getActionName());
		passwordCheckReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only handled while a logout is in progress
				if(AppState.volumeLevel == 2)
				{
					int result = intent.getIntExtra("result_code", 0);
					// Code -1 stops services directly, 1 asks the user to create a password first,
					// and any other code, including the 0 default for a missing extra, does
					// nothing.
					if(result == -1)
					{
						stopServices();
					}
					else if(result == 1)
					{
						// Showing a dialog can throw when the activity can no longer show windows;
						// the exception is printed and the receiver returns.
						try
						{
							hideProgress();
							OkDialog okDialog = new OkDialog(SettingActivity.this);
							okDialog.setContent(getString(R.string.require_create_password));
							okDialog.setOnOkClickListener(new ConfirmDialog.OnMessageButtonListener() {
								
								@Override
								public void onConfirm() {
									Intent i = new Intent(getBaseContext(), CreatePasswordActivity.class);
									// Marks this launch as coming from the logout flow through the
									// is_logout extra.
									i.putExtra("is_logout", true);
									startActivity(i);
								}
							});
							okDialog.show();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		};
		
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(passwordCheckReceiver, filter);
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(friendRequestReceiver);
		LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(passwordCheckReceiver);
	}
}
