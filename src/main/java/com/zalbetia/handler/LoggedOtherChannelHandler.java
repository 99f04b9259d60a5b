/*
 * Runs when the server reports that the account has logged in on another channel. It turns off
 * reconnecting on the master connection's listener, closes that connection and broadcasts the
 * event. The packet body is never parsed.
 */
package com.zalbetia.handler;

import com.zalbetia.net.ConnectionManager;
import com.zalbetia.net.SlaveServerHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;

public class LoggedOtherChannelHandler extends PacketHandler {

	@Override
	public void handle(Packet req) {
		
		SlaveServerHandler slave = (SlaveServerHandler)ConnectionManager.masterConnection.getListener();
		// Reconnecting is disabled before the close, so the listener already has it off when the
		// connection shuts down.
		slave.setReconnectEnabled(false);
		ConnectionManager.masterConnection.close();
		BroadcastSender.sendLoginOtherDevice();
	}

	
}
