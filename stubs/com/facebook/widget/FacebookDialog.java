// Stand-in for the Facebook SDK 3.x (com.facebook.widget.FacebookDialog), which is not served. The
// message dialog goes through the Messenger app: canPresent tells whether that app is installed,
// and present hands the link to it.
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

public class FacebookDialog {
	private static final String MESSENGER_PACKAGE = "com.facebook.orca";
	private static final int REQUEST_CODE = 0xface;

	public static class PendingCall {
		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public static class MessageDialogBuilder {
		private final Activity activity;
		private String link;
		private String name;
		private String picture;
		private String description;

		public MessageDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public MessageDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public MessageDialogBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public MessageDialogBuilder setPicture(String picture) {
			this.picture = picture;
			return this;
		}

		public MessageDialogBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		/**
		 * Checks only that Messenger is installed; the SDK also checks that the installed version
		 * supports this dialog.
		 */
		public boolean canPresent() {
			try {
				activity.getPackageManager().getPackageInfo(MESSENGER_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		public FacebookDialog build() {
			// This is a plain ACTION_SEND text intent, not the SDK's native-protocol intent with a
			// call id.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(MESSENGER_PACKAGE);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, link);
			intent.putExtra(Intent.EXTRA_SUBJECT, name);
			intent.putExtra("com.facebook.platform.extra.DESCRIPTION", description);
			intent.putExtra("com.facebook.platform.extra.IMAGE", picture);
			return new FacebookDialog(activity, intent);
		}
	}

	private final Activity activity;
	private final Intent intent;

	private FacebookDialog(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public PendingCall present() {
		PendingCall call = new PendingCall(REQUEST_CODE);
		activity.startActivityForResult(intent, call.getRequestCode());
		return call;
	}
}
