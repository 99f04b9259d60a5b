/*
 * Points the ringback tone at the packet's RTP address and port. This happens only for the call
 * whose id equals callSettings.mode, and only while the last stored status is below 200. Other
 * packets are ignored, and parse errors are only printed.
 */
package com.seldenia.chat.handle.call;

import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;

import vn.obberex.voip.CallUtil;

public final class RtpInfoHandler extends PacketHandler {
	@Override
	public final void handle(Packet paramPacket) {
		paramPacket.parseJson();
		try {
			String rtpIp = paramPacket.getString("rtpIp");
			int callId = paramPacket.getInteger("callId");
			int rtpPort = paramPacket.getInteger("rtpPort");
			if (CallUtil.callSettings != null && CallUtil.callSettings.mode == callId && CallUtil.callSettings.retries < 200) {
				CallUtil.setRingbackTone(rtpIp, rtpPort);
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
