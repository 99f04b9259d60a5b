/*
 * Broadcast receiver that, on any intent, passes a fixed text to SeldeNiaUtils.getInitials and
 * stores false under the notification-cancel preference key.
 */
package com.seldenia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.PrefsHelper;

public class CancelNotificationReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		SeldeNiaUtils.getInitials("delete notification nhe");
		PrefsHelper.putBoolean("com.seldenia.is_notification_cancel",false);
	}

}
