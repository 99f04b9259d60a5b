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
            if (r == 1) {
                for (Packet stored : AppState.dbHelper.loadPackets()) {
                    if (stored.service == ServiceType.DELETE_CLOUD_CONVERSATION.code
                            && stored.json.optInt("chatId") == chatId && stored.json.optInt("type") == type) {
                        AppState.dbHelper.deletePacket(stored.sequence);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
