/*
 * Signs in with a phone number and password, and starts a forgot-password flow that requests a
 * verification code. Login is event driven: the click saves the credentials and shows progress,
 * and the result arrives as a LOGIN_SUCESS or LOGIN_FAIL local broadcast registered in onCreate.
 * On success the login state is stored, the user's profile is loaded or created, and HomeActivity
 * opens. Forgot password runs startPhoneVerify through CallbackTask: runWork puts the server
 * response into the shared params array, and onResult hands it to handleVerifyResponse.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbetia.app.CusApplication;
import com.zalbetia.database.model.UserProfile;
import com.zalbetia.util.AppState;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.DebouncedClickListener;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.ServerConfig;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.view.dialog.ConfirmDialog;
import com.imchat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SigninActivity extends BaseActivity implements TaskCallback {

	private EditText phoneField, passwordField;
	private TextView errorView, forgotPassView;
	private BroadcastReceiver loginSuccessReceiver, loginFailReceiver;
	private Button loginButton;
	private DebouncedClickListener loginClickListener;
	/**
	 * Number without its country code, and the country code, set from extras or saved state;
	 * phoneNo loses one leading zero on the first login click.
	 */
	private String phoneNo, countryCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			phoneNo = extras.getString("phone_no");
			countryCode = extras.getString("country_code");
		} else if (savedInstanceState != null) {
			phoneNo = savedInstanceState.getString("phone_no");
			countryCode = savedInstanceState.getString("country_code");
		}

		phoneField = (EditText) findViewById(R.id.et_phone_number);
		// For example, country code 44 and number 0123 show as (+44)0123; the login request is
		// built from the two fields, not from this text.
		phoneField.setText("(+" + countryCode + ")" + phoneNo);
		loginButton = (Button) findViewById(R.id.btn_login);
		loginButton.setVisibility(View.VISIBLE);
		// Starts disabled; the watcher below enables it once the password has at least 6
		// characters.
		loginButton.setEnabled(false);
		
		forgotPassView = (TextView) findViewById(R.id.tv_forgot_pass);
		forgotPassView.setOnClickListener(this);

		errorView = (TextView) findViewById(R.id.tv_error);

		passwordField = (EditText) findViewById(R.id.et_password);
		passwordField.requestFocus();
		passwordField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit clears the previous error, including a failure message from the server.
				errorView.setVisibility(View.GONE);
				if (s.toString().length() < 6) {
					loginButton.setEnabled(false);
				} else {
					loginButton.setEnabled(true);
				}
			}
		});

		loginClickListener = new DebouncedClickListener() {

			@Override
			public void onDebouncedClick(View v) {
				if (SeldeNiaUtils.isNetworkAvailable(SigninActivity.this)) {
					// Strips a single leading zero and keeps it stripped in the field, so 0123
					// with country code 44 becomes 44123; a second zero, as in 00123, stays.
					if (phoneNo.startsWith("0"))
						phoneNo = phoneNo.substring(1);
					// Repeats the 6-character rule, showing the invalid-password message rather
					// than doing nothing.
					if (passwordField.getText().toString().length() < 6) {
						errorView.setVisibility(View.VISIBLE);
						errorView.setText(R.string.password_invalid);
					} else {
						String fullPhoneNumber = countryCode + phoneNo;
						showProgressById(R.string.signing_in);
						// Progress is hidden by the LOGIN_SUCESS or LOGIN_FAIL receiver, not here.
						Utils.saveLoginCredentials(fullPhoneNumber, passwordField.getText().toString());
					}
				} else {
					SeldeNiaUtils.showCenteredToast(SigninActivity.this,getString(R.string.network_not_available));
				}
			}
		};
		loginButton.setOnClickListener(loginClickListener);
		registerReceivers();
	}
	
	@Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
        // The event is dispatched first, so child views react before the keyboard decision.
        boolean dispatch = super.dispatchTouchEvent( event );
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
        	// Hide the keyboard when the touch lands outside these views
        	List<View> list = new ArrayList<View>();
        	list.add(passwordField);
        	list.add(forgotPassView);
        	boolean isFocusThisView = true;
        	for(View v:list)
        	{
        		 final int[] viewLocation = new int[2];
        		 v.getLocationOnScreen(viewLocation);
        		 // Converts the raw screen position into the view's parent coordinates. For
        		 // example, a view with left 20 drawn at screen x 100 and touched at raw x 150
        		 // gives x 70, which lies between 20 and its right edge.
        		 float x = event.getRawX() + v.getLeft() - viewLocation[0];
	             float y = event.getRawY() + v.getTop() - viewLocation[1];
	             if( x > v.getLeft() && x < v.getRight() && y > v.getTop() && y < v.getBottom())
	             {
	            	 isFocusThisView = false;
	            	 // A touch inside either view returns without hiding the keyboard.
	            	 return dispatch;
	             }
        	}
        	if(isFocusThisView)
        	{
        		Utils.forceHideKeyboard(this);
        	}
        }
        return dispatch;
    }

	@Override
	public void onBackPressed() {
		Utils.forceHideKeyboard(this);
		super.onBackPressed();
		// Receivers are removed here and again in onDestroy; the second call finds nothing
		// registered and returns.
		unregisterReceivers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("phone_no", phoneNo);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_forgot_pass:
			final ConfirmDialog confirmDialog = new ConfirmDialog(this);
			// The user confirms the formatted number before any code request is sent.
			confirmDialog.setContent(getString(R.string.confirm_phone_no, Utils.formatPhoneNumber(countryCode, phoneNo)));
			confirmDialog.setNegativeButton(getString(R.string.cancel), new ConfirmDialog.OnMessageButtonListener() {

				@Override
				public void onConfirm() {
					confirmDialog.dismiss();
					phoneField.requestFocus();
					phoneField.setSelection(phoneField.getText().toString().length());
				}
			});

			confirmDialog.setPositiveButton(getString(R.string.ok), new ConfirmDialog.OnMessageButtonListener() {

				@Override
				public void onConfirm() {
					startPhoneVerify(countryCode, phoneNo);
				}
			});
			// The dialog can be closed only through its buttons.
			confirmDialog.setCanceledOnTouchOutside(false);
			confirmDialog.show();
			break;
		default:
			break;
		}
	}

	private void startPhoneVerify(String countryCode, String phoneNumber) {
		// Slot 2 is left for runWork to fill, so the array must have length 3.
		Object[] params = new Object[3];
		params[0] = countryCode;
		params[1] = phoneNumber;
		new CallbackTask(this, this).execute(params);
	}

	private void finishLogin() {
		// Unregistered first, so a later login broadcast cannot run this method again.
		unregisterReceivers();
		hideProgress();
		SharedPreferences prefs = this.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The login flag written below is what SplashActivity checks to open HomeActivity directly
		// on later launches.
		editor.putString("com.bchat.phone_number_extra", ServerConfig.serverHost);
		editor.putString("com.bchat.password", ServerConfig.serverRegion);
		editor.putInt("com.bchat.userid", AppState.myUserId);
		editor.putBoolean("com.bchat.login", true);
		// commit writes synchronously, so the values are stored before HomeActivity starts.
		editor.commit();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NotifyAction.ACTION_FINISH.getActionName()));
		AppState.networkClient.syncGroupList();
		try {
			// Profile setup needs a positive user id; a missing profile is created, and an empty
			// theme is filled, both with the same default asset background.
			if (AppState.myUserId > 0) {
				AppState.myProfile = AppState.contactDao.getProfile(AppState.myUserId);
				if (AppState.myProfile == null) {
					AppState.myProfile = new UserProfile();
					AppState.myProfile.setTheme("assets://theme_fullscreens/bg_00.jpg");
					AppState.myProfile.setUserId(AppState.myUserId);
					AppState.contactDao.insertProfile(AppState.myProfile);
				} else if (AppState.myProfile.getTheme() == null || AppState.myProfile.getTheme().equals("")) {
					AppState.myProfile.setTheme("assets://theme_fullscreens/bg_00.jpg");
					AppState.contactDao.updateProfile(AppState.myProfile);
				}
			}
		} catch (Exception e) {

		}

		// Any database failure above is swallowed, so HomeActivity always opens after a successful
		// login broadcast.
		startActivity(new Intent(SigninActivity.this, HomeActivity.class));
		finish();
	}

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter(NotifyAction.LOGIN_SUCESS.getActionName());
		loginSuccessReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// SeldeNia is initialised before finishLogin, so this happens before HomeActivity
				// starts.
				CusApplication.initSeldeNia();
				finishLogin();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loginSuccessReceiver, filter);

		filter = new IntentFilter(NotifyAction.LOGIN_FAIL.getActionName());
		loginFailReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				hideProgress();
				// The server's failure text is shown as is; a missing extra yields null, which the
				// TextView displays as empty text.
				String text = intent.getStringExtra("text");
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(text);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loginFailReceiver, filter);
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFailReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginSuccessReceiver);
	}

	private void handleVerifyResponse(String countryCode, String phoneNumber, String response) {
		// A null response does nothing and shows no error.
		if (response != null) {
			JSONObject registration;
			try {
				registration = new JSONObject(response);
				// The r field selects the outcome; a missing field or malformed JSON throws
				// JSONException, which is only printed.
				int responseCode = registration.getInt("r");
				switch (responseCode) {
				case 0:
					SharedPreferences prefs = getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					// The last activation time defaults to 0, so on first use the gap exceeds the
					// window and the counter starts at 1; a second success 3 hours later raises it
					// to 2.
					long activateTime = prefs.getLong("com.bchat.activate_time", 0);
					// Count activations within a 12-hour window
					if (System.currentTimeMillis() - activateTime < 43200000L)
						editor.putInt("com.bchat.total_activate", prefs.getInt("com.bchat.total_activate", 0) + 1);
					else
						editor.putInt("com.bchat.total_activate", 1);
					editor.putLong("com.bchat.activate_time", System.currentTimeMillis());
					editor.commit();
					Intent i = new Intent(SigninActivity.this, VerifyCodeActivity.class);
					i.putExtra("country_code", countryCode);
					i.putExtra("phone_no", phoneNumber);
					// Marks the verification as part of the forgot-password flow.
					i.putExtra("is_forgot_password", true);
					startActivity(i);
					finish();
					break;
				// Codes 1, 2, 3 and 8 show the same generic error, codes 4, 5, 7 and 9 show
				// specific ones, and 6 or any unlisted code is ignored.
				case 1:
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(R.string.error_occured);
					break;
				case 2:
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(R.string.error_occured);
					break;
				case 3:
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(R.string.error_occured);
					break;
				case 4:
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(R.string.phone_invalid);
					break;
				case 5:
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(R.string.country_code_not_support);
					break;
				case 7:
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(R.string.sms_too_much);
					break;
				case 8:
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(R.string.error_occured);
					break;
				case 9:
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(R.string.phone_number_not_exists);
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTaskStart() {

	}

	@Override
	public void runWork(Object... params) {
		String countryCode = (String) params[0];
		String phoneNumber = (String) params[1];
		String response = Utils.requestPhoneRegistration(countryCode, phoneNumber, 1, Locale.getDefault().getLanguage());
		// The response travels back through the same array that onResult receives.
		params[2] = response;

	}

	@Override
	public void onResult(Object[] params) {
		String countryCode = (String) params[0];
		String phoneNumber = (String) params[1];
		String response = (String) params[2];
		handleVerifyResponse(countryCode, phoneNumber, response);
	}
}
