/*
 * Marks a batch of messages exchanged with one peer as delivered. Each id in msgIds is looked up
 * together with the sender, its duration field is set to 3 and saved, the conversation's topFlag
 * is set to 3 when that message is its latest, and one delivery broadcast is sent per message.
 */
package com.seldenia.message.handler;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;

import org.json.JSONArray;

public final class MessageStatusHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int from = packet.getInteger("from");
            packet.getInteger("chatId").intValue();
            JSONArray msgIds = (JSONArray) packet.getValue("msgIds");

            for (int i = 0; i < msgIds.length(); i++) {
                int msgId = msgIds.getInt(i);
                IMMessage message = AppState.dbHelper.findMessageByMsgAndRecipient(msgId, from);

                // Ids with no stored message, or whose duration is -2, are skipped without any
                // write or broadcast.
                if (message == null || message.duration == -2) {
                    continue;
                }
                message.duration = 3;
                AppState.dbHelper.updateMessageDelivery(message);
                Conversation session = AppState.dbHelper.findConversation(from, 1);

                // A string comparison of stamps means only a message at or after the
                // conversation's lastMessage changes its topFlag.
                if (session != null && message.localPath.compareTo(session.lastMessage) >= 0) {
                    session.topFlag = 3;
                    AppState.dbHelper.updateConversationState(session);
                }
                BroadcastSender.broadcastMessageDelivered(msgId, from);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
