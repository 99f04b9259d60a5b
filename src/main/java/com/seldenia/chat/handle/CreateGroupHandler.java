/*
 * Handles a packet announcing a new group or channel. It first checks that the group is stored and
 * not switched off. It then makes sure the owner and every listed member are in the contact cache,
 * writes the group row, files a system message announcing the creation into the group's
 * conversation, and notifies listeners. When a user is not cached, that user's id is recorded in
 * the cached group's selected ids, the packet is queued in PendingPacketQueues under that id, and
 * the handler returns early. checkGroupState and checkGroupOwner are the same gate the other group
 * handlers call before touching a group.
 */
package com.seldenia.chat.handle;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.Attachment;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.callback.IntEventCallback;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class CreateGroupHandler extends PacketHandler {


    // true when the group is stored and not switched off; otherwise the packet waits for the group
    public static boolean checkGroupState(int groupID, Packet packet) {
        boolean isReady = false;
        ContactGroup group = AppState.daoHelper.getGroup(groupID);
        if (group != null) {
            // A stored group whose status is MODE_OFF is treated like a missing one, so the packet
            // is queued under the group id instead of being handled.
            if (group.getStatus() == ContactGroup.MODE_OFF) {
                PendingPacketQueues.waitForResolve(groupID, packet);
            } else {
                isReady = true;
            }
        } else {
            PendingPacketQueues.waitForResolve(groupID, packet);
        }

        return isReady;
    }

    // false while the group still waits for a user's info; the packet is queued for that user
    public static boolean checkGroupOwner(int groupId, Packet packet) {
        boolean isReady = true;
        ContactGroup group = GroupInfoCache.GroupInfoCacheHolder.getInstance().getGroupInfo(groupId);
        // Selected ids are added when a contact lookup misses and removed when it hits, so the
        // first one left is a user still awaited. An empty list leaves ownerId at 0, and the check
        // passes. For example, selected ids [42] queue the packet for user 42 and return false.
        int ownerId = 0;
        if (group.getSelectedIds().size() >0)
            ownerId = group.getSelectedIds().get(0);

        if (ownerId > 0) {
            isReady = false;
            PendingPacketQueues.waitForUserInfo(ownerId, packet);
        }
        return isReady;
    }

    @Override
    public final void handle(Packet packet) {
        // The packet fields must be parsed before any getter below reads them.
        packet.parseJson();
        try {
            AzContact contact = null;
            String title = packet.getString("name");
            int groupId = packet.getInteger("group");
            int ownerId = packet.getInteger("admin");
            // This value is stored later as the message's chatType.
            int channelId = packet.optInteger("msgId", 0);
            int channelFlag = packet.optInteger("type", 0); //type=0: group,  type=1, channel

            // The gate comes before any cache or database work, so nothing is written while the
            // group is absent or off.
            if (!checkGroupState(groupId, packet)) {
                return;
            }

            // The cached group's selected ids track which users this packet is waiting on; the add
            // and remove calls below keep them in step with each lookup.
            ContactGroup group = GroupInfoCache.GroupInfoCacheHolder.getInstance().getOrCreateGroupInfo(groupId);
            //handle owner
            contact = ContactCache2.SingletonHolder.getInstance().getContactById(ownerId);
            if (contact == null) {
                contact = ContactCache2.SingletonHolder.getInstance().getContactById(ownerId);
            }

            // An unknown owner stops the handler before anything is stored in the database.
            if (contact == null) {
                group.addSelectedId(ownerId);
                PendingPacketQueues.waitForUserInfo(ownerId, packet);
                return;
            } else {
                group.removeSelectedId(ownerId);
            }

            JSONArray members = (JSONArray) packet.getValue("members");
            List<Attachment> memberItems = new ArrayList<>();
            // The loop returns at the first member missing from the cache. Members earlier in the
            // list have already had their selected id removed, so memberItems is complete only
            // when the loop finishes.
            for (int i = 0; i < members.length(); i++) {
                int userId = members.getInt(i);
                contact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
                if (contact == null) {
                    group.addSelectedId(userId);
                    PendingPacketQueues.waitForUserInfo(userId, packet);
                    return;
                } else {
                    group.removeSelectedId(userId);
                    memberItems.add(SeldeNiaUtils.toContactItem(contact));
                }
            }

            // Even with every lookup satisfied, a selected id left over from another packet still
            // holds this packet back.
            if (!checkGroupOwner(groupId, packet)) {
                return;
            }

            // The member array is stored as its JSON text and its length as the cached count.
            // channelFlag is kept as the pending count, which GroupRenameHandler reads back to
            // choose channel or group wording.
            ContactGroup newGroup = new ContactGroup(groupId, title, ownerId, null, members.toString(), ContactGroup.TYPE_OFF);
            newGroup.setCachedCount(members.length());
            newGroup.setPendingCount(channelFlag);
            // An existing row is updated with status 1. A new row is inserted only when someone
            // other than the current user owns the group; otherwise no row is written here, but
            // the message below is still created.
            if (AppState.daoHelper.getGroup(groupId) != null) {
                newGroup.setStatus(1);
                AppState.daoHelper.updateGroup(newGroup);
            } else if (ownerId != AppState.myUserId) {
                newGroup.setStatus(1);
                AppState.daoHelper.insertGroup(newGroup);
            }
            //store db first,

            //deliver message
            ContactCache2 cache = ContactCache2.SingletonHolder.getInstance();
            int id = newGroup.getGroupId();
            // ownerName stays empty when the owner is not cached or has no name, so the text then
            // begins with a space.
            String ownerName = "";
            contact = cache.getContactById(newGroup.getOwnerId());
            if (contact == null)
                contact = cache.getContactById(newGroup.getOwnerId());

            if (contact != null)
                if (contact.getName() != null && contact.getName().length() > 0)
                    ownerName = contact.getName();

            String content = ownerName + " " + AppState.appContext.getString(R.string.seldenia_created_the_group);

            if (channelFlag == 1) {
                content = ownerName + " " + AppState.appContext.getString(R.string.seldenia_created_the_channel);
            }
            // The result is the owner name, a space, the localized "created the group" or "created
            // the channel" text, then the group name in double quotes.
            content = content + " \"" + newGroup.getName() + "\"";

            Date date = new Date();
            // This fixed-width, most-significant-first text sorts in time order, so compareTo on
            // it below compares times.
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

            IMMessage message = new IMMessage(id, AppState.myUserId, content, time, 13, 3);
            message.setSendState(0);
            // A message about the current user's own group gets send state 1, which adds nothing
            // to the unread count worked out below.
            if (newGroup.getOwnerId() == AppState.myUserId) {
                message.setSendState(1);
            }
            message.title = DateUtils.formatTime(date);
            message.chatType = channelId;
            message.width = newGroup.getOwnerId();

            // The returned row id becomes msgId, so updateMessageConversation can later attach the
            // conversation to this row.
            message.msgId = AppState.dbHelper.insertMessage(message);
            Conversation conversation = AppState.dbHelper.findConversation(id, 3);  //get exist conversation from db
            boolean processUpdate = true;
            int convId = 0;
            // For example, an existing conversation with 4 messages goes to 5 for another user's
            // group and stays at 4 for the current user's own.
            int numMsgs = (message.sendState == 1) ? 0 : 1;
            boolean isInsert = false;

            if (conversation != null) {
                convId = conversation.sessionType;
                isInsert = true;
                // If the conversation's last message is newer than this one, its fields are left
                // unchanged. The message is still linked to the existing convId below.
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
                conversation.avatarUrl = newGroup.getName();
                conversation.extra = newGroup.getDescription();
                conversation.draft = SeldeNiaUtils.formatMessageDate(time, AppState.appContext);

                // Only a zero syncTime is filled in, and not when AppState.pendingFiles equals 3
                // while AppState.pendingMessages equals this group id. Send state 0 copies the
                // message's expireTime; otherwise syncTime stays 0.
                if (conversation.syncTime == 0L
                        && (conversation.visibility != AppState.pendingFiles
                        || conversation.chatId != AppState.pendingMessages)) {
                    if (message.sendState == 0) {
                        conversation.syncTime = message.expireTime;
                    } else {
                        conversation.syncTime = 0L;
                    }
                }

                // isInsert is true for a conversation found in the database, which is updated. A
                // new conversation is inserted and its returned id becomes convId.
                if (isInsert) {
                    AppState.dbHelper.updateConversation(conversation);
                } else {
                    convId = AppState.dbHelper.insertConversation(conversation);
                }
            }
            // processUpdate is false only when a conversation was found, so convId is always set
            // by this point.
            message.chatTarget = convId;
            AppState.dbHelper.updateMessageConversation(message);
            // The flag is true when another user owns the group.
            BroadcastSender.broadcastIncomingMessageNotify(message, (newGroup.getOwnerId() != AppState.myUserId));

            //send event group to update infos
            Intent intent = new Intent(NotifyAction.MAKE_CHAT_GROUP_NOTIFICATION.getKey());
            intent.putExtra("groupId", groupId);
            LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);

            IntEventCallback mGroupListener = SeldeNiaSdk.getInstance().getGroupListener();
            if (SeldeNiaSdk.getInstance().getNotificationListener() != null) {
                // The notification listener receives the fully resolved member list, which exists
                // only because every member lookup above succeeded.
                SeldeNiaSdk.getInstance().getNotificationListener().onMembers(0, groupId, title, memberItems);
            }

            if (mGroupListener != null) {
                // The group listener is told about the group id paired with 1.
                mGroupListener.onEventPair(groupId, 1);
            }
        } catch (JSONException e) {
            // A malformed packet is only logged; nothing is queued for a retry.
            e.printStackTrace();
        }


    }
}
