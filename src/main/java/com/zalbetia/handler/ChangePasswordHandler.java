/*
 * Reads the result code "r" from a password-change reply and broadcasts it to the app. If "r" is
 * missing or is not an integer, the exception is printed and nothing is broadcast.
 */
package com.zalbetia.handler;

import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import org.json.JSONException;

public class ChangePasswordHandler extends PacketHandler {

	@Override
	public void handle(Packet req) {
		req.parseBody();
		try {
			int r= req.getInteger("r");
			
			BroadcastSender.sendChangePassword(r);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
