/*
 * Forwards a charging error to AppState.backupService as onPairTriple with the call id, the fixed
 * status 701 and "chargingError", which defaults to 0. Nothing happens when no backup service is
 * set.
 */
package com.seldenia.chat.handle.call;

import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
import com.seldenia.util.AppState;

public final class CallChargingErrorHandler extends PacketHandler
{
	@Override
	public final void handle(Packet paramPacket)
	{
		paramPacket.parseJson();
		try
		{
			int callId = paramPacket.getInteger("callId");
			String callSign = paramPacket.optString("callSign", "");
			int chargingError = paramPacket.optInteger("chargingError", Integer.valueOf(0));
			if (AppState.backupService != null) {
				AppState.backupService.onPairTriple(callId,701,chargingError);
			}
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}
}
