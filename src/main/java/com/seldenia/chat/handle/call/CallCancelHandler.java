/*
 * Relays a cancel packet as a balance-free callout broadcast carrying its "callId". If that field
 * is missing or not numeric, the exception is printed and nothing is broadcast.
 */
package com.seldenia.chat.handle.call;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;

import org.json.JSONException;

public final class CallCancelHandler extends PacketHandler
{
	public static final Object lock = new Object();
	
	@Override
	public final void handle(Packet paramPacket)
	{
		paramPacket.parseJson();
		try
		{
			BroadcastSender.broadcastCalloutBalanceFree(paramPacket.getInteger("callId"));
			return;
		}
		catch (JSONException localJSONException)
		{
			localJSONException.printStackTrace();
		}
	}
}
