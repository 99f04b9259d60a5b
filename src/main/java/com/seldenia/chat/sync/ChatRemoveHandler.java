/*
 * Clears the stored copy of a cloud-conversation delete once the server confirms it, matching that
 * copy by service code, chatId and the request's "type" field.
 */
package com.seldenia.chat.sync;

import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.util.AppState;

import org.json.JSONException;

/**
 * Handles the DELETE_CLOUD_CONVERSATION reply. ChatPacketSender.deleteCloudConversation also
 * stores the request in the packets table; once the server answers "r" 1 for that chatId and
 * type, the stored copy is removed.
 */
public final class ChatRemoveHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int r = packet.getInteger("r");
            int chatId = packet.getInteger("chatId");
            int type = packet.getInteger("type");
            // Any other result leaves the stored request in place, so the resend after the next
            // login sends it again.
            if (r == 1) {
                AppState.dbHelper.deleteStoredPackets(ServiceType.DELETE_CLOUD_CONVERSATION.code, chatId, "type", type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
