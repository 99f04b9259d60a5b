/*
 * Stores the new address for the next connection and, when asked to, closes the current socket so
 * that the next connection happens at once.
 */
package com.seldenia.chat.sync;

import com.seldenia.net.ChatSocketManager;
import com.seldenia.packet.Packet;

/**
 * Handles CHANGE_SERVER_TO: the chat server moved to "ip":"port". The address is stored; when
 * "now" is not 0 the session is closed at once and MainSocketHandler's reconnect logs in again
 * through the directory (GET_NONCE), which hands out the chat server to use.
 */
public final class ServerAddressHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int now = packet.getInteger("now");
            String ip = packet.getString("ip");
            int port = packet.getInteger("port");
            // All three fields are read before either one is stored, so a reply missing any of
            // them changes neither the host nor the port.
            ChatSocketManager.serverHost = ip;
            ChatSocketManager.serverPort = port;

            // When now is 0 the current session stays on the old server until it drops on its own.
            if (now != 0 && ChatSocketManager.masterSocket != null) {
                ChatSocketManager.masterSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
