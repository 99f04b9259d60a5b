/*
 * Reads the integer "r" from an incoming packet body and broadcasts it as a user-info update,
 * while a missing field only prints a stack trace.
 */
package com.zalbetia.f.c.friends;

import org.json.JSONException;

import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

public class ActionResultHandler extends PacketHandler {
	
	
	@Override
	public void handle(Packet msg) {
		msg.parseBody();
		
		try {
			int r = msg.getInteger("r");
			
			BroadcastSender.sendUpdateUserInfo(r);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
