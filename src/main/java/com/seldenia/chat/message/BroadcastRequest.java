/*
 * Tags an incoming broadcast packet with type 3, copies its broadcastId into chatId, and passes it
 * to MessageSyncHandler.processMessages with 1 as the second argument.
 */
package com.seldenia.chat.message;

import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.MessageSyncHandler;
import com.seldenia.chat.sync.PacketHandler;

/**
 * Handle incoming broadcast messages.
 *
 */
public final class BroadcastRequest extends PacketHandler {
	@Override
	public void handle(Packet packet) {
		packet.parseJson();
		packet.putValue("type", Integer.valueOf(3));

		// A missing broadcastId is only printed; the packet is still processed, just without
		// chatId.
		try {
			int broadcastId = packet.getInteger("broadcastId");
			packet.putValue("chatId", Integer.valueOf(broadcastId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		MessageSyncHandler.processMessages(packet, 1);
	}
}
