/*
 * Passes the packet's "code" and "callId" to listeners through broadcastCalloutSipReply. Both
 * fields are required, and a missing one means no broadcast.
 */
package com.seldenia.chat.handle.call;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;

import org.json.JSONException;

public final class CallHangupHandler extends PacketHandler
{
	public static final Object lock = new Object();
	@Override
	public final void handle(Packet paramPacket)
	{
		paramPacket.parseJson();
		try
		{
			int code = paramPacket.getInteger("code");
			int callId = paramPacket.getInteger("callId");
			BroadcastSender.broadcastCalloutSipReply(callId,code);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
