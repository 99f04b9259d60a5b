/*
 * Handles the logged-in connection. Each received packet updates the socket's last-activity time,
 * which KeepAliveThread checks, and goes to the PacketHandler registered for its service code. On
 * connect it logs in; on disconnect it clears slaveConnected and reconnects after a doubling
 * delay.
 */
package com.zalbetia.net;

import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;

public class SlaveServerHandler extends BaseConnectionHandler {

	private boolean reconnectEnabled = true;
	private boolean loginOnConnect = true;

	/**
	 * In milliseconds: 500, 1000, 2000 and so on, capped at 30000. It resets to 500 on each
	 * successful connect.
	 */
	private int initialRetryDelay = 500;
	private int maxRetryDelay = 30000;
	private int retryDelay = initialRetryDelay;

	@Override
	protected void onMessageSent(Packet p, SocketIoThread socket) {
	}

	@Override
	protected void onMessageReceived(Packet p, SocketIoThread socket) {
		socket.setLastActivity(System.currentTimeMillis());
		System.out.println("onMessageReceived: " + p);
		PacketHandler processor = PacketHandler.handlers.get(p.getService());

		if (processor != null) {
			try {
				processor.handle(p);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Error in processor: " + processor);
			}
		} else {
			System.out.println("Could not found processor for: " + p);
		}
	}

	@Override
	protected void onConnected(SocketIoThread socket) {
		retryDelay = initialRetryDelay;
		if (loginOnConnect) {
			ConnectionManager.login();
		}
	}

	@Override
	protected void onDisconnected(SocketIoThread socket) {
		System.out.print("++++++++onDisconnected");
		ConnectionManager.slaveConnected = false;

		if (reconnectEnabled) {
			// wait with a doubling delay before reconnecting
			try {
				Thread.sleep(retryDelay);

				retryDelay *= 2;
				if (retryDelay > maxRetryDelay) {
					retryDelay = maxRetryDelay;
				}
			} catch (InterruptedException e) {
			}

			// connectSlave reuses masterConnection's listener, so this same handler, with its
			// increased delay, serves the new socket.
			ConnectionManager.connectSlave();
		}
	}

	public void setReconnectEnabled(boolean reconnectEnabled) {
		this.reconnectEnabled = reconnectEnabled;
	}

}
