/*
 * Parses the four reply fields, drops the stored favourite request when the server succeeded, and
 * broadcasts the outcome either way.
 */
package com.seldenia.chat.sync;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.util.AppState;

import org.json.JSONException;

/**
 * Handles the EDIT_FAVORITE_CONVERSATION reply: the result is broadcast as REFESH_FAVORITE with
 * the chatId, addOrRemove and type of the request. On "r" 1 the copy that
 * ChatPacketSender.editFavoriteConversation stored in the packets table is removed.
 */
public final class ConversationUpdateHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int r = packet.getInteger("r");
            int chatId = packet.getInteger("chatId");
            int addOrRemove = packet.getInteger("addOrRemove");
            int type = packet.getInteger("type");
            // The stored copy is matched by service code, chatId and its "type" field; on failure
            // it stays for the resend after the next login.
            if (r == 1) {
                AppState.dbHelper.deleteStoredPackets(ServiceType.EDIT_FAVORITE_CONVERSATION.code, chatId, "type", type);
            }
            // Sent for failures too, so listeners must check r; a missing field throws before this
            // point and nothing is broadcast.
            BroadcastSender.broadcastFavoriteRefreshed(r, chatId, addOrRemove, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
