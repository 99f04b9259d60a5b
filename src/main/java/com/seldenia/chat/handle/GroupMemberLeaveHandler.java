/*
 * Turns a member-leave packet into two broadcasts: a presence update for the user who left and a
 * group typing event for the group. Nothing is stored.
 */
package com.seldenia.chat.handle;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;

import org.json.JSONException;

public final class GroupMemberLeaveHandler extends PacketHandler {


    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int groupID = packet.getInteger("group");
            int userId = packet.getInteger("from");

            BroadcastSender.broadcastPresence(userId, 1, 0L);
            BroadcastSender.broadcastGroupTyping(groupID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
