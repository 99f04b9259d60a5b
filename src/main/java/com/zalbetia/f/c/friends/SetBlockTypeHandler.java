/*
 * Passes the "r", "targetUser" and "blockType" integers of a packet, in that order, to a
 * block-view broadcast; any missing field cancels it.
 */
package com.zalbetia.f.c.friends;

import org.json.JSONException;

import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

public class SetBlockTypeHandler extends PacketHandler {
	@Override
	public void handle(Packet msg) {
		msg.parseBody();
		try {
			BroadcastSender.sendViewBlockUser(msg.getInteger("r"),msg.getInteger("targetUser"), msg.getInteger("blockType"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
