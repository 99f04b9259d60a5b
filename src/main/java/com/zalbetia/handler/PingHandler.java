/*
 * Answers every incoming ping by queuing a new, empty PING packet back to the server, without
 * parsing the incoming body.
 */
package com.zalbetia.handler;

import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;

public class PingHandler extends PacketHandler {

	@Override
	public void handle(Packet res) {
		Packet resp = new Packet(PacketType.PING);
		PacketSender.getInstance().enqueue(resp);
	}

}
