/*
 * Processes the server's acknowledgement of a message this client sent, identified by tmpId. A
 * result of 0 marks the matching entry in messageList and adjusts the shared Conversation's
 * topFlag, then sends MESSAGE_SENT with r, room and message_id. A non-zero result changes nothing
 * and sends no broadcast.
 */
package com.seldenia.chat.handler;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.activity.ChatRoomActivity;
import com.seldenia.cache.ChatState;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.packet.Packet;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;

import org.json.JSONException;

public final class MessageSentHandler extends PacketHandler {

	@Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int result = packet.getInteger("r");
            int roomId = packet.getInteger("room");
            int tmpId = packet.getInteger("tmpId");

            if (result == 0) {
                Conversation conversation = ChatState.ChatStateHolder.getInstance().conversation;
                // topFlag is first set to 1 and becomes 2 only when the acknowledged tmpId is the
                // one the conversation currently shows. With state 42, tmpId 42 gives 2 while
                // tmpId 41 leaves 1.
                conversation.topFlag = 1;
                if (ChatRoomActivity.messageList != null && ChatRoomActivity.messageList.size() > 0) {
                    for (int i = 0; i < ChatRoomActivity.messageList.size(); i++) {
                        IMMessage message = ChatRoomActivity.messageList.get(i);
                        // chatType holds the tmpId assigned when the message was built; only the
                        // first match is updated.
                        if (message != null && message.chatType == tmpId) {
                            // Sets duration to 2, replacing the 3 that ChatMessageHandler assigns
                            // to text, sticker and location messages when they are built.
                            message.duration = 2;
                            break;
                        }
                    }
                }

                if (tmpId == conversation.state) {
                    conversation.topFlag = 2;
                }

                Intent intent = new Intent(NotifyAction.MESSAGE_SENT.getKey());
                intent.putExtra("r", result);
                intent.putExtra("room", roomId);
                intent.putExtra("message_id", tmpId);
                LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
