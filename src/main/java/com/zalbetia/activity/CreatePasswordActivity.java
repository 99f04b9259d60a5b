/*
 * Sets a password: the user types a new one twice, a CREATE_PASSWORD packet is queued, and the
 * local broadcast reply decides what comes next. The isLogout flag comes from the intent extras or
 * saved state and picks the success behaviour. When it is false, a dialog is shown and then the
 * screen closes. When it is true, an unregister broadcast is sent only if rooms are loaded, and
 * the screen closes at once. The receiver is registered in onCreate and removed on back press, in
 * onDestroy and after a dialog is confirmed.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.NotifyAction;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.util2.CommonUtil;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.zalbetia.view.dialog.OkDialog;
import com.imchat.R;

public class CreatePasswordActivity extends BaseActivity {

	private EditText newPassEditText;
	private EditText renewPassEditText;
	private View saveButton;

	private String newPassword;

	private BroadcastReceiver resultReceiver;
	/**
	 * Chooses the success path in the result receiver and is the only state kept across
	 * recreation.
	 */
	private boolean isLogout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_password);
		initActionBar();
		// Intent extras win. Saved state is read only when the intent has none, so extras without
		// the key give false even if the saved state held true.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			isLogout = bundle.getBoolean("is_logout", false);
		} else if (savedInstanceState != null) {
			isLogout = savedInstanceState.getBoolean("is_logout", false);
		}
		initViews();
		setListeners();
		registerReceiver3();
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.create_password);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
	}

	private void initViews() {
		newPassEditText = (EditText) findViewById(R.id.et_new_pass);
		renewPassEditText = (EditText) findViewById(R.id.et_renew_pass);
		saveButton = findViewById(R.id.btn_save);
	}

	private void setListeners() {

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SeldeNiaUtils.hideKeyboard(CreatePasswordActivity.this);
				if (validateInputs()) {
					showProgress(getString(R.string.loading));
					Packet pack = new Packet(PacketType.CREATE_PASSWORD);
					// This reads the field again rather than newPassword. The value is the same
					// because validateInputs read it just before.
					pack.putValue("newPassword", CommonUtil.md5(newPassEditText.getText().toString()));
					PacketSender.getInstance().enqueue(pack);
				}
			}
		});

		newPassEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both watchers recheck both fields, so editing either one can turn the save
				// button on or off.
				updateSaveButtonState();
			}
		});

		renewPassEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveButtonState();
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// onDestroy makes the same call again. Removing a receiver that is already gone finds
		// nothing in LocalBroadcastManager and does nothing.
		unregisterReceiver3();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver3();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the flag is written to the bundle.
		outState.putBoolean("is_logout", isLogout);
	}

	private void updateSaveButtonState() {
		// Only length matters here. For example, "secret1" and "secret2" turn the button on, and
		// the mismatch is reported later by validateInputs.
		if (newPassEditText.getText().toString().length() >= 6 && renewPassEditText.getText().toString().length() >= 6) {
			saveButton.setEnabled(true);
		} else {
			saveButton.setEnabled(false);
		}
	}

	/**
	 * Checks length first and then an exact, case-sensitive match. Each failure shows its own
	 * toast.
	 */
	private boolean validateInputs() {
		newPassword = newPassEditText.getText().toString();
		if (newPassword.length() < 6) {
			SeldeNiaUtils.showCenteredToast(this, getString(R.string.password_invalid));
			return false;
		}
		String rePass = renewPassEditText.getText().toString();
		if (!newPassword.equals(rePass)) {
			SeldeNiaUtils.showCenteredToast(this, getString(R.string.password_not_match));
			return false;
		}
		return true;
	}

	private void registerReceiver3() {
		IntentFilter intentFilter = new IntentFilter(NotifyAction.CREATE_PASSWORD.getActionName());
		resultReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				// Progress is hidden for every result before the branches run.
				hideProgress();
				// A missing result_code gives 0 and goes to the final branch.
				int resultCode = intent.getIntExtra("result_code", 0);
				if (resultCode == 1) {
					if (!isLogout) {
						final OkDialog okDialog = new OkDialog(CreatePasswordActivity.this);
						okDialog.setContent(getString(R.string.change_pass_success));
						okDialog.setOnOkClickListener(new ConfirmDialog.OnMessageButtonListener() {

							@Override
							public void onConfirm() {
								unregisterReceiver3();
								finish();
							}
						});
						okDialog.show();
					} else {
						// The unregister broadcast is sent only after rooms have loaded, and
						// finish runs either way.
						if (AppState.isRoomLoaded) {
							BroadcastSender.sendUnregisterServer();
						}
						finish();
					}

				} else if (resultCode == -1) {
					final OkDialog okDialog = new OkDialog(CreatePasswordActivity.this);
					// For -1 the dialog has an error title. OK opens ChangePassWordActivity and
					// closes this screen.
					okDialog.setTitle(R.string.error);
					okDialog.setContent(getString(R.string.password_created_error));
					okDialog.setOnOkClickListener(new ConfirmDialog.OnMessageButtonListener() {

						@Override
						public void onConfirm() {
							startActivity(new Intent(CreatePasswordActivity.this, ChangePassWordActivity.class));
							finish();
						}
					});
					// only show the dialog while this activity is still alive
					if (!CreatePasswordActivity.this.isFinishing()) {
						okDialog.show();
					}
				} else {
					// Any code other than 1 or -1, including the 0 from a missing key, shows the
					// same success dialog as the non-logout path, whatever isLogout is.
					final OkDialog okDialog = new OkDialog(CreatePasswordActivity.this);
					okDialog.setContent(getString(R.string.change_pass_success));
					okDialog.setOnOkClickListener(new ConfirmDialog.OnMessageButtonListener() {

						@Override
						public void onConfirm() {
							unregisterReceiver3();
							finish();
						}
					});
					okDialog.show();
				}

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
	}

	private void unregisterReceiver3() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
	}

}
