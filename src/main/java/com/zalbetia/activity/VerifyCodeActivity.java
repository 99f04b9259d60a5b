/*
 * Takes the SMS code and posts it, with the phone number, to the activation endpoint on a
 * CallbackTask, then acts on the JSON reply. For forgot password, the reply's user id, number and
 * phone token go straight to the reset screen. For sign-up, the id, number and token are saved to
 * preferences and shared state, local login receivers are registered, and a login with the token
 * starts. The success receiver then picks the next screen from the reply's isNew and hasPassword
 * flags. The login receivers must be registered before the login call, and they are removed on
 * success and in onDestroy.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbetia.app.CusApplication;
import com.zalbetia.net.ConnectionManager;
import com.zalbetia.util.AppState;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.ServerConfig;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.zalbetia.util2.HttpUtil;
import com.seldenia.util.ApiUrls;
import com.imchat.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the code the server sent by SMS to the number EnterPhoneActivity (sign-up) or
 * SigninActivity (forgot password) asked for. The code is typed or comes from SmsReceiver. On
 * sign-up the phone token logs in and the user goes on to SetNameActivity (new account) or home
 * with CreatePasswordActivity (account without a password); on forgot password to
 * ResetPasswordActivity.
 */
public class VerifyCodeActivity extends BaseActivity implements TaskCallback {

