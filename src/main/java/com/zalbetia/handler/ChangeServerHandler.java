/*
 * Stores a new slave server address taken from the packet in ConnectionManager. When "now" is
 * non-zero, it also closes the current master connection at once.
 */
package com.zalbetia.handler;

import com.zalbetia.net.ConnectionManager;
import com.zalbetia.net.message.Packet;

public class ChangeServerHandler extends PacketHandler {

	@Override
	public void handle(Packet req) {
		req.parseBody();
		try {
			int now = req.getInteger("now");
			String ip = req.getString("ip");
			int port = req.getInteger("port");
			// The address is written before any close, so the new ip and port are already in place
			// when the connection is torn down.
			ConnectionManager.slaveIp = ip;
			ConnectionManager.slavePort = port;
			
			// A value of 0 only records the address and leaves the current connection open.
			if(now != 0) {
				ConnectionManager.masterConnection.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
