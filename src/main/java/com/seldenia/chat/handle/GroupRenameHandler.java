/*
 * Handles a rename made by a group member. After the state gate and the pending-user gate from
 * CreateGroupHandler, it stores the new name and builds a system message naming who renamed the
 * group or channel. It files that message into the group's conversation with the same rules
 * CreateGroupHandler uses, then broadcasts the rename. If the renaming user is not cached, the
 * packet is queued under the group id, after the new name has already been saved.
 */
package com.seldenia.chat.handle;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.broadcast.GroupBroadcaster;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.PendingPacketQueues;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class GroupRenameHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            String name = packet.getString("name");
            int groupId = packet.getInteger("group");
            int userId = packet.getInteger("from");
            if (!CreateGroupHandler.checkGroupState(groupId, packet)) {
                return;
            }

            // A group still waiting on a user's info defers the rename, and the packet is queued
            // for that user.
            if (!CreateGroupHandler.checkGroupOwner(groupId, packet)) {
                return;
            }

            // The row is known to exist because checkGroupState passed.
            ContactGroup group = AppState.daoHelper.getGroup(groupId);
            group.setName(name);
            AppState.daoHelper.updateGroup(group);


            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
            if (contact == null) {
                contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
            }

            // Unlike CreateGroupHandler, the packet is queued under the group id rather than the
            // user's id, and the name change above is already stored.
            if (contact == null) {
                PendingPacketQueues.waitForResolve(groupId, packet);
                return;
            }

            String content = null;
            // A pending count of 1 comes from the channel flag saved at creation or from
            // SyncGroupListHandler, and it selects the channel wording.
            if (group != null && group.getPendingCount() == 1) {
                content = contact.getName() + " " + AppState.appContext.getString(R.string.seldenia_rename_channel_to) + " " + group.getName();
            } else {
                content = contact.getName() + " " + AppState.appContext.getString(R.string.seldenia_rename_group_to) + " " + group.getName();
            }

            //deliver message
            int id = group.getGroupId();
            Date date = new Date();
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

            IMMessage message = new IMMessage(id, AppState.myUserId, content, time, 13, 3);
            message.setSendState(0);
            if (contact.getState() == AppState.myUserId) {
                message.setSendState(1);
            }
            message.title = DateUtils.formatTime(date);
            message.msgId = AppState.dbHelper.insertMessage(message);

            Conversation conversation = AppState.dbHelper.findConversation(id, 3);  //get exist conversation from db
            boolean processUpdate = true;
            int convId = 0;
            // An unread message adds 1 to the conversation's message count; send state 1 adds 0.
            int numMsgs = (message.sendState == 1) ? 0 : 1;
            boolean isInsert = false;

            if (conversation != null) {
                convId = conversation.sessionType;
                isInsert = true;
                // Both times are yyyyMMddHHmmss text, so the string comparison orders them by
                // time. A conversation whose last message is newer keeps its fields.
                if (time.compareTo(conversation.lastMessage) < 0) {
                    processUpdate = false;
                }
                numMsgs += conversation.getMessageCount();
            } else {
                conversation = new Conversation();
            }

            if (processUpdate) {
                conversation.chatId = id;
                conversation.title = content;
                conversation.lastMessage = time;
                conversation.sendStatus = 3;
                conversation.position = 13;
                conversation.visibility = 3;
                conversation.setMessageCount(numMsgs);
                conversation.avatarUrl = group.getName();
                conversation.extra = group.getDescription();
                conversation.draft = SeldeNiaUtils.formatMessageDate(time, AppState.appContext);


                // A zero syncTime is set from the message's expireTime only for unread messages,
                // and not when AppState.pendingFiles equals 3 while AppState.pendingMessages
                // equals this group id.
                if (conversation.syncTime == 0L
                        && (conversation.visibility != AppState.pendingFiles
                        || conversation.chatId != AppState.pendingMessages)) {
                    if (message.sendState == 0) {
                        conversation.syncTime = message.expireTime;
                    } else {
                        conversation.syncTime = 0L;
                    }
                }

                // isInsert marks a conversation found in the database, which is updated in place;
                // otherwise the insert's row id becomes convId.
                if (isInsert) {
                    AppState.dbHelper.updateConversation(conversation);
                } else {
                    convId = AppState.dbHelper.insertConversation(conversation);
                }
            }
            // convId is set whenever processUpdate was false, because that case requires a
            // conversation that already exists.
            message.chatTarget = convId;
            AppState.dbHelper.updateMessageConversation(message);
            // The flag is true when someone other than the current user made the rename.
            BroadcastSender.broadcastIncomingMessageNotify(message, (userId != AppState.myUserId));


            // Result 0 is the same success code GroupInfoUpdateHandler passes on for a rename that
            // succeeded.
            GroupBroadcaster.broadcastChatGroupRename(0, group.getGroupId(), group.getName());

            Intent intent = new Intent(NotifyAction.CHAT_GROUP_RENAME_NOTIFICATION.getKey());
            intent.putExtra("groupId", groupId);
            // This is the packet's name, which is the value just stored on the group.
            intent.putExtra("groupName", name);
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
        } catch (Exception e) {
            // Any failure, including a runtime error, is only logged and the handler returns.
            e.printStackTrace();
        }


    }
}
