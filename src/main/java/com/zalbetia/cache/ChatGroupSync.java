package com.zalbetia.cache;

import com.zalbetia.app.CusApplication;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;

public class ChatGroupSync {
    private CusApplication app;
    public ChatGroupSync(CusApplication app) {
        this.app = app;
    }

    public void syncGroupList() {
        //request the group list from the server
        Packet packet = new Packet(PacketType.GET_LIST_CHAT_GROUP);
        PacketSender.getInstance().enqueue(packet);
        // The queued packet is also printed to standard output.
        System.out.print("getListGroup: " + packet.toString() + "\n");
    }

    /**
     * Sends the same USER_INFO packet as the unknown-contact branch in CusApplication.initSeldeNia.
     */
    public static void requestUserInfo(int userId, int purpose) {
        Packet packet = new Packet(PacketType.USER_INFO);
        packet.putValue("userId", userId);
        packet.putValue("purpose", purpose);
        PacketSender.getInstance().enqueue(packet);
    }

}
