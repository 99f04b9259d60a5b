/*
 * Handles a deletion notice for a message identified by an id and a sender. If a matching stored
 * message is found, media types have their file removed, the message is rewritten as a deleted
 * placeholder, and the sender's conversation is marked when that message is its latest. If no
 * match is found, the id is recorded in MessageCache. The cancel broadcast is sent in both cases.
 */
package com.seldenia.message.handler;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.MessageCache;

public final class DeleteMessageHandler extends PacketHandler {

	@Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int id = packet.getInteger("id");
            int from = packet.getInteger("from");
            IMMessage message = AppState.dbHelper.findSentMessageByMsg(id, from);

            if (message != null) {
                int msgType = message.msgType;
                // drop the cached file of media messages
                if (msgType == 4 || msgType == 8 
                		|| msgType == 15 || msgType == 11
                		|| msgType == 12) {
                    SeldeNiaUtils.deleteFile(message.thumbnail);
                }
                // Type 2 and the localized placeholder text turn the row into a deleted-message
                // notice, and markMessageFailed persists that change.
                message.msgType = 2;
                message.content = AppState.appContext.getString(R.string.seldenia_msg_deleted_text);
                AppState.dbHelper.markMessageFailed(message);
                Conversation chat = AppState.dbHelper.findConversation(from, 1);

                // Both values are compared as strings, so only a message whose localPath sorts at
                // or after the conversation's lastMessage marks the conversation as deleted and
                // refreshes it.
                if (chat != null && message.localPath.compareTo(chat.lastMessage) >= 0) {
                    AppState.dbHelper.markConversationDeleted(chat);
                    BroadcastSender.broadcastConversationUpdated(chat.chatId, chat.visibility);
                }
            } else {
                // Without a stored match, the deletion is kept in MessageCache by sender and id.
                MessageCache.addDeletedMessage(from, id);
            }

            BroadcastSender.broadcastMessageCancelled(id, from);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
