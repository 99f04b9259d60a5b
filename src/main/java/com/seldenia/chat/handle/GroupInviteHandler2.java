/*
 * Turns a successful group-invite packet (response 0) into a stored system message and an updated
 * group conversation. Before writing anything it checks ContactCache2 in order: the admin, every
 * id in "members", every id in "invited", and finally the inviter. The first unknown id is marked
 * on the cached ContactGroup and the packet is parked in PendingPacketQueues, while each known id
 * has its mark cleared. Once all are known, CreateGroupHandler.checkGroupOwner passes, and the
 * inviter is not the local user, the stored group gets the new member list and the message is
 * built and stored. The conversation is then written and two broadcasts go out.
 */
package com.seldenia.chat.handle;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.broadcast.GroupBroadcaster;
import com.seldenia.cache.ContactCache2;
import com.seldenia.cache.GroupInfoCache;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public final class GroupInviteHandler2 extends PacketHandler {


    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            // check group invite response
            int responseState = packet.optInteger("r",0);
            // Any non-zero response code ends handling with no effect.
            if (responseState == 0) {

                // "members" and "invited" are read as JSON arrays of user ids. from, group and
                // admin use getInteger with no default, while a missing msgId becomes 0.
                JSONArray selectedUsers = (JSONArray) packet.getValue("members");
                JSONArray invitedUsers = (JSONArray) packet.getValue("invited");
                int from = packet.getInteger("from");
                int group = packet.getInteger("group");
                int admin = packet.getInteger("admin");
                int localTaskId = packet.optInteger("msgId",0);

                if (CreateGroupHandler.checkGroupState(group, packet)) {
                    ContactGroup contactGroup = GroupInfoCache.GroupInfoCacheHolder.getInstance().getOrCreateGroupInfo(group);
                    // check owner existing
                    if (ContactCache2.SingletonHolder.getInstance().getContactById(admin) != null) {
                        contactGroup.removeSelectedId(admin);
                    } else {
                        contactGroup.addSelectedId(admin);
                        PendingPacketQueues.waitForUserInfo(admin, packet);
                        return;
                    }
                    // check members
                    for (int index = 0; index < selectedUsers.length(); index++) {
                        int userId = selectedUsers.getInt(index);
                        if (ContactCache2.SingletonHolder.getInstance().getContactById(userId) == null) {
                            contactGroup.addSelectedId(userId);
                            PendingPacketQueues.waitForUserInfo(userId, packet);
                            return;
                        } else {
                            contactGroup.removeSelectedId(userId);
                        }
                    }
                    for (int index = 0; index < invitedUsers.length(); index++) {
                        int userId = invitedUsers.getInt(index);
                        if (ContactCache2.SingletonHolder.getInstance().getContactById(userId) == null) {
                            contactGroup.addSelectedId(userId);
                            PendingPacketQueues.waitForUserInfo(userId, packet);
                            return;
                        } else {
                            contactGroup.removeSelectedId(userId);
                        }
                    }
                    // checking inviter
                    AzContact inviter = ContactCache2.SingletonHolder.getInstance().getContactById(from);
                    if (inviter != null) {
                        contactGroup.removeSelectedId(from);
                        // Both the owner check and a non-local inviter are needed. Otherwise
                        // nothing is stored or broadcast, even though the marks above were
                        // cleared.
                        if (CreateGroupHandler.checkGroupOwner(group, packet) && inviter.getState() != AppState.myUserId) {
                            ContactGroup pendingGroup = AppState.daoHelper.getGroup(group);
                            // The packet's members replace the stored member list as a JSON
                            // string, and the cached count becomes their number, e.g. [3, 8, 12]
                            // gives 3.
                            pendingGroup.setContactIdsJson(selectedUsers.toString());
                            pendingGroup.setType(ContactGroup.TYPE_OFF);
                            pendingGroup.setCachedCount(selectedUsers.length());
                            AppState.daoHelper.updateGroup(pendingGroup);
                            // build content
                            String content = inviter.getName() + " " + AppState.appContext.getString(R.string.seldenia_invited_the_group);
                            for (int index = 0; index < invitedUsers.length(); index++) {
                                try {
                                    int id = invitedUsers.getInt(index);
                                    AzContact user = ContactCache2.SingletonHolder.getInstance().getContactById(id);
                                    if (user != null) {
                                        content = content + " " + user.getName();
                                    }
                                    // A comma follows every index but the last, whether or not
                                    // that entry's name was found.
                                    if (index < (invitedUsers.length() - 1)) {
                                        content = content + ",";
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // remove last comma
                            if (content.charAt(content.length() - 1) == ',') {
                                content = content.substring(0, content.length() - 1);
                            }
                            // A group whose getPendingCount() is 1 gets the channel wording; any
                            // other count gets the group wording.
                            if (pendingGroup != null && pendingGroup.getPendingCount() == 1) {
                                content = content + " " + AppState.appContext.getString(R.string.seldenia_to_channel);
                            } else {
                                content = content + " " + AppState.appContext.getString(R.string.seldenia_to_group);
                            }
                            // save messages
                            int chatId = pendingGroup.getGroupId();
                            Date dateTime = new Date();
                            // The fixed-width yyyyMMddHHmmss string sorts in time order, which the
                            // plain string comparison with the conversation's lastMessage below
                            // relies on.
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                            String strDateTime = format.format(dateTime);
                            IMMessage imMessage = new IMMessage(chatId, AppState.myUserId, content, strDateTime, 13, 3);
                            imMessage.setSendState(0);
                            // Inside this branch the inviter is never the local user, so the state
                            // set above stays 0 and the message counts as unread.
                            if (inviter.getState() == AppState.myUserId) {
                                imMessage.setSendState(1);
                            }
                            imMessage.title = DateUtils.formatTime(dateTime);
                            // The packet's msgId (0 when absent) is stored in both chatType and
                            // msgId, and width holds the inviter id.
                            imMessage.chatType = localTaskId;
                            imMessage.msgId = localTaskId;
                            imMessage.width = inviter.getState();

                            // The lookup key 3 is the same value written to visibility below.
                            Conversation conversation = AppState.dbHelper.findConversation(chatId, 3);
                            int chatTarget = 0;
                            boolean isLatest = true;
                            boolean isCreateNew = true;
                            // Starts at 1 for a state-0 message and 0 otherwise, then adds the
                            // stored count, so a conversation holding 4 unread becomes 5.
                            int unreadCount = (imMessage.sendState == 1 ? 0 : 1);
                            if (conversation != null) {
                                isCreateNew = false;
                                chatTarget = conversation.sessionType;
                                // If the stored conversation already has a later lastMessage, it
                                // is left untouched, but the message is still inserted against its
                                // sessionType.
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
                                // syncTime is set only while it is still 0. It is skipped when
                                // visibility equals AppState.pendingFiles and chatId equals
                                // AppState.pendingMessages at the same time.
                                if (conversation.syncTime == 0L
                                        && (conversation.visibility != AppState.pendingFiles || conversation.chatId != AppState.pendingMessages)) {
                                    conversation.syncTime = imMessage.expireTime;
                                }
                                if (isCreateNew) {
                                    // For a new conversation, the value returned by
                                    // insertConversation becomes the message's chatTarget.
                                    chatTarget = AppState.dbHelper.insertConversation(conversation);
                                } else {
                                    AppState.dbHelper.updateConversation(conversation);
                                }
                            }
                            imMessage.chatTarget = chatTarget;
                            AppState.dbHelper.insertMessage(imMessage);
                            // The flag tells the notifier whether the inviter is someone other
                            // than the local user.
                            BroadcastSender.broadcastIncomingMessageNotify(imMessage, inviter.getState() != AppState.myUserId);
                            GroupBroadcaster.broadcastInviteGroup(group);
                        }
                    } else {
                        // unknown inviter: request user info and keep the packet pending
                        contactGroup.addSelectedId(from);
                        PendingPacketQueues.waitForUserInfo(from, packet);
                    }
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught here; other exceptions propagate to the caller.
            e.printStackTrace();
        }
    }
}
