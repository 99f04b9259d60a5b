package com.seldenia.message.handler;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;

import org.json.JSONException;

public final class ClearUnreadHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parseJson();
		try {
			int from = packet.getInteger("from");
			BroadcastSender.broadcastPresence(from, 1, 0L);
			BroadcastSender.broadcastTyping(from);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
