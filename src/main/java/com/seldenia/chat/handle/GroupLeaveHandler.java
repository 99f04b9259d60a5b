/*
 * Applies a group-leave or kick packet once CreateGroupHandler.checkGroupState accepts it. The
 * sender, the leaving user and, when one is named, the new admin are checked in that order against
 * ContactCache2. The first unknown id is marked on the cached ContactGroup and the packet is
 * parked in PendingPacketQueues. When checkGroupOwner passes, the stored group loses the leaver
 * and may get a new owner. A system message and a conversation update are then written before the
 * local LEAVE_CHAT_GROUP broadcast.
 */
package com.seldenia.chat.handle;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.NotifyAction;
import com.seldenia.util.PendingPacketQueues;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public final class GroupLeaveHandler extends PacketHandler {

    private int systemType = 1;
    private int roleType = 2;

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            // newAdmin defaults to -1, so the newAdmin > 0 tests below skip the admin steps when
            // the field is absent. leaveUser, group and from use getInteger with no default.
            int newAdmin = packet.optInteger("newAdmin", -1);
            int leaveUserId = packet.getInteger("leaveUser");
            int groupId = packet.getInteger("group");
            int from = packet.getInteger("from");
            int localTaskId = packet.optInteger("msgId", 0);
            long created = packet.optLong("created", 0L);

            // A missing created time becomes now, in milliseconds.
            if (created == 0) {
                created = System.currentTimeMillis();
            }

            if (CreateGroupHandler.checkGroupState(groupId, packet)) {

                ContactGroup contactGroup = GroupInfoCache.GroupInfoCacheHolder.getInstance().getOrCreateGroupInfo(groupId);

                // check sender
                AzContact inviter = ContactCache2.SingletonHolder.getInstance().getContactById(from);
                if (inviter == null) {
                    contactGroup.addSelectedId(from);
                    PendingPacketQueues.waitForUserInfo(from, packet);
                    return;
                } else {
                    contactGroup.removeSelectedId(from);
                }
                AzContact leaver = ContactCache2.SingletonHolder.getInstance().getContactById(leaveUserId);
                if (leaver == null) {
                    contactGroup.addSelectedId(leaveUserId);
                    PendingPacketQueues.waitForUserInfo(leaveUserId, packet);
                    return;
                } else {
                    contactGroup.removeSelectedId(leaveUserId);
                }

                // check the new admin, if one was chosen
                if (newAdmin > 0) {
                    if (ContactCache2.SingletonHolder.getInstance().getContactById(newAdmin) != null) {
                        contactGroup.removeSelectedId(newAdmin);
                    } else {
                        contactGroup.addSelectedId(newAdmin);
                        PendingPacketQueues.waitForUserInfo(newAdmin, packet);
                        return;
                    }
                }
                if (CreateGroupHandler.checkGroupOwner(groupId, packet)) {
                    ContactGroup pendingGroup = AppState.daoHelper.getGroup(groupId);
                    String content;
                    // Equal leaver and sender means a voluntary leave, worded for a channel when
                    // getPendingCount() is 1. Different ids mean the sender removed the leaver,
                    // giving the sender's name, the kick text and the leaver's name.
                    if (leaveUserId == from) {
                        if (pendingGroup != null && pendingGroup.getPendingCount() == 1) {
                            content = inviter.getName() + " " + AppState.appContext.getString(R.string.seldenia_leave_from_channel);
                        } else {
                            content = inviter.getName() + " " + AppState.appContext.getString(R.string.seldenia_leave_from_group);
                        }
                    } else {
                        content = inviter.getName() + " " + AppState.appContext.getString(R.string.seldenia_kick_member) + " " + leaver.getName();
                    }
                    // Only the first contact whose getState() equals the leaving id is removed,
                    // and the cached count becomes the new list size, e.g. 5 contacts become 4.
                    List<AzContact> contactList = pendingGroup.getContacts();
                    for (AzContact contact : contactList) {
                        if (leaveUserId == contact.getState()) {
                            contactList.remove(contact);
                            pendingGroup.setContacts(contactList);
                            pendingGroup.setCachedCount(contactList.size());
                            // Breaking right after remove ends the for-each before its iterator
                            // advances again, which for ArrayList-style lists could otherwise
                            // throw ConcurrentModificationException.
                            break;
                        }
                    }
                    if (leaveUserId == AppState.myUserId) {
                        pendingGroup.setType(ContactGroup.TYPE_ON);
                    }
                    if (newAdmin > 0) {
                        pendingGroup.setOwnerId(newAdmin);
                    }
                    // The removed member, the type change and the new owner are all saved with
                    // this one updateGroup call.
                    AppState.daoHelper.updateGroup(pendingGroup);

                    int chatId = pendingGroup.getGroupId();
                    Date dateTime = new Date(created);
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The fixed-width yyyyMMddHHmmss string sorts in time order, which the
                    // lastMessage comparison below relies on.
                    String strDateTime = format.format(dateTime);

                    // save messages
                    IMMessage imMessage = new IMMessage(chatId, AppState.myUserId, content, strDateTime, 13, 3);
                    imMessage.setSendState(0);
                    // A leave sent by the local user gets state 1. Any other sender leaves it at
                    // 0, which counts as unread below.
                    if (from == AppState.myUserId) {
                        imMessage.setSendState(1);
                    }
                    imMessage.title = DateUtils.formatTime(dateTime);
                    // The packet's msgId (0 when absent) goes into chatType, created into
                    // expireTime and the sender id into width.
                    imMessage.chatType = localTaskId;
                    imMessage.expireTime = created;
                    imMessage.width = from;
                    // Inserting first gives the message its id. The chatTarget is attached
                    // afterwards by updateMessageConversation.
                    imMessage.msgId = AppState.dbHelper.insertMessage(imMessage);

                    // update conversation
                    Conversation conversation = AppState.dbHelper.findConversation(chatId, 3);
                    int chatTarget = 0;
                    boolean isLatest = true;
                    boolean isCreateNew = true;
                    // Starts at 1 when someone else sent the leave and 0 otherwise, plus the
                    // stored count, so a stored 2 becomes 3 for another member's leave.
                    int unreadCount = (imMessage.sendState == 1 ? 0 : 1);
                    if (conversation != null) {
                        isCreateNew = false;
                        chatTarget = conversation.sessionType;
                        // A stored lastMessage later than this one keeps the conversation
                        // unchanged, while the message is still stored against its sessionType.
                        if (strDateTime.compareTo(conversation.lastMessage) < 0) {
                            isLatest = false;
                        }
                        unreadCount += conversation.getMessageCount();
                    } else {
                        conversation = new Conversation();
                    }
                    if (isLatest) {
                        conversation.chatId = chatId;
                        conversation.title = content;
                        conversation.lastMessage = strDateTime;
                        conversation.sendStatus = 3;
                        conversation.position = 13;
                        conversation.visibility = 3;
                        conversation.setMessageCount(unreadCount);
                        conversation.avatarUrl = pendingGroup.getName();
                        conversation.extra = pendingGroup.getDescription();
                        conversation.draft = SeldeNiaUtils.formatMessageDate(strDateTime, AppState.appContext);
                        // syncTime is set only while it is still 0, and not when visibility equals
                        // AppState.pendingFiles and chatId equals AppState.pendingMessages
                        // together. It takes the created time for another user's leave and 0 for
                        // the local user's.
                        if (conversation.syncTime == 0L
                                && (conversation.visibility != AppState.pendingFiles
                                || conversation.chatId != AppState.pendingMessages)) {
                            if (imMessage.sendState == 0) {
                                conversation.syncTime = imMessage.expireTime;
                            } else {
                                conversation.syncTime = 0L;
                            }
                        }
                        if (isCreateNew) {
                            // For a new conversation, the value insertConversation returns becomes
                            // the message's chatTarget.
                            chatTarget = AppState.dbHelper.insertConversation(conversation);
                        } else {
                            AppState.dbHelper.updateConversation(conversation);
                        }
                    }
                    imMessage.chatTarget = chatTarget;
                    AppState.dbHelper.updateMessageConversation(imMessage);
                    BroadcastSender.broadcastIncomingMessageNotify(imMessage, from != AppState.myUserId);
                    // Notify to leave group
                    Intent intent = new Intent(NotifyAction.LEAVE_CHAT_GROUP.getKey());
                    intent.putExtra("groupId", groupId);
                    LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught.
            e.printStackTrace();
        }
    }

}
