/*
 * Reads the result code and "tmpId" from a top-up reply and broadcasts them. If either field is
 * missing, the exception is printed and no broadcast is sent.
 */
package com.zalbetia.handler;

import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import org.json.JSONException;

public class ChargingTopupHandler extends PacketHandler {

	@Override
	public void handle(Packet req) {
		req.parseBody();
		try {
			int r= req.getInteger("r");
			int tmpId= req.getInteger("tmpId");
			BroadcastSender.sendBuyCredit(r, tmpId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
