/*
 * Keeps the connection state in static fields and starts socket threads for two roles. The first
 * server answers GET_SERVER_ADDR with an ip and port and is reached through connectMaster. The
 * second server is the one the client logs in to, reached through connectSlave.
 * loginWithCredentials stores the credentials, then on a background thread logs in over an open
 * connection, reconnects to a known address, or picks a random configured address. login builds
 * the LOGIN packet from the stored credentials and device details and sends it on
 * masterConnection.
 */
package com.zalbetia.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.util.AppState;
import com.zalbetia.util.ServerConfig;

import java.net.InetSocketAddress;
import java.util.Random;

public class ConnectionManager {

	/**
	 * connectMaster stores its socket here, and connectSlave stores its socket in
	 * masterConnection. MasterServerHandler copies this socket into masterConnection when the
	 * returned address matches.
	 */
	public static SocketIoThread slaveConnection;
	public static SocketIoThread masterConnection;
	public static String slaveIp;
	/**
	 * Status values tagged on each socket: 1 for sockets from connectMaster, 2 for sockets from
	 * connectSlave.
	 */
	public static int masterType = 1;
	public static int slaveType = 2;
	/**
	 * 0 means no address is known yet. MasterServerHandler fills slaveIp and slavePort from the
	 * server reply, and once the port is positive, connectSlave and loginWithCredentials use it
	 * directly.
	 */
	public static int slavePort = 0;
	public static boolean slaveConnected = false;
	public static boolean paused = false;
	/**
	 * Index into ServerConfig.serverAddresses of the address being tried. MasterServerHandler
	 * advances it, wrapping to 0, after each failed connection.
	 */
	public static int serverIndex = 0;

	public static void connectMaster(InetSocketAddress address, MasterServerHandler handler) {
		if (ServerConfig.serverAddresses.isEmpty()) {
			ServerConfig.resetServerAddresses();
		}
		if (handler == null) {
			handler = new MasterServerHandler();
		}
		slaveConnection = new SocketIoThread(handler, address);
		slaveConnection.setStatus(masterType);
		try {
			slaveConnection.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void connectSlave() {
		System.out.println("+++++++tryConnectToSlaveServer...");
		if (slavePort > 0) {
			SlaveServerHandler handler;
			if (masterConnection != null) {
				// Reuses the previous socket's listener, so that handler's reconnect delay and
				// flags carry over to the new socket.
				handler = (SlaveServerHandler) masterConnection.getListener();
			} else {
				handler = new SlaveServerHandler();
			}
			masterConnection = new SocketIoThread(handler, slaveIp, slavePort);
			masterConnection.setStatus(slaveType);
			try {
				masterConnection.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void login() {
		final Packet packet = new Packet(PacketType.LOGIN);
		packet.putValue("username", ServerConfig.serverHost);
		// A stored token takes precedence, and the password is sent only when there is no token.
		if (ServerConfig.serverToken.length() > 0) {
			packet.putValue("phoneToken", ServerConfig.serverToken);
		} else {
			packet.putValue("password", ServerConfig.serverRegion);
		}
		packet.putValue("platform", 1);
		packet.putValue("platformVersion", Build.VERSION.RELEASE);
		String appVersion = "";
		try {
			appVersion = AppState.appContext.getPackageManager().getPackageInfo(AppState.appContext.getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		packet.putValue("appVersion", appVersion);
		packet.putValue("deviceName", Build.MODEL);
		WindowManager wm = (WindowManager) AppState.appContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Sent as width*height in pixels, for example 1080*1920.
		packet.putValue("screenSize", (display.getWidth() + "*" + display.getHeight()));
		// Screens below xhigh density (320 dpi) offer only ilbc and pcmu. Denser screens list
		// speex at 16 kHz first.
		if (AppState.appContext.getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XHIGH) {
			packet.putValue("audioCodecs", "ilbc;pcmu");
		} else {
			packet.putValue("audioCodecs", "speex/16000;ilbc;pcmu");
		}

		try {
			((SlaveServerHandler) masterConnection.getListener()).setReconnectEnabled(true);
			masterConnection.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loginWithCredentials(String username, String password) {
		AppState.isMuted = true;
		ServerConfig.serverHost = username;
		ServerConfig.serverRegion = password;
		// The network work runs on a new thread, so this method returns at once.
		new Thread(new Runnable() {
			public void run() {
				if (ServerConfig.serverAddresses.isEmpty()) {
					ServerConfig.resetServerAddresses();
				}
				if (!PacketSender.getInstance().isRunning()) {
					PacketSender.getInstance().start();
				}
				if (slavePort > 0) {
					if (masterConnection == null || !masterConnection.isOpen()) {
						connectSlave();
					} else {
						login();
					}
				} else {
					// A random starting address: with 3 addresses the index is 0, 1 or 2.
					// MasterServerHandler moves on from there when a connection fails.
					serverIndex = new Random().nextInt(ServerConfig.serverAddresses.size());
					connectMaster(ServerConfig.serverAddresses.get(serverIndex), null);
				}
			}
		}).start();
	}
}
