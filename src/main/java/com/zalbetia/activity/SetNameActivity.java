/*
 * Collects the user's name and gender, optionally filled in from a Facebook login, sends them to
 * the server and routes the user to the next setup screen. Next is enabled only while the name is
 * non-blank and a gender is checked; onClick then validates the name and enqueues an
 * UPDATE_USER_INFO packet. The receiver registered in onCreate handles the server's reply. On
 * success it updates the cached contact, runs a CallbackTask whose runWork saves the data to the
 * database, and opens HomeActivity after a Facebook login or SetBirthdayActivity otherwise. The
 * Facebook path also fills facebookId, birthday and email, and sends the avatar through a second
 * CallbackTask action.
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.Contact;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.AppState;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.NotifyAction;
import com.zalbetia.util.ServerConfig;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.seldenia.util.SeldeNiaUtils;
import com.zalbetia.util2.HttpUtil;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.imchat.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SetNameActivity extends BaseActivity implements TaskCallback {
	private EditText nameEdit;
	private View nextButton;
	private String fullName;
	private RadioGroup genderGroup;
	private BroadcastReceiver receiver;
	/**
	 * 2 for male, 1 for female, the same mapping in onClick and the Facebook callback.
	 */
	private int sex;
	/**
	 * Action tags go first in the CallbackTask params so runWork can tell the two jobs apart.
	 */
	private static String updateInfoAction = "update_info";
	/**
	 * Milliseconds from the Facebook profile; 0 means unknown, which keeps it out of the packet.
	 */
	private long birthday;
	private String email;
	private RadioButton maleButton;
	private RadioButton femaleButton;
	private static String getAvatarAction = "get_avatar";

	private UiLifecycleHelper fbHelper;
	/**
	 * Set only by the Facebook callback; a non-empty value sends the user to HomeActivity instead
	 * of the birthday step.
	 */
	private String facebookId;
	private Session.StatusCallback sessionCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_name);
		Utils.forceHideKeyboard(this);

		SharedPreferences prefs = getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Marks that the name step has been reached; written on every creation, before any input.
		editor.putBoolean("com.bchat.is_update_name", true);
		editor.commit();

		nameEdit = (EditText) findViewById(R.id.et_name);
		nameEdit.requestFocus();

		genderGroup = (RadioGroup) findViewById(R.id.rg_gender);

		nextButton = findViewById(R.id.btn_next);
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(this);

		nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Next needs both a non-blank name and a checked gender; a name made only of
				// spaces keeps it disabled.
				if (s.toString().trim().length() == 0)
					nextButton.setEnabled(false);
				else if (genderGroup.getCheckedRadioButtonId() < 0)
					nextButton.setEnabled(false);
				else
					nextButton.setEnabled(true);

			}
		});

		genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// This fires when a gender is checked, so only the name needs testing.
				if (nameEdit.getText().toString().trim().length() == 0)
					nextButton.setEnabled(false);
				else
					nextButton.setEnabled(true);
			}
		});

		maleButton = (RadioButton) genderGroup.findViewById(R.id.rdb_male);
		femaleButton = (RadioButton) genderGroup.findViewById(R.id.rdb_female);

		// Facebook
		findViewById(R.id.v_fb).setOnClickListener(this);
		sessionCallback = new Session.StatusCallback() {
			// callback when session changes state
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Only an opened session triggers the profile request; other state changes are
				// ignored.
				if (state.isOpened()) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								fullName = user.getName();
								nameEdit.setText(fullName);
								try {
									// A missing gender entry throws here and is caught, leaving
									// the radio buttons as they were; any value other than male
									// selects female.
									String data = user.asMap().get("gender").toString();
									if (data != null) {
										if (data.equalsIgnoreCase("male")) {
											sex = 2;
											maleButton.setChecked(true);
											femaleButton.setChecked(false);
										} else {
											sex = 1;
											maleButton.setChecked(false);
											femaleButton.setChecked(true);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {
									// facebookId is set before uploadAvatar, which builds its URLs
									// from it. The avatar is sent before the birthday is parsed,
									// so a bad birthday string does not stop the upload.
									facebookId = user.getId();
									uploadAvatar(AppState.myUserId);

									String fbBirthday = user.getBirthday();
									SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

									// A missing or malformed birthday throws here and leaves
									// birthday unchanged, 0 unless set earlier.
									Date date = sdf.parse(fbBirthday);
									birthday = date.getTime();
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {
									if (user.asMap().get("email") != null) {
										email = user.asMap().get("email").toString();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								// Ends the loading indicator shown when the Facebook view was
								// tapped.
								hideProgress();
							}
						}
					}).executeAsync();
				}
			}
		};

		// UiLifecycleHelper reports session state changes to sessionCallback, so it is built after
		// the callback and fed onActivityResult and onSaveInstanceState below.
		fbHelper = new UiLifecycleHelper(this, sessionCallback);
		fbHelper.onCreate(savedInstanceState);
		registerUpdateReceiver();
	}

	/**
	 * Back is ignored, so setup cannot be left from this screen.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterUpdateReceiver();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the Facebook login result to the helper so the session can open and
		// sessionCallback can run.
		fbHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		fbHelper.onSaveInstanceState(outState);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = super.dispatchTouchEvent(ev);
		// Hide the keyboard when a touch ends outside the name field
		int location[] = new int[2];
		nameEdit.getLocationOnScreen(location);
		// Maps the raw screen Y into the field's parent coordinates. With the field at screen Y
		// 400 and top 100, a touch at 450 gives 150; inside a field whose bottom is 180, the
		// keyboard stays.
		float y = ev.getRawY() + nameEdit.getTop() - location[1];
		if (ev.getAction() == MotionEvent.ACTION_UP && (y < nameEdit.getTop() || y > nameEdit.getBottom())) {
			Utils.forceHideKeyboard(this);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_next:
			if (! SeldeNiaUtils.isNetworkAvailable(getBaseContext())) {
				Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
			} else {
				// The trimmed name must be 2 to 32 characters: "Al" passes and "A" is refused.
				// Each refusal leaves the switch without sending anything.
				fullName = nameEdit.getText().toString().trim();
				if (fullName.length() < 2) {
					SeldeNiaUtils.showCenteredToast(this, getString(R.string.name_too_short));
					break;
				}

				if (fullName.length() > 32) {
					SeldeNiaUtils.showCenteredToast(this, getString(R.string.name_too_long));
					break;
				}

				if (genderGroup.getCheckedRadioButtonId() < 0) {
					SeldeNiaUtils.showCenteredToast(this, getString(R.string.sex_empty));
					break;
				}

				// The broadcast receiver hides this progress indicator when the server replies.
				showProgressById(R.string.updating);

				if (genderGroup.getCheckedRadioButtonId() == R.id.rdb_male) {
					sex = 2;
				} else {
					sex = 1;
				}

				sendUpdateUserInfo(fullName, sex, email, birthday);
			}
			break;

		case R.id.v_fb:
			showProgressById(R.string.loading);
			loginWithFacebook();
			break;

		default:
			break;
		}
	}

	private void sendUpdateUserInfo(String name, int sex, String email, long birthDay) {
		Packet p = new Packet(PacketType.UPDATE_USER_INFO);
		p.putValue("fullname", name);
		p.putValue("sex", Integer.valueOf(sex));
		// Birthday and email are optional and are sent only when known.
		if (birthDay > 0) {
			p.putValue("birthday", Long.valueOf(birthDay));
		}
		if (email != null) {
			p.putValue("email", email);
		}
		PacketSender.getInstance().enqueue(p);
	}

	private void registerUpdateReceiver() {
		IntentFilter intentFilter = new IntentFilter(NotifyAction.UPDATE_USER_INFO.getActionName());
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int resultCode = intent.getIntExtra("result_code", 0);
				hideProgress();

				// 1 is the only success code; a missing extra reads as 0.
				if (resultCode == 1) {
					SharedPreferences prefs = getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					// Records a completed login in the same preferences file written in onCreate.
					editor.putBoolean("com.bchat.login", true);
					editor.commit();

					Contact contact = ContactCache.getInstance().getContactOrFetch(AppState.myUserId, false);
					if (contact != null) {
						contact.setName(fullName);
						contact.setGender(sex);
						if (birthday > 0) {
							contact.setBirthday(birthday / 1000);
						}
						if (email != null) {
							contact.setStatusText(email);
						}

						contact.setBirthday(birthday / 1000);
					}

					startUpdateTask(fullName, sex, email, birthday);

					// After a Facebook login the birthday step is skipped and the user goes
					// straight home.
					if (facebookId != null && facebookId.length() > 0) {
						startActivity(new Intent(SetNameActivity.this, HomeActivity.class));
						finish();
					} else {
						startActivity(new Intent(SetNameActivity.this, SetBirthdayActivity.class));
						finish();
					}
					// The receiver is removed only on success; after a failure it stays
					// registered, so a retried Next still gets its reply.
					unregisterUpdateReceiver();
				} else {
					SeldeNiaUtils.showCenteredToast(SetNameActivity.this, getString(R.string.update_userinfo_fail));
				}
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onTaskStart() {
	}

	@Override
	public void runWork(Object... params) {
		// params[0] is the action tag. updateInfoAction carries name, sex, email and birthday in
		// that order; getAvatarAction carries the user id.
		String action = (String) params[0];
		if (action.equals(updateInfoAction)) {
			saveUserInfo((String) params[1], (Integer) params[2], (String) params[3], (Long) params[4]);
		} else if (action.equals(getAvatarAction)) {
			sendAvatarToServer((Integer) params[1]);
		}
	}

	@Override
	public void onResult(Object[] params) {
	}

	private void startUpdateTask(String fullName, int sex, String email, long birthday) {
		Object[] params = { updateInfoAction, fullName, sex, email, birthday };
		new CallbackTask(this, this).execute(params);
	}

	/**
	 * Updates the database contact. The birthday parameter only gates the write, and the stored
	 * value is the birthday field in seconds; email goes into the status text.
	 */
	private void saveUserInfo(String fullName, int sex, String email, long birthday) {
		Contact contact = AppState.dbHelper.getContact(AppState.myUserId);
		if (contact != null) {
			contact.setName(fullName);
			contact.setGender(sex);
			if (birthday > 0) {
				contact.setBirthday(this.birthday / 1000);
			}
			if (email != null) {
				contact.setStatusText(email);
			}

			AppState.dbHelper.updateContact(contact);
		}
	}

	/**
	 * The same URL is stored as both the full and the small avatar.
	 */
	private void setContactAvatar(String imageName) {
		Contact contact = AppState.dbHelper.getContact(AppState.myUserId);
		if (contact != null) {
			contact.setAvatarPath(imageName);
			contact.setAvatarSmall(imageName);
			AppState.dbHelper.updateContact(contact);
		}
	}

	private void unregisterUpdateReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	/**
	 * A fresh session is opened for read with the profile, friends, email and birthday permissions
	 * the callback reads. A session that is already opened or closed goes through
	 * openActiveSession with the login UI allowed.
	 */
	private void loginWithFacebook() {
		Session session = Session.getActiveSession();

		if (session == null) {
			session = new Session(this);
		}

		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("user_friends", "public_profile", "email", "user_birthday"))
					.setCallback(sessionCallback));
		} else {
			Session.openActiveSession(this, true, Arrays.asList("user_friends", "public_profile", "email", "user_birthday"), sessionCallback);
		}
	}

	/**
	 * Sets the local avatar first, then queues the server call; runWork routes getAvatarAction to
	 * sendAvatarToServer.
	 */
	private void uploadAvatar(int userId) {
		setFacebookAvatar();
		Object[] params = { getAvatarAction, userId };
		new CallbackTask(this, this).execute(params);
	}

	private void setFacebookAvatar() {
		try {
			// Large profile picture of facebookId from the Graph API, passed through
			// ApiUrls.serverUrl.
			String url = com.seldenia.util.ApiUrls.serverUrl("http://graph.facebook.com/") + facebookId + "/picture?type=large";
			setContactAvatar(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a GET carrying userId, ServerConfig.serverToken and facebookId in the path; the
	 * response is not used.
	 */
	private void sendAvatarToServer(int userId) {
		String url = com.seldenia.util.ApiUrls.serverUrl("http://api.chat.example/api/public_html/registerviafacebook/saveavatar/user/") + userId + "/pass/" + ServerConfig.serverToken + "/fbid/"
				+ facebookId;
		String res = HttpUtil.httpGet(url);
		if (res != null) {
		}
	}
}
