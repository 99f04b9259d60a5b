/*
 * Applies a call status update. The status is first reported to mainService and backupService
 * through onPairTriple; reason 1 reports 702 instead, and any other nonzero reason skips the
 * report. Non-negative statuses then drive CallUtil: 100 places the call through the relay in the
 * packet, and 200 records the answer time and marks the callee answered. 700 ends the call when
 * the last stored status is 100 to 200, and 600, 603 or 480 end it when the last stored status is
 * above 0. Finally the status is saved in callSettings.retries.
 */
package com.seldenia.chat.handle.call;

import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.util.AppState;

import vn.obberex.voip.CallUtil;

public final class CallStatusHandler extends PacketHandler
{
	@Override
	public final void handle(final Packet paramPacket)
	{
		paramPacket.parseJson();
		try
		{
			final int callId = paramPacket.getInteger("callId");
			final int status = paramPacket.getInteger("status");
			final String callSign = paramPacket.optString("callSign","");
			final int chargingError = paramPacket.optInteger("chargingError",Integer.valueOf(0));
			final int reason = paramPacket.optInteger("reason",Integer.valueOf(0));
			if (AppState.mainService != null)
			{
				if (reason == 0) {
					AppState.mainService.onPairTriple(callId,status,chargingError);
				}
				else if (reason == 1) {
					AppState.mainService.onPairTriple(callId,702,chargingError);
				}
			}
			if (AppState.backupService != null)
			{
				if (reason==0) AppState.backupService.onPairTriple(callId,status,chargingError);
				if (reason==1) AppState.backupService.onPairTriple(callId,702,chargingError);
			}
			// Negative statuses are ignored here and are not stored in callSettings.retries.
			if (status >= 0)
			{
				// callSettings.retries still holds the previous status here, because it is
				// overwritten only at the end. A repeated 100 therefore does not place the call
				// again.
				if ((CallUtil.callSettings != null) && (status == 100) && (CallUtil.callSettings.retries < 100))
				{
					int rbt = 0;
					try {
						// A missing or malformed "rbt" leaves it at 0.
						rbt = paramPacket.getInteger("rbt");
					} catch (Exception e2) {}
					final String codec = paramPacket.getString("codec");
					final int echoMode = paramPacket.optInteger("echoTails",Integer.valueOf(256));
					final int callFlags = paramPacket.optInteger("volumeAdj",Integer.valueOf(50));
					if (AppState.mainService != null) AppState.mainService.onPair(callId,rbt);
					String relayServer = paramPacket.optString("relayServer","");
					int relayServerPort = paramPacket.optInteger("relayServerPort",Integer.valueOf(0));
					
					// A port of 0 stays 0, while a positive port is raised by two, e.g. 5000
					// becomes 5002.
					if (relayServerPort > 0) relayServerPort += 2;
					CallUtil.callSettings.token = relayServer;
					CallUtil.callSettings.port = relayServerPort;
					CallUtil.placeCall(
							CallUtil.callSettings.token, CallUtil.callSettings.port,
							"username__" + AppState.myUserId,
							SeldeNiaSdk.getCredentials(),
							CallUtil.callSettings.host, 1, 6, codec,
							"000000000000000000000000000000000000000000000000000000000000",
							"000000000000000000000000000000000000000000000000000000000000",
							CallUtil.callSettings.version, echoMode, callFlags);
				}
				else if ((CallUtil.callSettings != null) && (status == 200))
				{
					// The answer time is stored as wall-clock milliseconds.
					CallUtil.callSettings.timestamp = System.currentTimeMillis();
					CallUtil.markCalleeAnswered();
				}
				else if (status == 700)
				{
					if ((CallUtil.callSettings != null) && (CallUtil.callSettings.retries <= 200) && (CallUtil.callSettings.retries >= 100)) {
						// endCall runs on a new thread here, so the handler does not wait for the
						// call to finish ending.
						new Thread(new Runnable()
						{
							@Override
							public final void run()
							{
								CallUtil.endCall();
							}
						}).start();
					}
				}
				else if (((status == 600) || (status == 603) || (status == 480)) && (CallUtil.callSettings != null) && (CallUtil.callSettings.retries > 0)) {
					// These statuses end the call only when a status above 0 was stored earlier.
					CallUtil.endCall();
				}
				if (CallUtil.callSettings != null) {
					CallUtil.callSettings.retries = status;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
