/*
 * Parses the register-account reply and passes its integer field "r" to
 * BroadcastSender.broadcastRegister; a JSONException while reading it is printed and nothing is
 * broadcast.
 */
package com.seldenia.chat.sync;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;

import org.json.JSONException;

public final class RegisterAccountHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parseJson();

		try {
			int registered = packet.getInteger("r");
			BroadcastSender.broadcastRegister(registered);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
