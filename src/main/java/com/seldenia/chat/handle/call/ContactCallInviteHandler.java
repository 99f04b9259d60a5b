/*
 * Handles a call invite from a contact. It refuses with a status-600 CALL_STATUS_CHANGE when
 * CallUtil.enabled or AppState.isConnected is set, and otherwise broadcasts an incoming call or
 * parks the packet until the caller's info arrives. Unlike CallInviteHandler, it stores only the
 * codec in CallUtil and passes the relay port unchanged. It also broadcasts only when the cached
 * caller has a non-empty name.
 */
package com.seldenia.chat.handle.call;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.AppState;
import com.seldenia.util.PendingPacketQueues;

import org.json.JSONException;

import vn.obberex.voip.CallUtil;

public final class ContactCallInviteHandler extends PacketHandler
{
	public static final Object lock = new Object();

	@Override
	public final void handle(final Packet paramPacket)
	{
		paramPacket.parseJson();
		try {
			int from = paramPacket.getInteger("from");
			final int callId = paramPacket.getInteger("callId");
			// The required fields are read before the busy check, so a packet lacking any of them
			// gets no busy reply.
			CallUtil.status = paramPacket.getString("codec");
			String relayServer = paramPacket.getString("relayServer");
			int relayServerPort = paramPacket.getInteger("relayServerPort");
			String callSign = paramPacket.optString("callSign", "");
			
			if (CallUtil.enabled || AppState.isConnected)
			{
				Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
				packet.putValue("to", Integer.valueOf(from));
				packet.putValue("callId", Integer.valueOf(callId));
				packet.putValue("status", Integer.valueOf(600));
				PacketSenderThread.getInstance().enqueue(packet);
			}
			else
			{
				String callerName = null;
				ContactCache2 contactCache = ContactCache2.SingletonHolder.getInstance();
				AzContact contact = contactCache.getContactById(from);
				if (contact != null) {
					callerName = contact.getName();
				}
				
				// A cached contact with a null or empty name counts as unknown, so its invite
				// waits for user info just as an uncached caller's does.
				if ((callerName != null) && (callerName.length() > 0)) {
					BroadcastSender.startIncomingCall(from, callId, relayServer, relayServerPort, callSign);
				} else {
					PendingPacketQueues.waitForUserInfo(from, paramPacket);
				}
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
