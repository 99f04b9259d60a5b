/*
 * Reads "targetUser" from the packet and broadcasts an unblock for that user, ignoring ids of zero
 * or below; a missing field only prints a stack trace.
 */
package com.zalbetia.f.c.friends;

import org.json.JSONException;

import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

public class DeleteUserHandler extends PacketHandler {
	@Override
	public void handle(Packet msg) {
		msg.parseBody();
		
		try {
			int targetUser = msg.getInteger("targetUser");
			if (targetUser > 0) {
				BroadcastSender.sendUnblockUser(targetUser);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
