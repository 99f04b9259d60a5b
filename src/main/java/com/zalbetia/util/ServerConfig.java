/*
 * Keeps connection settings as static fields. resetServerAddresses empties the address list and
 * refills it with exactly one entry: the host and parsed port from ApiUrls.serverSetting, or a
 * built-in default when that returns null.
 */
package com.zalbetia.util;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public class ServerConfig {
	public static String serverHost = "";
	public static String serverRegion = "";
	public static String serverToken = "";
	public static ArrayList<InetSocketAddress> serverAddresses = new ArrayList<InetSocketAddress>();

	public static void resetServerAddresses() {
		serverAddresses.clear();
		String[] setting = com.seldenia.util.ApiUrls.serverSetting();
		serverAddresses.add(
				setting == null ? new InetSocketAddress("chat2.server.example", 2588) : new InetSocketAddress(setting[0], Integer.parseInt(setting[1])));
	}
}
