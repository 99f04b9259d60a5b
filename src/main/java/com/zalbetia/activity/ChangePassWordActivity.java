/*
 * Lets a user replace their password by typing the current one, a new one and the new one again,
 * then waits for the server's answer. Typing in any field turns the save button on or off. A click
 * re-checks the input, shows progress and queues a CHANGE_PASSWORD packet on the PacketSender
 * singleton. The answer comes back later as a local broadcast to the receiver registered in
 * onCreate. The fields currentPassword and newPassword connect the click and the reply:
 * validateInputs fills them, and the receiver reads newPassword when the change succeeds.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.util2.CommonUtil;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.zalbetia.view.dialog.OkDialog;
import com.imchat.R;

/**
 * Screen state lives in the three inputs, the save button and the result receiver, and all of them
 * are set up once in onCreate.
 */
public class ChangePassWordActivity extends BaseActivity {

	private EditText currentPassEditText;
	private EditText newPassEditText;
	private EditText renewPassEditText;
	private View saveButton;

	/**
	 * Only validateInputs assigns these. They keep the values from the last click until the server
	 * replies.
	 */
	private String currentPassword;
	private String newPassword;

	/**
	 * Created in registerReceiver2 and removed on back press or after the success dialog is
	 * confirmed.
	 */
	private BroadcastReceiver resultReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		initActionBar();
		initViews();
		setListeners();
		// The receiver is registered before any click can send a packet, so a reply cannot arrive
		// with nothing listening for it.
		registerReceiver2();
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.change_password);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initViews() {
		currentPassEditText = (EditText) findViewById(R.id.et_current_pass);
		newPassEditText = (EditText) findViewById(R.id.et_new_pass);
		renewPassEditText = (EditText) findViewById(R.id.et_renew_pass);
		saveButton = findViewById(R.id.btn_save);
	}

	private void setListeners() {

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Utils.forceHideKeyboard(ChangePassWordActivity.this);
				// validateInputs checks the input and also copies the text into the two password
				// fields that the packet lines below read.
				if (validateInputs()) {
					showProgress(getString(R.string.loading));
					Packet pack = new Packet(PacketType.CHANGE_PASSWORD);
					// Both values go out only in their CommonUtil.md5 form, so the typed text
					// itself never goes into the packet.
					pack.putValue("oldPassword", CommonUtil.md5(currentPassword));
					pack.putValue("newPassword", CommonUtil.md5(newPassword));
					PacketSender.getInstance().enqueue(pack);
				}
			}
		});

		currentPassEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each watcher rechecks all three fields, not just its own, so editing any one of
				// them can turn the button on or off.
				updateSaveButtonState();
			}
		});

		newPassEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveButtonState();
			}
		});

		renewPassEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveButtonState();
			}
		});

	}

	private void updateSaveButtonState() {
		// Only lengths are checked here. For example, "abc123", "abcdef" and "abcdeg" are each 6
		// characters, so the button turns on; the mismatch between the last two is caught later by
		// validateInputs.
		if (currentPassEditText.getText().length() >= 6 && newPassEditText.getText().length() >= 6 && renewPassEditText.getText().length() >= 6) {
			saveButton.setEnabled(true);
		} else {
			saveButton.setEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		unregisterReceiver2();
		finish();
	}

	/**
	 * Checks run in order and the first failure shows a toast and returns false. currentPassword
	 * is stored even when a later check fails.
	 */
	private boolean validateInputs() {
		currentPassword = currentPassEditText.getText().toString();
		if (currentPassword.length() < 6) {
			SeldeNiaUtils.showCenteredToast(this, getString(R.string.password_invalid));
			return false;
		}
		newPassword = newPassEditText.getText().toString();
		if (newPassword.length() < 6) {
			SeldeNiaUtils.showCenteredToast(this, getString(R.string.new_password_invalid));
			return false;
		}
		String rePass = renewPassEditText.getText().toString();
		// The match is exact and case sensitive, with no trimming, so "secret1 " does not match
		// "secret1".
		if (!newPassword.equals(rePass)) {
			SeldeNiaUtils.showCenteredToast(this, getString(R.string.password_not_match));
			return false;
		}
		return true;
	}

	private void registerReceiver2() {
		IntentFilter intentFilter = new IntentFilter(NotifyAction.CHANGE_PASSWORD.getActionName());
		resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				Bundle bundle = intent.getExtras();
				// An intent without extras is ignored, and the progress indicator stays up.
				if (bundle != null) {
					// A missing result_code reads as 0, which lands in the default branch.
					int resultCode = bundle.getInt("result_code");
					switch (resultCode) {
					case 1: // success
						// The new password is stored in the same md5 form that was sent. commit
						// writes it before the dialog appears.
						SharedPreferences prefs = getSharedPreferences("com.bchat.preference", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("com.bchat.password", CommonUtil.md5(newPassword));
						editor.commit();
						// dialog
						final OkDialog okDialog = new OkDialog(ChangePassWordActivity.this);
						okDialog.setContent(getString(R.string.change_pass_success));
						okDialog.setOnOkClickListener(new ConfirmDialog.OnMessageButtonListener() {

							@Override
							public void onConfirm() {
								// The receiver is removed before finishing so it does not stay
								// registered with LocalBroadcastManager after the screen closes.
								unregisterReceiver2();
								finish();
							}
						});
						okDialog.show();
						break;
					// For -1 the dialog text says the current password was wrong. Progress is
					// hidden only when OK is tapped, and the screen stays open for another try.
					case -1:
						// dialog
						final OkDialog okDialog2 = new OkDialog(ChangePassWordActivity.this);
						okDialog2.setContent(getString(R.string.current_pass_incorrect));
						okDialog2.setOnOkClickListener(new ConfirmDialog.OnMessageButtonListener() {

							@Override
							public void onConfirm() {
								hideProgress();
							}
						});
						okDialog2.show();
						break;
					// Any other code, including the 0 from a missing key, shows the generic error
					// dialog.
					default: // fail
						// dialog
						final OkDialog okDialog3 = new OkDialog(ChangePassWordActivity.this);
						okDialog3.setContent(getString(R.string.error_occured));
						okDialog3.setOnOkClickListener(new ConfirmDialog.OnMessageButtonListener() {

							@Override
							public void onConfirm() {
								hideProgress();
							}
						});
						okDialog3.show();
						break;
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
	}

	private void unregisterReceiver2() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
	}

}
