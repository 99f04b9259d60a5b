/*
 * Lets the user pick a past birthday, sends it to the server and then moves on to
 * SetAvatarActivity. onDateSet checks the picked date and stores it in selectedBirthday. Next
 * either enqueues an UPDATE_USER_INFO packet or, with no date picked, skips straight ahead. The
 * receiver registered in onCreate waits for the server's reply, updates the cached contact, and
 * starts a CallbackTask whose runWork writes the birthday to the database. It then moves to the
 * avatar step whether or not the update succeeded. selectedBirthday is kept in milliseconds, while
 * the contact stores seconds.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetia.activity.more.SetAvatarActivity;
import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.AppState;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class SetBirthdayActivity extends BaseActivity implements TaskCallback, DatePickerDialog.OnDateSetListener {
	private TextView birthdayText;
	private int year;
	private int month;
	private int day;
	/**
	 * Chosen birthday in milliseconds; 0 means no valid date has been picked yet, which makes Next
	 * skip the server update.
	 */
	private long selectedBirthday = 0l;
	/**
	 * Seeds the picker; onDateSet moves it to the last picked date, even a rejected one, so
	 * reopening the dialog starts there.
	 */
	private Calendar calendar;
	private String placeholder = "";
	private BroadcastReceiver birthdayReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_birthday);
		Utils.forceHideKeyboard(this);

		calendar = Calendar.getInstance();
		findViewById(R.id.v_birthday).setOnClickListener(this);
		birthdayText = (TextView) findViewById(R.id.tv_birthday);
		findViewById(R.id.btn_next).setOnClickListener(this);
		registerUpdateReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterUpdateReceiver();
	}

	/**
	 * Back is swallowed, so this step can only be left through Next.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_birthday:
			DatePickerDialog dpd = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dpd.show(getFragmentManager(), "Datepickerdialog");
			break;

		case R.id.btn_next:
			// With no network neither path proceeds, not even skipping without a date.
			if (! SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
				Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
			} else if (selectedBirthday > 0) {
				saveBirthday();
			} else {
				// Nothing to send: the receiver is removed and the user goes straight to the
				// avatar step.
				unregisterUpdateReceiver();
				startActivity(new Intent(this, SetAvatarActivity.class));
				finish();
			}

			break;

		default:
			break;
		}
	}

	private void saveBirthday() {
		Packet p = new Packet(PacketType.UPDATE_USER_INFO);
		p.putValue("birthday", Long.valueOf(selectedBirthday));
		PacketSender.getInstance().enqueue(p);
	}

	private void registerUpdateReceiver() {
		IntentFilter intentFilter = new IntentFilter(NotifyAction.UPDATE_USER_INFO.getActionName());
		birthdayReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				hideProgress();

				// A result_code of 1 is the only success value; a missing extra reads as 0 and
				// counts as failure.
				int resultCode = intent.getIntExtra("result_code", 0);
				if (resultCode == 1) {
					Contact c = ContactCache.getInstance().getContactOrFetch(AppState.myUserId, false);
					if (c != null) {
						// The cache keeps seconds, so for example 986428800000 ms becomes
						// 986428800.
						c.setBirthday(selectedBirthday / 1000);
					}

					startUpdateTask(selectedBirthday);

				} else {
					SeldeNiaUtils.showCenteredToast(SetBirthdayActivity.this, getString(R.string.update_more_fail));
				}

				// Reached on success and failure alike, so a failed update does not block the
				// avatar step.
				startActivity(new Intent(SetBirthdayActivity.this, SetAvatarActivity.class));
				unregisterUpdateReceiver();
				finish();
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(birthdayReceiver, intentFilter);
	}

	private void unregisterUpdateReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(birthdayReceiver);
	}

	@Override
	public void onTaskStart() {
	}

	@Override
	public void runWork(Object... params) {
		// params[0] is the boxed long placed there by startUpdateTask.
		updateContactBirthday((Long) params[0]);
	}

	@Override
	public void onResult(Object[] params) {
	}

	private void startUpdateTask(long birthday) {
		Object[] params = { birthday };
		new CallbackTask(this, this).execute(params);
	}

	/**
	 * Updates the database copy of the user's contact. The parameter only decides whether the
	 * birthday is set; the stored value is selectedBirthday in seconds, and the contact is saved
	 * either way.
	 */
	private void updateContactBirthday(long birthday) {
		Contact contact = AppState.dbHelper.getContact(AppState.myUserId);
		if (contact != null) {
			if (birthday > 0) {
				contact.setBirthday(selectedBirthday / 1000);
			}

			AppState.dbHelper.updateContact(contact);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// After recreation the dialog fragment is restored by its tag but still points at the old
		// activity, so the listener is attached again here.
		DatePickerDialog dpd = (DatePickerDialog) getFragmentManager().findFragmentByTag("Datepickerdialog");
		if (dpd != null)
			dpd.setOnDateSetListener(this);
	}

	@Override
	public void onDateSet(DatePickerDialog view, int y, int m, int d) {
		calendar.set(y, m, d);
		year = y;
		month = m;
		day = d;

		// The local calendar below shadows the field and only turns the picked date into
		// milliseconds.
		long now = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);
		long bd = calendar.getTimeInMillis();
		String dayStr = String.valueOf(day);
		String monthStr = String.valueOf(month + 1);

		// Zero-pads the day and the 1-based month: picking 5 March 2001 gives m = 2, so the label
		// reads 05/03/2001.
		dayStr = day < 10 ? "0" + dayStr : dayStr;
		monthStr = month + 1 < 10 ? "0" + monthStr : monthStr;

		String bdStr = dayStr + "/" + monthStr + "/" + year;

		// Only dates before the current moment are kept; a later one shows a toast and leaves the
		// previous selection untouched.
		if (now > bd) {
			selectedBirthday = bd;
			birthdayText.setText(bdStr);
		} else {
			Toast.makeText(getBaseContext(), getString(R.string.invalid), Toast.LENGTH_SHORT).show();
		}

	}
}
