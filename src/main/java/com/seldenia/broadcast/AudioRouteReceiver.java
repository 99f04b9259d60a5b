/*
 * Turns the system headset-plug broadcast into the app's own HEADSET broadcast through
 * BroadcastSender; any other action that reaches onReceive is ignored.
 */
package com.seldenia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the call screens for the system's headset-plug broadcast; passes the plug state
 * on as the local HEADSET broadcast ("plugged") that their headset receivers read.
 */
public class AudioRouteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The system puts "state" 1 when a headset is plugged in and 0 when it is removed.
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			// A missing "state" extra counts as 0, so it is reported as unplugged, and so is any
			// value other than 1.
			BroadcastSender.broadcastHeadsetPlugged(intent.getIntExtra("state", 0) == 1);
		}
	}
}
