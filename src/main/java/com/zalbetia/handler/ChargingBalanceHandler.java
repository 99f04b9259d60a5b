/*
 * Reads the result code, the "tmpId" and the balance from a balance reply, then broadcasts all
 * three together. If any of the three fields is missing, the exception is printed and nothing is
 * broadcast.
 */
package com.zalbetia.handler;

import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

import org.json.JSONException;

public class ChargingBalanceHandler extends PacketHandler {

	@Override
	public void handle(Packet req) {
		req.parseBody();
		 
		try {
			int r = req.getInteger("r");
			int tmpId = req.getInteger("tmpId");
			int balance = req.getInteger("balance");
			 
			BroadcastSender.sendBalance(r, tmpId, balance);
			 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
