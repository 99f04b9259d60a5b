/*
 * onCreate binds the views, sets the send time one hour ahead and registers the reply receiver.
 * Taps are dispatched by id in onClick to the contact picker, a date-then-time picker pair or the
 * send step. The chosen receiver id, the text and the shared Calendar are checked and packed into
 * one packet, and only the receiver ends the request, by hiding the progress and then either
 * finishing or showing a toast.
 */
package com.zalbetia.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalbetia.activity.more.ChooseOneContactActivity;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.NotifyAction;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Screen that adds a scheduled message, opened from ScheduleMessageActivity: a receiver picked
 * with ChooseOneContactActivity, the text and the time to send it. SCHEDULE_MESSAGE_ADD goes out
 * with the keys the list reply carries (to, msg, time in seconds); its reply arrives as the
 * ADD_SCHEDULE_MESSAGE broadcast, and success returns RESULT_OK so that the list reloads.
 */
public class AddScheduleMessageActivity extends BaseActivity {

	/**
	 * Matched in onActivityResult to tell the contact picker's result from any other.
	 */
	private final int chooseContactRequestCode = 1;
	/**
	 * 0 means no receiver has been picked yet; sendScheduleMessage treats any value of 0 or less
	 * as missing.
	 */
	private int receiverId = 0;
	private TextView receiverText, timeText;
	private EditText messageEdit;
	/**
	 * One Calendar is shared by the pickers, the label and the packet. The pickers change only the
	 * date, hour and minute, so the seconds stay as they were when the activity was created.
	 */
	private Calendar sendTime = Calendar.getInstance();
	private BroadcastReceiver addMessageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_schedule_message);
		setupActionBar();

		receiverText = (TextView) findViewById(R.id.tv_receiver);
		timeText = (TextView) findViewById(R.id.tv_time);
		messageEdit = (EditText) findViewById(R.id.et_message);
		// The activity is its own listener through BaseActivity, so taps on all three views land
		// in onClick.
		receiverText.setOnClickListener(this);
		timeText.setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);

		// one hour from now until a time is picked
		sendTime.add(Calendar.HOUR_OF_DAY, 1);
		showTime();
		// Registered here and unregistered in onDestroy, so a reply that arrives while the screen
		// is in the background is still handled.
		registerReceiver();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.add_schedule_message);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(addMessageReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_receiver:
			startActivityForResult(new Intent(this, ChooseOneContactActivity.class), chooseContactRequestCode);
			break;
		case R.id.tv_time:
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// Sets only the year, month and day; the month arrives zero-based from the
					// picker, as Calendar expects.
					sendTime.set(year, month, day);
					// The time picker opens only after a date is set and starts at the current
					// hour and minute; the true argument gives a 24-hour picker, matching the
					// HH:mm label.
					new TimePickerDialog(AddScheduleMessageActivity.this, new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hour, int minute) {
							sendTime.set(Calendar.HOUR_OF_DAY, hour);
							sendTime.set(Calendar.MINUTE, minute);
							showTime();
						}
					}, sendTime.get(Calendar.HOUR_OF_DAY), sendTime.get(Calendar.MINUTE), true).show();
				}
			}, sendTime.get(Calendar.YEAR), sendTime.get(Calendar.MONTH), sendTime.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.btn_send:
			sendScheduleMessage();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == chooseContactRequestCode && resultCode == RESULT_OK && data != null) {
			// The userId from the picker is what gets sent. The contact parcel only supplies the
			// shown name, and without it the label keeps its text.
			receiverId = data.getIntExtra("userId", 0);
			Contact contact = data.getParcelableExtra("contact");
			if (contact != null) {
				receiverText.setText(contact.getName());
			}
		}
	}

	private void showTime() {
		timeText.setText(new SimpleDateFormat("HH:mm dd/MM/yyyy").format(sendTime.getTime()));
	}

	private void sendScheduleMessage() {
		String text = messageEdit.getText().toString().trim();
		// Without a receiver the contact picker opens; an empty text sends nothing.
		if (receiverId <= 0) {
			startActivityForResult(new Intent(this, ChooseOneContactActivity.class), chooseContactRequestCode);
			return;
		}
		if (text.length() == 0) {
			return;
		}
		// The progress stays until the ADD_SCHEDULE_MESSAGE broadcast arrives; nothing else hides
		// it.
		showProgressById(R.string.loading);
		Packet packet = new Packet(PacketType.SCHEDULE_MESSAGE_ADD);
		packet.putValue("to", receiverId);
		packet.putValue("msg", text);
		// Milliseconds become whole seconds by integer division, e.g. 90,500 ms gives 90.
		packet.putValue("time", (sendTime.getTimeInMillis() / 1000));
		PacketSender.getInstance().enqueue(packet);
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(NotifyAction.ADD_SCHEDULE_MESSAGE.getActionName());
		addMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				hideProgress();
				// A missing result_code reads as 0, so it counts as failure and the screen stays
				// open for another try.
				if (intent.getIntExtra("result_code", 0) == 1) {
					AddScheduleMessageActivity.this.setResult(RESULT_OK);
					finish();
				} else {
					SeldeNiaUtils.showCenteredToast(AddScheduleMessageActivity.this, getString(R.string.add_schedule_msg_fail));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(addMessageReceiver, filter);
	}
}
