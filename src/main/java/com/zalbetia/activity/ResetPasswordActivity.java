/*
 * Lets a user set a new password after recovery, then moves on to the home screen once a login
 * succeeds. onCreate gathers the phone number and current password from saved state, launch extras
 * and stored preferences, then writes them back with a reset flag. The update button is enabled
 * only while both password fields hold text. A tap checks connectivity and matching input, then
 * submit hands a four-slot array to CallbackTask, whose runWork posts the change request and whose
 * onResult parses the reply. A status 0 reply stores the new credentials. The move to HomeActivity
 * waits for the login-success local broadcast registered in onCreate.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbetia.app.CusApplication;
import com.zalbetia.util.AppState;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.ServerConfig;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.util2.CommonUtil;
import com.zalbetia.util2.HttpUtil;
import com.imchat.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TaskCallback so this activity both starts the CallbackTask and receives its
 * onTaskStart, runWork and onResult calls; it is also passed as the update button's click
 * listener.
 */
public class ResetPasswordActivity extends BaseActivity implements
		TaskCallback {
	
	/**
	 * Plain text of the new password, set by validateInput; submit sends its MD5 hash, while
	 * saveLoginCredentials receives the plain value.
	 */
	private String newPassword;
	
	private String phoneNumber;
	
	/**
	 * Current password, sent unchanged as currentPass; it is not hashed in this class.
	 */
	private String password;
	
	private Button updateButton;
	
	private EditText etNewPass, etRenewPass;
	
	private int userId;
	
	private TextView errorText;
	
	/**
	 * Kept in fields so unregisterReceivers removes the same instances that were registered.
	 */
	private BroadcastReceiver loginSuccessReceiver;
	
	private BroadcastReceiver loginFailReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_reset_password);
		
		// Saved state is read first, so when launch extras also exist they overwrite it; getString
		// gives null for an absent key, which the preference fallback below then covers.
		if (savedInstanceState != null) {
			// rebuilt UI
			Bundle bundle = savedInstanceState;
			userId = bundle.getInt("userId");
			phoneNumber = bundle.getString("phone_no");
			password = bundle.getString("password");
		}
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			userId = extras.getInt("userId");
			phoneNumber = extras.getString("phone_no");
			password = extras.getString("password");
		}
		
		// Empty or missing values fall back to the last phone number and password stored in
		// preferences, or to an empty string if none were stored.
		SharedPreferences pref = getSharedPreferences("com.bchat.preference", MODE_PRIVATE);
		if(phoneNumber == null || phoneNumber.length() == 0) {
			phoneNumber = pref.getString("com.bchat.phone_number_extra", "");
		}
		if(password == null || password.length() == 0) {
			password = pref.getString("com.bchat.current_password", "");
		}
		
		// Writing the values back with is_reset_password keeps the fallback above available if the
		// activity is later created without extras; commit writes synchronously.
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("com.bchat.is_reset_password", true);
		editor.putString("com.bchat.phone_number_extra", phoneNumber);
		editor.putString("com.bchat.current_password", password);
		editor.commit();
		
		etNewPass = (EditText) findViewById(R.id.et_new_pass);
		// Keeps the soft keyboard visible once the first password field gains focus.
		etNewPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				
			}
		});
		
		etRenewPass = (EditText) findViewById(R.id.et_renew_pass);
		errorText = (TextView) findViewById(R.id.tv_error);
		updateButton = (Button) findViewById(R.id.btn_update);
		// Starts disabled because both fields are empty; the two watchers below enable it only
		// while both fields hold at least one character.
		updateButton.setEnabled(false);
		updateButton.setOnClickListener(this);
		etNewPass.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each watcher checks the other field, because either may change last: new field
				// "a" with an empty confirmation stays disabled and grey, and typing "b" into the
				// confirmation then enables it in white.
				if (s.toString().length() == 0) {
					updateButton.setEnabled(false);
					updateButton.setTextColor(Color.parseColor("#b9b9b9"));
				}
				else {
					String reNewPass = etRenewPass.getText().toString();
					if (reNewPass.length() > 0) {
						updateButton.setEnabled(true);
						updateButton.setTextColor(Color.parseColor("#ffffff"));
					}
					else {
						updateButton.setEnabled(false);
						updateButton.setTextColor(Color.parseColor("#b9b9b9"));
					}
				}
			}
		});
		
		etRenewPass.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 0) {
					updateButton.setEnabled(false);
					updateButton.setTextColor(Color.parseColor("#b9b9b9"));
				}
				else {
					String newPass = etNewPass.getText().toString();
					if (newPass.length() > 0) {
						updateButton.setEnabled(true);
						updateButton.setTextColor(Color.parseColor("#ffffff"));
					}
					else {
						updateButton.setEnabled(false);
						updateButton.setTextColor(Color.parseColor("#b9b9b9"));
					}
				}
				
			}
		});
		
		registerReceivers();
	}
	
	/**
	 * Left empty, so the back key does nothing and the user cannot leave this screen this way.
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * Stores the three values under the same keys onCreate reads back on re-creation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("userId", userId);
		outState.putString("phone_no", phoneNumber);
		outState.putString("password", password);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_update:
			// Connectivity is checked before validation, so with no network only the no-connection
			// toast appears.
			if(SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
				if (validateInput()) {
					submit();
				}
			} else {
				SeldeNiaUtils.showCenteredToast(getBaseContext(), getString(R.string.no_connection));
			}
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Returns true only when the new password is non-empty and equals the confirmation exactly;
	 * each failure shows its own toast. It also sets newPassword, which submit and handleResponse
	 * rely on.
	 */
	private boolean validateInput() {
		boolean valid = false;
		newPassword = etNewPass.getText().toString();
		if (newPassword.length() == 0) {
			SeldeNiaUtils.showCenteredToast(this, getString(R.string.new_pass_empty));
		}
		else {
			String renewPassword = etRenewPass.getText().toString();
			if (!newPassword.equals(renewPassword)) {
				SeldeNiaUtils.showCenteredToast(this, getString(R.string.password_not_match));
			}
			else {
				valid = true;
			}
		}
		return valid;
	}
	
	private void submit() {
		// Slots 0 to 2 hold the current password, the hashed new password and the phone number;
		// slot 3 stays null for runWork to fill with the server reply, which onResult reads back.
		Object[] params = new Object[4];
		params[0] = password;
		params[1] = CommonUtil.md5(newPassword);
		params[2] = phoneNumber;
		new CallbackTask(this, this).execute(params);
	}
	
	/**
	 * Sends the three values as text parts of a multipart POST and returns whatever HttpUtil
	 * returns; handleResponse treats null as failure.
	 */
	private String requestPasswordChange(String password, String newPassword, String number) {
		Map<String, String> textParams = new HashMap<String, String>();
		textParams.put("currentPass", password);
		textParams.put("newPass", newPassword);
		textParams.put("phoneNumber", number);
		
		String urlAPI = com.seldenia.util.ApiUrls.serverUrl("https://backend.example/api/public_html/forgotpassviaphone/changepass");
		
		
		return HttpUtil
				.httpPostMultipart(urlAPI, null, textParams);
	}
	
	/**
	 * Reads the integer field r. 0 saves the phone number with the plain new password, 2 reports a
	 * wrong phone number, and 3, any other value, unparsable JSON or a null reply all show the
	 * generic error. Every branch except 0 hides progress.
	 */
	private void handleResponse(String response) {
		if (response != null) {
			JSONObject json;
			try {
				json = new JSONObject(response);
				int status = json.getInt("r");
				switch (status) {
				// Progress stays visible here; onLoginSuccess is what hides it.
				case 0:
					// Reset password thanh cong | Reset Password success
					Utils.saveLoginCredentials(phoneNumber, newPassword);
					break;
				
				case 2:
					// SDT khong dung
					hideProgress();
					errorText.setVisibility(View.VISIBLE);
					errorText.setText(R.string.phone_wrong);
					break;
				
				case 3:
					hideProgress();
					errorText.setVisibility(View.VISIBLE);
					errorText.setText(R.string.error_occured);
					break;
				
				default:
					hideProgress();
					errorText.setVisibility(View.VISIBLE);
					errorText.setText(R.string.error_occured);
					break;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				hideProgress();
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(R.string.error_occured);
			}
		} else {
			hideProgress();
			errorText.setVisibility(View.VISIBLE);
			errorText.setText(R.string.error_occured);
		}
	}
	
	/**
	 * Both receivers are registered with LocalBroadcastManager, so only broadcasts sent through it
	 * within this app reach them.
	 */
	private void registerReceivers() {
		IntentFilter loginSuccessFilter = new IntentFilter(NotifyAction.LOGIN_SUCESS.getActionName());
		loginSuccessReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// CusApplication.initSeldeNia runs before onLoginSuccess leaves the screen.
				CusApplication.initSeldeNia();
				onLoginSuccess();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loginSuccessReceiver, loginSuccessFilter);
		
		IntentFilter loginFailFilter = new IntentFilter(NotifyAction.LOGIN_FAIL.getActionName());
		loginFailReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Shows the failure text carried in the text extra and leaves the user on this
				// screen.
				String statusMsg = intent.getStringExtra("text");
				SeldeNiaUtils.showCenteredToast(ResetPasswordActivity.this, statusMsg);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loginFailReceiver, loginFailFilter);
	}
	
	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFailReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginSuccessReceiver);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}
	
	/**
	 * Hides progress, records the login flag and user id in preferences, then starts HomeActivity
	 * and finishes so this screen is not kept beneath it.
	 */
	private void onLoginSuccess() {
		hideProgress();
		SharedPreferences pref = getSharedPreferences("com.bchat.preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("com.bchat.phone_number_extra", ServerConfig.serverHost);
		editor.putInt("com.bchat.userid", AppState.myUserId);
		editor.putString("com.bchat.password", ServerConfig.serverRegion);
		editor.putBoolean("com.bchat.login", true);
		editor.commit();
		// Receivers are removed before moving on, so a further login-success broadcast cannot call
		// this again; onDestroy calls unregisterReceivers once more.
		unregisterReceivers();
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}
	
	@Override
	public void onTaskStart() {
		// Progress shown here stays until an error branch of handleResponse or onLoginSuccess
		// hides it.
		showProgressById(R.string.loading);
	}
	
	@Override
	public void runWork(Object... params) {
		// Fills slot 3 of the array submit created; the casts depend on that slot order.
		params[3] = requestPasswordChange((String) params[0],
				(String) params[1], (String) params[2]);
	}
	
	@Override
	public void onResult(Object[] returnObj) {
		// Slot 3 holds the reply string that runWork stored.
		handleResponse((String) returnObj[3]);
	}
	
}
