/*
 * Handles the connection that asks for a server address. On connect it sends GET_SERVER_ADDR. The
 * reply's ip and port are stored in ConnectionManager and then used either to reuse this same
 * socket for login, or to close it and connect to the given address. If the connection drops
 * before any port is known, it tries each configured address in turn, then waits with a growing
 * delay and starts another pass.
 */
package com.zalbetia.net;

import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.ServerConfig;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

public class MasterServerHandler extends BaseConnectionHandler {

	private boolean redirectEnabled = true;
	private CountDownLatch readyLatch = null;

	/**
	 * Static, so the count of addresses tried is shared by every handler instance. It starts at 1
	 * to count the first attempt.
	 */
	private static int retryIndex = 1;

	private boolean retryEnabled = true;

	/**
	 * In milliseconds. After each full pass over the addresses it grows by half, truncated to int:
	 * 2000, 3000, 4500, 6750, and so on, capped at 45000.
	 */
	private int retryDelay = 2000;
	private int maxRetryDelay = 45000;

	@Override
	protected void onMessageSent(Packet p, SocketIoThread socket) {

	}

	@Override
	protected void onMessageReceived(Packet p, SocketIoThread socket) {
		System.out.println("From master server: " + p);
		if (p.getService() == PacketType.GET_SERVER_ADDR.getCode()) {
			p.parseBody();
			try {
				// The address is stored before the redirect check, so connectSlave and later
				// reconnects can find it even when redirect is off.
				int slavePort = p.getInteger("port");
				String sockIp = p.getString("ip");
				ConnectionManager.slaveIp = sockIp;
				ConnectionManager.slavePort = slavePort;
				if (redirectEnabled) {
					InetSocketAddress isa = (InetSocketAddress) socket.getSocket().getRemoteSocketAddress();
					// reuse the current connection when the assigned server is the same one
					if (isa.getAddress().getHostAddress().equals(sockIp) && isa.getPort() == slavePort) {
						System.out.println("SlaveServer trung` MasterServer");
						// The existing socket becomes masterConnection with a SlaveServerHandler
						// listener, so the later packets on this socket go to that handler.
						ConnectionManager.masterConnection = ConnectionManager.slaveConnection;
						ConnectionManager.masterConnection.setListener(new SlaveServerHandler());
						ConnectionManager.login();
					} else {
						System.out.println("SlaveServer KHONG trung` MasterServer");
						// Otherwise the current socket is closed and a new socket is opened to the
						// returned address.
						ConnectionManager.slaveConnection.close();
						ConnectionManager.connectSlave();
					}
				}
			} catch (JSONException e) {
				System.out.println("MasterServer tra ve loi~");
			}

			if (readyLatch != null) {
				readyLatch.countDown();
			}
		}
	}

	@Override
	protected void onConnected(SocketIoThread socket) {
		System.out.println("+++++++++++++++++++++++++++Connected master server");
		socket.send(new Packet(PacketType.GET_SERVER_ADDR));
	}

	@Override
	protected void onDisconnected(SocketIoThread socket) {
		System.out.println("---------------------------Disconnected master server: " + ConnectionManager.serverIndex);

		// Retries only while no port has been received. Once slavePort is set, losing this
		// connection starts nothing here.
		if (ConnectionManager.slavePort == 0) {
			// Example with 3 addresses and serverIndex 2: the first drop moves to index 0 with
			// retryIndex 2, the next drop moves to index 1 with retryIndex 3, and the third drop
			// goes to the else branch.
			if (retryIndex < ServerConfig.serverAddresses.size()) {
				retryIndex++;
				ConnectionManager.serverIndex++;
				if (ConnectionManager.serverIndex == ServerConfig.serverAddresses.size()) {
					ConnectionManager.serverIndex = 0;
				}

				ConnectionManager.connectMaster(ServerConfig.serverAddresses.get(ConnectionManager.serverIndex), this);
			} else {
				System.out.println("khong den noi dc den master server nao: " + new Date());
				if (readyLatch != null) {
					readyLatch.countDown();
				}

				if (retryEnabled) {
					try {
						// Sleeps on the thread that reported the disconnect before starting a new
						// pass.
						Thread.sleep(retryDelay);
					} catch (InterruptedException e) {
					}

					retryDelay *= 1.5;
					if (retryDelay > maxRetryDelay) {
						retryDelay = maxRetryDelay;
					}

					// Starts the new pass at the current serverIndex after reloading the address
					// list.
					retryIndex = 1;
					ServerConfig.resetServerAddresses();
					ConnectionManager.connectMaster(ServerConfig.serverAddresses.get(ConnectionManager.serverIndex), this);
				}
			}
		}
	}

}
