/*
 * Holds the chat socket addresses in serverAddresses, built from the parallel hosts and ports
 * lists. selectEnvironment refills those lists and empties serverAddresses, and
 * buildDefaultAddresses then turns the lists into addresses, so the two must be called in that
 * order. If the lists are empty when building, the node1/node2 pair is added first. With the
 * imchat.server setting present, every entry becomes the setting's host and chat port, while the
 * number of entries stays the same.
 */
package com.seldenia.util;


import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Cấu hình máy chủ cho ứng dụng
 * Cung cấp khả năng chọn môi trường server (thực hoặc thử nghiệm)
 */
public final class ServerConfig {
    /** Danh sách các máy chủ được chọn */
    public static ArrayList<InetSocketAddress> serverAddresses = new ArrayList<InetSocketAddress>();
    
    /**
     * hosts.get(i) pairs with ports.get(i), so both lists must always grow and clear together.
     */
    private static List<String> hosts = new ArrayList<String>();
    private static List<Integer> ports = new ArrayList<Integer>();
    
    /** URL để tải lên file tạm thời */
    public static final String uploadTmpUrl = ApiUrls.baseUrl + "uploadphototmp/";
    
    /**
     * Thiết lập các địa chỉ máy chủ mặc định
     */
    public static void buildDefaultAddresses() {
        serverAddresses.clear();

        if (hosts.size() == 0) {
            // Thêm server chính
            hosts.add("node1.chatservice.example");
            ports.add(8688);

            // Thêm server thay thế
            hosts.add("node2.chatservice.example");
            ports.add(8688);
        }

        // Tạo các địa chỉ từ hosts và ports
        String[] setting = ApiUrls.serverSetting();
        for (int i = 0; i < hosts.size(); i++) {
            // The setting's chat port goes through parseInt, which throws NumberFormatException if
            // it is not numeric. Each InetSocketAddress is built from a host name, so construction
            // attempts to resolve that name.
            serverAddresses.add(setting == null ? new InetSocketAddress(hosts.get(i), ports.get(i)) : new InetSocketAddress(setting[0], Integer.parseInt(setting[2])));
        }
    }

    /**
     * Chọn môi trường máy chủ dựa theo loại
     * @param envType Loại môi trường (STAGING, PRODUCTION)
     */
    public static void selectEnvironment(int envType) {
        serverAddresses.clear();
        hosts.clear();
        ports.clear();

        // An envType that matches no branch leaves both lists empty, so the next
        // buildDefaultAddresses falls back to the node1/node2 pair.
        if (envType == com.seldenia.ServerConfig.TYPE_STAGING) {
            hosts.add("sdktest.chatdemo.example");
            ports.add(9588);
        } else if (envType == com.seldenia.ServerConfig.TYPE_PRODUCTION) {
            hosts.add("node1.chatservice.example");
            ports.add(8688);
            hosts.add("node2.chatservice.example");
            ports.add(8688);
        } else if (envType == 999) {
            hosts.add("im1.chatservice.example");
            ports.add(8688);
        } else if (envType == com.seldenia.ServerConfig.TYPE_LOCAL) {
            hosts.add("192.168.1.58");
            ports.add(8688);
        }
    }
}
