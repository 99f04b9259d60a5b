// Stand-in for the Facebook SDK 3.x (com.facebook.UiLifecycleHelper), which is not served. As in the
// SDK, onCreate makes sure there is an active session (a new one when there is none); the status
// callback would be attached to the active session in onResume, which the app doesn't call. Login
// and dialog results (onActivityResult) carry nothing here, since no Facebook screen is ever shown;
// only the tracked dialog call is kept until its result comes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;
	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * savedInstanceState is ignored, whereas the SDK restores both the saved session and the
	 * pending dialog call from it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (pendingCall != null && pendingCall.getRequestCode() == requestCode) {
			pendingCall = null;
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		if (pendingCall != null) {
			outState.putInt("com.facebook.UiLifecycleHelper.pendingCallRequestCode", pendingCall.getRequestCode());
		}
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pendingCall = call;
	}
}
