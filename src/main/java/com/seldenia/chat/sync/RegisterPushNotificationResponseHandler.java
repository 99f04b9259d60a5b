/*
 * Records a successful push-registration reply: when field r equals 1 it sets a boolean flag in
 * the app's private preferences file, and any other value leaves the stored flag unchanged.
 */
package com.seldenia.chat.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldenia.packet.Packet;
import com.seldenia.util.AppState;

public final class RegisterPushNotificationResponseHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parseJson();

		int registered = (Integer) packet.getValue("r");
		SharedPreferences prefs = AppState.appContext.getSharedPreferences("com.seldenia.preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (registered == 1) {
			editor.putBoolean("com.seldenia.gcm.appserver.registered", true);
			// commit writes synchronously, so the flag is stored before handle returns.
			editor.commit();
		}
	}
}
