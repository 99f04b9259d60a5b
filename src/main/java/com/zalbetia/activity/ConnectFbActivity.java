/*
 * Links the user's Facebook account through the Facebook SDK session API, uploads their profile to
 * the server and moves on to ShowFbInfoActivity. The connect button calls login, which opens a
 * read session with three permissions. UiLifecycleHelper is fed from onCreate, onActivityResult
 * and onSaveInstanceState, and it calls statusCallback when the session opens. requestMeInfo then
 * fetches the user asynchronously, saves the name, broadcasts LOGINED_FB and hands off to
 * uploadFbInfo, which queues the packet and replaces this screen.
 */
package com.zalbetia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.NotifyAction;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.imchat.R;

import java.util.Arrays;

public class ConnectFbActivity extends BaseActivity {

	private UiLifecycleHelper uiLifecycleHelper;
	private Session.StatusCallback statusCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_fb);
		// action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.add_friend_by_fb);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
		// The activity is its own click listener, and onClick below sends the connect button to
		// login.
		findViewById(R.id.btn_connect).setOnClickListener(this);
		statusCallback = new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// The callback runs on every state change. Only the opened state does anything;
				// closed or failed states are ignored and no progress is shown for them.
				if (state.isOpened()) { // if session is opened
					// request me info
					showProgressById(R.string.loading);
					requestMeInfo(session);
				}
			}
		};
		uiLifecycleHelper = new UiLifecycleHelper(this, statusCallback);
		// The helper needs the activity's lifecycle calls to track the session, which is why
		// onActivityResult and onSaveInstanceState also pass their arguments to it.
		uiLifecycleHelper.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The login flow returns its result here, and passing it on is what lets the session reach
		// the opened state.
		uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiLifecycleHelper.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_connect:
			// connect fb account
			login();
			break;

		default:
			break;
		}
	}

	private void login() {
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(this);
		}
		// A session that is neither opened nor closed, such as a newly created one, is opened in
		// place with the callback. Otherwise openActiveSession runs with allowLoginUI true and the
		// same permissions.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("user_friends", "public_profile", "email")).setCallback(statusCallback));
		} else {
			Session.openActiveSession(this, true, Arrays.asList("user_friends", "public_profile", "email"), statusCallback);
		}
	}

	private void requestMeInfo(final Session session) {
		// make request to the /me API
		Request.newMeRequest(session, new Request.GraphUserCallback() {

			// callback after Graph API response with user object
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// If the request returns no user, user.getName throws and the catch only prints
				// the trace. Progress has already been hidden and the screen stays as it is.
				try {
					hideProgress();
					// save user's fb name
					SharedPreferences prefs = getSharedPreferences("com.bchat.preference", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("com.bchat.fb_name", user.getName());
					editor.commit();
					// notify logined fb
					LocalBroadcastManager.getInstance(ConnectFbActivity.this).sendBroadcast(new Intent(NotifyAction.LOGINED_FB.getActionName()));
					uploadFbInfo(user);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}).executeAsync();
	}

	private void uploadFbInfo(final GraphUser fbUser) {
		Packet pack = new Packet(PacketType.UPDATE_MY_FACEBOOK_INFO);
		pack.putValue("id", fbUser.getId());
		pack.putValue("birthday", fbUser.getBirthday());
		pack.putValue("name", fbUser.getName());
		pack.putValue("link", fbUser.getLink());
		// Gender, update time and email are read from the raw map and added only when present, as
		// their toString text.
		if (fbUser.asMap().get("gender") != null) {
			pack.putValue("gender", fbUser.asMap().get("gender").toString());
		}
		if (fbUser.asMap().get("updated_time") != null) {
			pack.putValue("updated_time", fbUser.asMap().get("updated_time").toString());
		}
		if (fbUser.asMap().get("email") != null) {
			pack.putValue("email", fbUser.asMap().get("email").toString());
		}
		// send packet
		PacketSender.getInstance().enqueue(pack);
		// The screen moves on as soon as the packet is queued, without waiting for any server
		// reply. The finish call removes this screen from the back stack.
		Intent intent = new Intent(ConnectFbActivity.this, ShowFbInfoActivity.class);
		// The avatar address is built from the user's id with a large picture type appended.
		intent.putExtra("avatar", com.seldenia.util.ApiUrls.serverUrl("http://graph.facebook.com/") + fbUser.getId() + "/picture?type=large");
		intent.putExtra("name", fbUser.getName());
		startActivity(intent);
		finish();
	}

}
