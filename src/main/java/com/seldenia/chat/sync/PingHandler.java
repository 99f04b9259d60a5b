/*
 * Answers each incoming ping by queuing a new PING packet on the sender thread, without reading
 * the incoming packet.
 */
package com.seldenia.chat.sync;

import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;

public final class PingHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		Packet p = new Packet(ServiceType.PING);

		PacketSenderThread.getInstance().enqueue(p);
	}
}
