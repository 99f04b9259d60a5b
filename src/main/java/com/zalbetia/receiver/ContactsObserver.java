/*
 * Re-runs Utils.syncPhonebookContacts with the stored context whenever a watched content change is
 * reported. On Android 6.0 and later it runs only if both contact permissions are granted.
 */
package com.zalbetia.receiver;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.zalbetia.util.AppState;
import com.zalbetia.util.Utils;

public class ContactsObserver extends ContentObserver {
	private Context mContext;

	/**
	 * With a null Handler, onChange runs directly on the notifying thread instead of being posted
	 * to a looper.
	 */
	public ContactsObserver(Context context) {
		super(null);
		mContext = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// Before API 23, contact permissions are granted at install time, so the sync runs
		// unchecked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(AppState.appContext,
					Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(AppState.appContext,
							Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				Utils.syncPhonebookContacts(mContext);
			}
		} else {
			Utils.syncPhonebookContacts(mContext);
		}

	}
}
