/*
 * Handles a restart request, but only for the call whose id equals CallUtil.callSettings.mode;
 * other ids are ignored. For type 0, the call restarts only when callSettings.retries is above
 * 100. It is ended, the thread sleeps half a second, the call is placed again from CallUtil's
 * saved parameters, and a stream-control packet is sent. Any other type just marks the callee as
 * answered.
 */
package com.seldenia.chat.handle.call;

import com.seldenia.cache.ChatPacketSender;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;

import org.json.JSONException;

import vn.obberex.voip.CallUtil;

public final class CallRestartHandler extends PacketHandler
{
	@Override
	public final void handle(Packet paramPacket)
	{
		paramPacket.parseJson();
		try
		{
			int type = paramPacket.getInteger("type");
			int callId = paramPacket.getInteger("callId");
			if ((CallUtil.callSettings != null) && (callId == CallUtil.callSettings.mode))
			{
				if (type == 0)
				{
					if ((CallUtil.callSettings != null) && (CallUtil.callSettings.retries > 100))
					{
						CallUtil.endCall();
						try {
							// The 500 ms pause blocks the handler's own thread between ending the
							// old call and placing the new one.
							Thread.sleep(500L);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// place the call again with the saved parameters
						CallUtil.placeCall(
								CallUtil.remoteNumber, CallUtil.remotePort, CallUtil.localNumber, CallUtil.username,
								CallUtil.password, 2, CallUtil.packetTime, CallUtil.codecName,
								CallUtil.extraParam, CallUtil.authToken, CallUtil.jitterLevel,
								CallUtil.echoMode, CallUtil.callFlags);
						// This is sent after placeCall and reads callSettings.state at that point.
						ChatPacketSender.callStreamControl(callId, CallUtil.callSettings.state, 1);
					}
				}
				else CallUtil.markCalleeAnswered();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
