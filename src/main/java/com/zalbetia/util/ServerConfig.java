package com.zalbetia.util;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public class ServerConfig {
	public static String serverHost = "";
	public static String serverRegion = "";
	public static String serverToken = "";
	public static ArrayList<InetSocketAddress> serverAddresses = new ArrayList<InetSocketAddress>();

	/**
	 * Replaces any stored addresses with the single default host on port 2588.
	 */
	public static void resetServerAddresses() {
		serverAddresses.clear();
		serverAddresses.add(
				com.seldenia.util.ApiUrls.serverSetting() == null ? new InetSocketAddress("chat2.server.example", 2588) : new InetSocketAddress(com.seldenia.util.ApiUrls.serverSetting()[0], Integer.parseInt(com.seldenia.util.ApiUrls.serverSetting()[1])));
	}
}
