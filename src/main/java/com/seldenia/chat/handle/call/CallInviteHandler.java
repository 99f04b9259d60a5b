/*
 * Handles an incoming call invite. The packet's codec, echo-tail and volume settings go into
 * CallUtil's static fields first. The invite is then refused with a status-600 CALL_STATUS_CHANGE
 * when CallUtil.enabled or AppState.isConnected is set. Otherwise a caller found in ContactCache2
 * gets an incoming-call broadcast, and an unknown caller's packet waits for that user's info.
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
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.PendingPacketQueues;

import org.json.JSONException;

import vn.obberex.voip.CallUtil;

public final class CallInviteHandler extends PacketHandler
{

	public static final Object lock = new Object();

	@Override
	public final void handle(final Packet paramPacket)
	{
		paramPacket.parseJson();
		try {
			int callerId = paramPacket.getInteger("from");
			final int callId = paramPacket.getInteger("callId");
			// These required fields are read before the busy check, so a packet lacking codec,
			// relayServer or relayServerPort is dropped with no busy reply.
			CallUtil.status = paramPacket.getString("codec");
			// Absent fields default to 256 echo tails and a volume adjustment of 50.
			CallUtil.echoMode = paramPacket.optInteger("echoTails",Integer.valueOf(256));
			CallUtil.callFlags = paramPacket.optInteger("volumeAdj",Integer.valueOf(50));
			String relayServer = paramPacket.getString("relayServer");
			// The port used is two above the one sent, e.g. 4000 becomes 4002.
			final int relayServerPort = paramPacket.getInteger("relayServerPort") + 2;
			String callSign = paramPacket.optString("callSign","");
			if (CallUtil.enabled || AppState.isConnected)
			{
				// reject the incoming call as busy
				Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
				packet.putValue("to", Integer.valueOf(callerId));
				packet.putValue("callId", Integer.valueOf(callId));
				packet.putValue("status", Integer.valueOf(600));
				PacketSenderThread.getInstance().enqueue(packet);
			}
			else
			{
				ContactCache2 contactCache = ContactCache2.SingletonHolder.getInstance();
				
				AzContact contact = contactCache.getContactById(callerId);
				if (contact != null)
				{
					SeldeNiaUtils.getInitials("callInvite: start incoming call");
					// When the current call settings already belong to this call id, the relay
					// host and adjusted port are copied into them before the broadcast.
					if (CallUtil.callSettings != null && CallUtil.callSettings.mode == callId) {
						CallUtil.callSettings.port = relayServerPort;
						CallUtil.callSettings.token = relayServer;
					}
					BroadcastSender.startIncomingCall(
							callerId, callId, relayServer, relayServerPort, callSign);
				}
				else
				{
					SeldeNiaUtils.getInitials("callInvite: chua co info, cho chut");
					PendingPacketQueues.waitForUserInfo(callerId,paramPacket);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
