/*
 * Handles the reply to a location-delete request. When the result is 1, it turns off the stored
 * nearby flag in the app's private preferences. Every readable result is then broadcast, whether
 * it is 1 or not.
 */
package com.zalbetia.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;

import org.json.JSONException;

public class DeleteLocationHandler extends PacketHandler {
	@Override
	public void handle(Packet req) {
		req.parseBody();
		try {
			int r= req.getInteger("r");
			// Only a result of 1 touches the preference; any other value leaves the flag as it
			// was.
			if(r == 1) {
				SharedPreferences prefs = AppState.appContext.getSharedPreferences("com.bchat.preference", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("vn.obberex.is_allow_nearby", false);
				// commit() writes the change synchronously, so the flag is saved before the
				// broadcast goes out.
				edit.commit();
			}
			BroadcastSender.sendClearLocation(r);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
}
