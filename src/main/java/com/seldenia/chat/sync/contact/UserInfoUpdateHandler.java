/*
 * Reads the integer "r" from the packet and broadcasts it unchanged as a user-info update. Parsing
 * runs before the try block, so only the read of "r" is guarded.
 */
package com.seldenia.chat.sync.contact;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;

import org.json.JSONException;

public final class UserInfoUpdateHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parseJson();

        try {
            // field r
            int timestamp = packet.getInteger("r");

            // broadcast user info
            BroadcastSender.broadcastUserInfoUpdated(timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
