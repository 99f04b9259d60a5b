/*
 * Relays a decline packet as a callout-answered broadcast carrying its "callId". If that field is
 * missing or not numeric, the exception is printed and nothing is broadcast.
 */
package com.seldenia.chat.handle.call;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;

import org.json.JSONException;

public final class CallDeclineHandler extends PacketHandler {
	public static final Object lock = new Object();

	@Override
	public final void handle(Packet paramPacket) {
		paramPacket.parseJson();
		try {
			BroadcastSender.broadcastCalloutAnswered(paramPacket.getInteger("callId").intValue());
		} catch (JSONException localJSONException) {
			localJSONException.printStackTrace();
		}
	}
}
