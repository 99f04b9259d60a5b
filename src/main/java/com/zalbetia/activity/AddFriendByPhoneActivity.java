/*
 * Turns a typed phone number and a dial code into a digits-only international number and asks the
 * server for that user by enqueuing a USER_INFO packet. The dial code comes from preferences, from
 * the country picker, or from detection through CallbackTask, which calls runWork and then
 * onResult. The answer arrives as a local broadcast. The receivers registered in onResume open the
 * found user's screen or the user's own info screen, or show a failure toast. The receivers are
 * dropped after a success or on back press, and a guard flag keeps repeated resumes from
 * registering them twice.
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
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetia.activity.more.ChooseCountryCodeActivity;
import com.zalbetia.util.AppState;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.database.model.Country;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.imchat.R;

import java.util.Locale;
import java.util.regex.Pattern;

public class AddFriendByPhoneActivity extends BaseActivity implements TaskCallback {

	private BroadcastReceiver searchDoneReceiver;
	private BroadcastReceiver searchFailReceiver;
	private EditText phoneInput;
	private View addButton;
	private TextView countryCodeView;
	/**
	 * May hold a leading '+', stays null until set from preferences, the picker or detection;
	 * onClick strips the '+' in place before use.
	 */
	private String countryCode;
	private String phoneNumber;
	private final int requestCountryCode = 1;
	/**
	 * Guards registerReceivers so repeated onResume calls do not add a second pair of receivers.
	 */
	private boolean receiversRegistered = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend_by_phone);
		setupActionBar();
		
		findViews();
		setupListeners();
		
		SharedPreferences preferences = getSharedPreferences(
	        	"com.bchat.preference", Context.MODE_PRIVATE);
	    String code = preferences.getString("countryCode", "");
	    String country = preferences.getString("countryName", "");
	    // A non-empty stored country name decides whether the stored code is used; with an empty
	    // name, detection runs even if a code was stored.
	    if (!country.equals("")) {
	    	countryCode = code;
	    	countryCodeView.setText(country + "(" + code+ ")");
	    } else {
	    	startCountryDetection();
	    }
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.find_friend_by_phone);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
	}

	private void findViews() {
		countryCodeView = (TextView) findViewById(R.id.tv_country_code);
		findViewById(R.id.v_country_code).setOnClickListener(this);
		phoneInput = (EditText) findViewById(R.id.txt_username);
		addButton = findViewById(R.id.btn_add_friend);
		addButton.setOnClickListener(this);
	}
	
	private void setupListeners() {
		phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Forces the soft keyboard to stay visible while the number field has focus.
				if (hasFocus)
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateAddButton();
			}
		});
	}
	
	private void updateAddButton() {
		// Counts raw characters, including spaces and dashes removed later, so "12 3456" enables
		// the button with only six digits.
		if (phoneInput.getText().length() >= 7) {
			addButton.setEnabled(true);
		} else {
			addButton.setEnabled(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerReceivers();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		unregisterReceivers();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the current country unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case requestCountryCode:
				Country selectedCountry = data.getParcelableExtra("country");
				String selectedCountryCode = selectedCountry.getCode();
				countryCode = selectedCountry.getDialCode();
				// Uses the same country code(dial code) label format as applyCountry.
				countryCodeView.setText(selectedCountryCode + "(" + countryCode + ")");
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = super.dispatchTouchEvent(ev);
		int[] l = new int[2];
		phoneInput.getLocationOnScreen(l);
		// Maps screen coordinates into the field's parent coordinates so they compare with
		// getLeft/getTop; e.g. field at screen x 100 with getLeft 20 and a touch at raw x 150
		// gives x 70.
		float x = ev.getRawX() + phoneInput.getLeft() - l[0];
		float y = ev.getRawY() + phoneInput.getTop() - l[1];
		
		// super runs first so the touch still reaches views; only a finger lift outside the
		// field's bounds hides the keyboard.
		if (ev.getAction() == MotionEvent.ACTION_UP && (y < phoneInput.getTop()
				|| y > phoneInput.getBottom()
				|| x < phoneInput.getLeft()
				|| x > phoneInput.getRight())) {
			SeldeNiaUtils.hideKeyboard(this);
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.v_country_code:
				Intent intent = new Intent(this, ChooseCountryCodeActivity.class);
				startActivityForResult(intent, requestCountryCode);
				break;
			case R.id.btn_add_friend:
				// With no network nothing is parsed or sent, and only a toast appears.
				if (SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
					phoneNumber = phoneInput.getText().toString().trim();

					// Remove all unwanted characters: space, -, ( ) and so on
					String modifiedNumber = "";
					// Keeps digits only, e.g. "+84 (0)90-123" becomes "84090123".
					for (int i=0; i<phoneNumber.length(); i++) {
						char alpha = phoneNumber.charAt(i);
						if (alpha>='0' && alpha<='9') {
							modifiedNumber += alpha;
						}
					}
					phoneNumber = modifiedNumber;
					
					// Check if the phone number is international format
					if (countryCode != null && countryCode.replace("+", "").equals("84")) {
						if (phoneNumber.startsWith("840")) {
							phoneNumber = phoneNumber.substring(3);
						}
						if (phoneNumber.startsWith("84")) {
							phoneNumber = phoneNumber.substring(2);
						}
					}
					// Validated before trunk zeros are removed, so the check sees the number with
					// any leading zeros.
					if (!Utils.isPhoneNumberLike(phoneNumber)) {
						SeldeNiaUtils.showCenteredToast(this, getString(R.string.phone_invalid));
						break;
					}
					
					// Remove mobile prefix if any
					if (phoneNumber.startsWith("00")) phoneNumber = phoneNumber.substring(2);
					if (phoneNumber.startsWith("0")) phoneNumber = phoneNumber.substring(1);
					
					// Merge phone number with mobile code
					if (countryCode == null) {
						startActivityForResult(new Intent(this, ChooseCountryCodeActivity.class), requestCountryCode);
						break;
					}
					// replaceAll takes a regex, and a bare "+" is an invalid pattern, so it is
					// quoted. The stripped code is stored back into the field.
					countryCode = countryCode.replaceAll(Pattern.quote("+"), "");
					// E.g. code "+84" and input "0901234567" end as "84901234567".
					phoneNumber = countryCode + phoneNumber;
					if (phoneNumber.startsWith("+")) {
						phoneNumber = phoneNumber.substring(1);
					}
					searchFriend(phoneNumber);
				} else {
					Toast.makeText(getBaseContext(),
							R.string.no_connection, Toast.LENGTH_LONG).show();
				}
			break;
		default:
			break;
		}
	}
	
	private void startCountryDetection() {
		// One slot for the detected country
		Object[] params = new Object[1];
		// runWork writes slot 0 of the array it receives and onResult reads slot 0, so the array
		// needs at least that one slot.
		new CallbackTask(this, this).execute(params);
	}
	
	private Country detectCountry() {
		TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Uses the network country first and falls back to the device locale when that is null or
		// empty; the lookup may return null, which onResult ignores.
		String detectedCountryCode = teleMgr.getNetworkCountryIso();
		if (detectedCountryCode == null || detectedCountryCode.length() == 0) {
			detectedCountryCode = Locale.getDefault().getCountry();
		}
		return Utils.findCountryByCode(detectedCountryCode, this);
	}
	
	private void applyCountry(Country country) {
		countryCode = country.getDialCode();
		countryCodeView.setText(country.getCode() + "(" + country.getDialCode() + ")");
	}
	
	
	private void searchFriend(String phoneNumber) {
		// The progress indicator is hidden by whichever receiver gets the answer.
		showProgressById(R.string.loading);
		Packet sendPk = new Packet(PacketType.USER_INFO);
		sendPk.putValue("username", phoneNumber);
		// The value 7 is sent as-is under "purpose".
		sendPk.putValue("purpose", Integer.valueOf(7));
		PacketSender.getInstance().enqueue(sendPk);
	}

	private void registerReceivers() {
		if (!receiversRegistered) {
			IntentFilter intentFilter = new IntentFilter(
					NotifyAction.SEARCH_FRIEND_DONE.getActionName());
			searchDoneReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					hideProgress();
					// A missing userId extra reads as 0.
					int fromId = intent.getIntExtra("userId", 0);
					// If the found id is the one in AppState.myUserId, the own info screen
					// opens instead of the friend screen. Either way the receivers are dropped
					// after a result.
					if (fromId != AppState.myUserId) {
						Intent addFriendIntent = new Intent(context, FriendInfoActivity.class);
						addFriendIntent.putExtra("userId", fromId);
						startActivity(addFriendIntent);
						unregisterReceivers();
					} else {
						Intent intent1 = new Intent(AddFriendByPhoneActivity.this, InfoActivity.class);
						startActivity(intent1);
						unregisterReceivers();
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					searchDoneReceiver, intentFilter);
			
			intentFilter = new IntentFilter(
					NotifyAction.SEARCH_FRIEND_FAIL.getActionName());
			searchFailReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					hideProgress();
					// A missing code defaults to 1, the generic failure; codes other than 1 and 2
					// leave the message empty.
					int resultCode = intent.getIntExtra("result_code", 1);
					String resultMsg = "";
					if (resultCode == 1) {
						// Search failed
						resultMsg = String.format(getString(R.string.search_friend_fail), phoneNumber);
					} else if (resultCode == 2) {
						resultMsg = getString(R.string.search_friend_invalid);
					}
					SeldeNiaUtils.showCenteredToast(AddFriendByPhoneActivity.this, resultMsg);
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(
					searchFailReceiver, intentFilter);
			receiversRegistered = true;
		}
	}
	
	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(searchDoneReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(searchFailReceiver);
		// Resetting the flag lets the next onResume register a fresh pair.
		receiversRegistered = false;
	}
	
	@Override
	public void onTaskStart() {
	}

	@Override
	public void runWork(Object... result) {
		// Stores the detected country, or null, in slot 0 for onResult.
		result[0] = detectCountry();
	}

	@Override
	public void onResult(Object[] result) {
		Country detectedCountry = (Country) result[0];
		// With no detected country the label stays blank and countryCode stays null until the
		// picker is used.
		if (detectedCountry != null) applyCountry(detectedCountry);
	}
}