	private EditText codeField;
	private TextView errorView;
	private View verifyButton;
	/**
	 * Both come from the launching intent and stay null when there are no extras. They name the
	 * number in the activation request and build the fallback full number.
	 */
	private String countryCode, phoneNo;
	private boolean isForgotPassword;
	/**
	 * Kept from the activation reply because the login success receiver, which runs later, chooses
	 * the next screen from them.
	 */
	private boolean isNew, hasPassword;
	private BroadcastReceiver smsCodeReceiver, loginSuccessReceiver, loginFailReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_code);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			countryCode = extras.getString("country_code");
			phoneNo = extras.getString("phone_no");
			isForgotPassword = extras.getBoolean("is_forgot_password", false);
		}

		((TextView) findViewById(R.id.tv_phone_number)).setText(getString(R.string.code_sent_to,
				Utils.formatPhoneNumber(countryCode, phoneNo)));
		errorView = (TextView) findViewById(R.id.tv_error);
		verifyButton = findViewById(R.id.btn_verify);
		// Starts disabled. The watcher below enables it only while the trimmed code is non-empty,
		// so a blank code is never posted from the button.
		verifyButton.setEnabled(false);
		verifyButton.setOnClickListener(this);
		codeField = (EditText) findViewById(R.id.et_code);
		codeField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit hides the last error message.
				errorView.setVisibility(View.GONE);
				verifyButton.setEnabled(s.toString().trim().length() > 0);
			}
		});

		// SmsReceiver picks the code out of the server's SMS and hands it on here
		smsCodeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String code = intent.getStringExtra("code");
				// A missing or empty code is ignored. Otherwise the field shows the code and
				// verification starts without a tap.
				if (code != null && code.length() > 0) {
					codeField.setText(code);
					startVerify(code);
				}
			}
		};
		IntentFilter smsCodeFilter = new IntentFilter("com.anni3cplus.receiver.sms.code");
		// from Android 13 a receiver of the app's own broadcasts must say it is not exported
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(smsCodeReceiver, smsCodeFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(smsCodeReceiver, smsCodeFilter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The SMS receiver is always registered in onCreate. unregisterLoginReceivers does nothing
		// when no login was started.
		unregisterReceiver(smsCodeReceiver);
		unregisterLoginReceivers();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_verify:
			Utils.forceHideKeyboard(this);
			startVerify(codeField.getText().toString().trim());
			break;
		default:
			break;
		}
	}

	private void startVerify(String code) {
		showProgressById(R.string.wait_for_activate);
		// Slot 0 carries the code into runWork, which fills slot 1 with the server's reply text;
		// onResult reads it back as result[1].
		Object[] params = new Object[2];
		params[0] = code;
		new CallbackTask(this, this).execute(params);
	}

	@Override
	public void onTaskStart() {
	}

	@Override
	public void runWork(Object... params) {
		Map<String, String> textParams = new HashMap<String, String>();
		textParams.put("countryCode", countryCode);
		textParams.put("phoneNumber", phoneNo);
		textParams.put("code", (String) params[0]);
		params[1] = HttpUtil.httpPostMultipart(ApiUrls.activePhoneUrl, null, textParams);
	}

	@Override
	public void onResult(Object[] result) {
		String response = (String) result[1];
		// A null reply shows the generic error and keeps the screen open for another try.
		if (response == null) {
			hideProgress();
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(R.string.error_occured);
			return;
		}
		try {
			JSONObject json = new JSONObject(response);
			// Any non-zero r is shown as a wrong code, whatever the server's reason.
			if (json.getInt("r") != 0) {
				hideProgress();
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(R.string.code_wrong);
				return;
			}
			int userId = json.getInt("userId");
			// When the reply has no phoneNumber, the number is rebuilt from the extras; for
			// example "+84" and "912345678" give "+84912345678".
			String fullPhoneNumber = json.optString("phoneNumber", countryCode + phoneNo);
			String phoneToken = json.getString("phoneToken");
			if (isForgotPassword) {
				// the phone token stands for the current password of the reset
				hideProgress();
				Intent reset = new Intent(this, ResetPasswordActivity.class);
				reset.putExtra("userId", userId);
				reset.putExtra("phone_no", fullPhoneNumber);
				reset.putExtra("password", phoneToken);
				startActivity(reset);
				finish();
				return;
			}
			// Missing flags count as 0, so a reply without them is treated as an existing account
			// that already has a password.
			isNew = json.optInt("isNew", 0) == 1;
			hasPassword = json.optInt("hasPassword", 0) == 1;
			SharedPreferences prefs = getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("com.bchat.userid", userId);
			editor.putString("com.bchat.phone_number_extra", fullPhoneNumber);
			editor.putString("com.bchat.phone_token", phoneToken);
			// commit writes synchronously, so the stored id and token are in place before the
			// login starts.
			editor.commit();
			AppState.myUserId = userId;
			ServerConfig.serverToken = phoneToken;
			// The receivers go in before the login call, so a fast LOGIN_SUCESS or LOGIN_FAIL
			// reply is not missed.
			registerLoginReceivers();
			ConnectionManager.loginWithCredentials(fullPhoneNumber, "");
		} catch (JSONException e) {
			hideProgress();
			e.printStackTrace();
		}
	}

	private void registerLoginReceivers() {
		// Drops any pair left from an earlier attempt, so a retry after a login failure never
		// leaves two receivers listening.
		unregisterLoginReceivers();
		loginSuccessReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				hideProgress();
				unregisterLoginReceivers();
				CusApplication.initSeldeNia();
				LocalBroadcastManager.getInstance(VerifyCodeActivity.this)
						.sendBroadcast(new Intent(NotifyAction.ACTION_FINISH.getActionName()));
				// A new account goes to SetNameActivity without the login flag. An existing one
				// gets the flag and HomeActivity, with CreatePasswordActivity started on top when
				// it has no password.
				if (isNew) {
					startActivity(new Intent(VerifyCodeActivity.this, SetNameActivity.class));
				} else {
					SharedPreferences prefs = getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
					prefs.edit().putBoolean("com.bchat.login", true).commit();
					startActivity(new Intent(VerifyCodeActivity.this, HomeActivity.class));
					if (!hasPassword) {
						startActivity(new Intent(VerifyCodeActivity.this, CreatePasswordActivity.class));
					}
				}
				finish();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loginSuccessReceiver,
				new IntentFilter(NotifyAction.LOGIN_SUCESS.getActionName()));

		loginFailReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The receivers stay registered here, so the user can correct the code and try
				// again.
				hideProgress();
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(intent.getStringExtra("text"));
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loginFailReceiver,
				new IntentFilter(NotifyAction.LOGIN_FAIL.getActionName()));
	}

	private void unregisterLoginReceivers() {
		// The two receivers are always set together, so the success receiver's null check covers
		// both.
		if (loginSuccessReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(loginSuccessReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFailReceiver);
			loginSuccessReceiver = null;
		}
	}
}
