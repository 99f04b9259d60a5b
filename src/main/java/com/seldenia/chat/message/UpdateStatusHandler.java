/*
 * Forwards the result code and broadcast id from a packet to the broadcast-deleted notification
 * without storing anything.
 */
package com.seldenia.chat.message;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;

import org.json.JSONException;

public final class UpdateStatusHandler extends PacketHandler {
	@Override
	public final void handle(Packet packet) {
		packet.parseJson();
		try {
			// A missing "r" is reported as 1. If reading "id" throws JSONException, no
			// notification is sent.
			int r = packet.optInteger("r", 1);
			int id = packet.getInteger("id");
			BroadcastSender.broadcastBroadcastDeleted(r, id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
