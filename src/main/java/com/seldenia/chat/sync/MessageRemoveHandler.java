/*
 * Drops the stored copy of a cloud-message delete once the server confirms it, matching that copy
 * by service code, chatId and the request's "msgId" field.
 */
package com.seldenia.chat.sync;

import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.util.AppState;

import org.json.JSONException;

/**
 * Handles the DELETE_CLOUD_MESSAGE reply. ChatPacketSender.deleteCloudMessage also stores the
 * request in the packets table so that it can be sent again; once the server answers "r" 1 for
 * that chatId and msgId, the stored copy is removed.
 */
public final class MessageRemoveHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int r = packet.getInteger("r");
            int chatId = packet.getInteger("chatId");
            int msgId = packet.getInteger("msgId");
            // A failed result keeps the stored request for the resend after the next login; a
            // missing chatId or msgId throws and also keeps it.
            if (r == 1) {
                AppState.dbHelper.deleteStoredPackets(ServiceType.DELETE_CLOUD_MESSAGE.code, chatId, "msgId", msgId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
