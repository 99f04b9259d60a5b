/*
 * Offers several ways to find or invite friends: phone search, a Facebook friend list or connect
 * screen, SMS via a contact picker, an email chooser, a Facebook message dialog and a Facebook
 * app-request dialog. onResume reads a stored Facebook name from shared preferences, and that name
 * sets both the label text and which screen the find-by-Facebook row opens. A UiLifecycleHelper is
 * given the activity result and saved-state calls so the Facebook SDK can finish sessions and
 * dialogs. Its session callback opens the request dialog once the session reports an opened state.
 */
package com.zalbetia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetia.activity.more.ChooseMultiContactDeviceActivity;
import com.zalbetia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.imchat.R;

public class AddFriendActivity extends BaseActivity {

	private ActionBar actionBar;
	private TextView fbText;
	/**
	 * Set on every resume from preferences; an empty string means no name is stored, and onClick
	 * uses that to choose between the friend list and the connect screen.
	 */
	private String fbName;

	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback sessionCallback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);

		setupActionBar();
		setupClickListeners();
		initViews();

		// Runs on session state changes; each time it reports an opened state the request dialog
		// is shown again, so one session can show it more than once.
		sessionCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				if (state.isOpened()) {
					shareOnFacebook();
				}
			}
		};
		
		// Built after the callback it wraps; onCreate gets the saved bundle so the helper can
		// restore session state kept by onSaveInstanceState below.
		uiHelper = new UiLifecycleHelper(this, sessionCallback);
	    uiHelper.onCreate(savedInstanceState);
	}

	private void setupActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setCustomView(R.layout.actionbar_left);

		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.add_friend);

		// Add back button
		View backButton = findViewById(R.id.btn_home);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void setupClickListeners() {
		findViewById(R.id.v_find_friend_phone).setOnClickListener(this);
		findViewById(R.id.v_find_friend_fb).setOnClickListener(this);
		findViewById(R.id.v_invite_sms).setOnClickListener(this);
		findViewById(R.id.v_invite_email).setOnClickListener(this);
		findViewById(R.id.v_invite_facebook).setOnClickListener(this);

		fbText = (TextView) findViewById(R.id.tv_fb_text);
	}

	private void initViews() {
		
	}

	@Override
	public void onResume() {
		super.onResume();

		// Read on every resume rather than once in onCreate, so a name stored while another screen
		// was in front shows on return.
		SharedPreferences accountPrefs = getSharedPreferences(
				"com.bchat.preference", Context.MODE_PRIVATE);
		fbName = accountPrefs.getString("com.bchat.fb_name", "");
		// The empty default from getString stands for no stored name, so the prompt text is shown
		// instead.
		if (fbName.length() > 0) {
			fbText.setText(fbName);
		} else {
			fbText.setText(R.string.use_fb_to_find);
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing results on lets the helper finish a login or the dialog call tracked in
        // inviteByFacebook.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.v_find_friend_phone:
			intent = new Intent(this, AddFriendByPhoneActivity.class);
			startActivity(intent);
			break;
		case R.id.v_find_friend_fb:
			// Relies on fbName having been loaded by onResume.
			if(fbName.length() > 0){
				intent = new Intent(this, FriendFacebookActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(this, ConnectFbActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.v_invite_sms:
			inviteBySms();
			break;
		case R.id.v_invite_email:
			inviteByEmail();
			break;
		case R.id.v_invite_facebook:
			inviteByFacebook();
			break;
		default:
			break;
		}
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

	/**
	 * The message is formatted with the user's own contact name. The completion toast shows only
	 * when the returned bundle holds a "request" id; a cancelled or failed dialog gives null
	 * values or no id and shows nothing.
	 */
	@SuppressWarnings("deprecation")
	private void shareOnFacebook(){
		// The invite text uses the name of the contact stored under AppState.myUserId.
		final String userName = AppState.dbHelper.getContact(AppState.myUserId).getName();
		Bundle params = new Bundle();
	    params.putString("message", getString(R.string.invite_friend_msg, userName));
	    
	    WebDialog requestsDialog = (
	            new WebDialog.RequestsDialogBuilder(AddFriendActivity.this,
	                Session.getActiveSession(), params))
	                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                    @Override
	                    public void onComplete(Bundle values, FacebookException error) {
	                        if (values != null) {
	                            final String requestId = values.getString("request");
	                            if (requestId != null) {
	                                SeldeNiaUtils.showCenteredToast(AddFriendActivity.this, getString(R.string.invite_success));
	                            }
	                        }
	                    }
	                })
	                .build();
	    requestsDialog.show();
	}
	
	private void inviteBySms() {
		// SMS invites go through the multi-contact picker screen rather than straight to a
		// messaging app.
		Intent intent = new Intent(getBaseContext(), ChooseMultiContactDeviceActivity.class);
		startActivity(intent); 
	}

	private void inviteByEmail() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.setType("vnd.android.cursor.item/email");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.subject_share));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.text_share,"https://play.google.com/store/apps/details?id=com.imchat"));
		// The chooser asks the user to pick the sending app each time instead of using a default.
		startActivity(Intent.createChooser(emailIntent, getString(R.string.using_email)));
	}
	
	private void inviteByFacebook() {
		FacebookDialog.MessageDialogBuilder builder = new FacebookDialog.MessageDialogBuilder(this)
	             .setLink("https://play.google.com/store/apps/details?id=com.imchat")
	             .setName("IMService")
	             .setPicture("https://farm9.staticflickr.com/8651/16619122277_741841d026_m.jpg")
	             .setDescription(getString(R.string.text_share_facebook));

		// canPresent is false when the SDK cannot show the message dialog on this device; then
		// only a short toast appears and nothing is sent.
		if (builder.canPresent()) {
			final FacebookDialog dialog = builder.build();
		    FacebookDialog.PendingCall call = dialog.present();
		    // Tracking the pending call lets the helper match the result that later arrives
		    // through onActivityResult.
		    uiHelper.trackPendingDialogCall(call);
		} else {
		    Toast.makeText(AddFriendActivity.this.getApplicationContext(), "Facebook Messenger app is not installed in your device, so disabling the button", Toast.LENGTH_SHORT).show();
		}
	}
}
