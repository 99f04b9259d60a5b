/*
 * Records that one member received a group message. After the group gate, it checks that the
 * receiving member is in the contact cache. It then adds that member's id to the message's
 * delivered-to list, stores the list length, updates the conversation state when this message is
 * the one it shows, and broadcasts the new count. An uncached member is recorded in the group
 * cache, and the packet is queued for that member's info.
 */
package com.seldenia.chat.handle;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.PendingPacketQueues;

import org.json.JSONArray;

public final class MessageDeliverHandler extends PacketHandler {


    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            int msgId = packet.getInteger("msgId");
            // "from" is the member who received the message, and that id is what goes into the
            // delivered-to list.
            int externalId = packet.getInteger("from");
            int groupID = packet.getInteger("group");
            if (!CreateGroupHandler.checkGroupState(groupID, packet)) {
                return;
            }

            ContactGroup group = GroupInfoCache.GroupInfoCacheHolder.getInstance().getOrCreateGroupInfo(groupID);

            com.seldenia.database.model.AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(externalId);
            if (contact == null) {
                group.addSelectedId(externalId);
                PendingPacketQueues.waitForUserInfo(externalId, packet);
            } else {
                //add user to group cache

                group.removeSelectedId(externalId);

                IMMessage imMessage = AppState.dbHelper.findMessageByMsgAndRecipient(msgId, groupID);
                // Duration 3 is written below. MessageReadHandler leaves a message with duration 3
                // or -2 alone, so a later server answer does not overwrite a delivered state.
                if (imMessage == null || imMessage.duration == -2)
                    return;


                imMessage.duration = 3;

                // A null or empty signature becomes "[]" so that the JSONArray parse below always
                // has an array to read.
                String signature = "";
                if (imMessage.signature != null) {
                    signature = imMessage.signature;
                }
                if (signature != null && signature.length() == 0) {
                    signature = "[]";
                }

                // signature holds the ids of the members the message was delivered to
                JSONArray jsonArray = new JSONArray(signature);
                // An id already listed is not added again, so a repeated receipt keeps the count;
                // e.g. [5,7] plus 7 stays [5,7] with height 2.
                boolean listed = false;
                for (int i = 0; i < jsonArray.length(); i++)
                    listed |= jsonArray.getInt(i) == externalId;
                if (!listed)
                    jsonArray.put(externalId);
                imMessage.signature = jsonArray.toString();
                // height holds the number of distinct members that have received the message.
                imMessage.height = jsonArray.length();

                AppState.dbHelper.updateMessage(imMessage);
                Conversation conversation = AppState.dbHelper.findConversation(groupID, 3);

                // When the conversation state is positive, only a message whose chatType matches
                // it counts. Otherwise the message's localPath text must sort at or after the
                // conversation's lastMessage.
                if (conversation != null) {
                    if (conversation.state > 0) {
                        if (imMessage.chatType == conversation.state) {
                            conversation.topFlag = 3;
                            AppState.dbHelper.updateConversationState(conversation);
                        }
                    } else if (imMessage.localPath.compareTo(conversation.lastMessage) >= 0) {
                        conversation.topFlag = 3;
                        AppState.dbHelper.updateConversationState(conversation);
                    }
                }

                int nMember = imMessage.height;

                Intent intent = new Intent(NotifyAction.MESSAGE_GROUP_DELIVER.getKey());
                intent.putExtra("message_id", msgId);
                // Despite the key name, this extra carries the group id.
                intent.putExtra("userId", groupID);
                intent.putExtra("groupNumDilivery", nMember);
                LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

                if (SeldeNiaSdk.getInstance().getConversationListener() != null) {
                    if (conversation != null) {
                        // The listener receives the message id, the conversation's sessionType
                        // (which handlers use as the conversation id) and 3.
                        SeldeNiaSdk.getInstance().getConversationListener().onTriple(msgId, conversation.sessionType, 3);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a signature that is not a JSON array, is only logged.
            e.printStackTrace();
        }


    }
}
