/*
 * Applies a group-join packet. With response 0 it records the joiner in the stored group's member
 * list, stores a join system message, updates the group conversation and broadcasts the change;
 * any other response only broadcasts the join result. A joiner other than the local user must be
 * in ContactCache2, and the group must exist in the DAO. Otherwise the packet is parked in
 * PendingPacketQueues under the user id or the group id. The message is inserted first and linked
 * to its conversation afterwards with updateMessageConversation.
 */
package com.seldenia.chat.handle;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.broadcast.GroupBroadcaster;
import com.seldenia.cache.ContactCache2;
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

public final class GroupJoinHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            // group and msgId use getInteger with no default. A missing created time becomes the
            // current time in milliseconds, and a missing or zero sender becomes the local user.
            int response = packet.optInteger("r", 0);
            int groupId = packet.getInteger("group");
            int localTaskId = packet.getInteger("msgId");
            int fromId = packet.optInteger("from", 0);
            long created = packet.optLong("created", 0L);
            if (created == 0) {
                created = System.currentTimeMillis();
            }
            if (fromId == 0) {
                fromId = AppState.myUserId;
            }
            if (response == 0) {
                // Only positive ids other than the local user's are checked against the contact
                // cache.
                if (fromId > 0) {
                    if (fromId != AppState.myUserId) {
                        if (ContactCache2.SingletonHolder.getInstance().getContactById(fromId) == null) {
                            PendingPacketQueues.waitForUserInfo(fromId, packet);
                            return;
                        }
                    }
                }

                JSONArray members;
                // A packet with no parsed JSON body, or with no "members", is treated as an empty
                // member list, which takes the append path below.
                if (packet.json != null) {
                    members = packet.json.optJSONArray("members");
                } else {
                    members = null;
                }

                if (members == null) {
                    members = new JSONArray();
                }

                AzContact thisUser = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
                ContactGroup group = AppState.daoHelper.getGroup(groupId);
                if (group == null) {
                    // When the DAO has no such group, nothing is written and the packet waits
                    // under the group id.
                    PendingPacketQueues.waitForResolve(groupId, packet);
                } else {
                    String content;
                    // A non-empty "members" replaces the stored list. An empty one appends
                    // the joiner fromId unless it is already there, so [3, 8] becomes [3, 8, fromId].
                    if (members.length() > 0) {
                        group.setContactIdsJson(members.toString());
                        group.setType(ContactGroup.TYPE_OFF);
                        AppState.daoHelper.updateGroup(group);
                    } else {
                        try {
                            boolean isExisting = false;
                            // Any failure parsing the stored list or saving it is printed and
                            // skipped, and the join message is still stored below.
                            JSONArray existingList = new JSONArray(group.getContactIdsJson());
                            for (int index = 0; index < existingList.length(); index++) {
                                if (existingList.getInt(index) == fromId) {
                                    isExisting = true;
                                    break;
                                }
                            }
                            if (!isExisting) {
                                existingList.put(fromId);
                            }
                            group.setContactIdsJson(existingList.toString());
                            group.setType(ContactGroup.TYPE_OFF);
                            AppState.daoHelper.updateGroup(group);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String name;
                    if (fromId == 0 && fromId == AppState.myUserId) {
                        name = thisUser.getName();
                        fromId = AppState.myUserId;
                        content = AppState.appContext.getString(R.string.seldenia_join_to_group, name);
                    } else {
                        // The join text puts the joiner's cached name into the
                        // seldenia_join_to_group format string.
                        name = ContactCache2.SingletonHolder.getInstance().getContactById(fromId).getName();
                        content = AppState.appContext.getString(R.string.seldenia_join_to_group, name);
                    }

                    int chatId = group.getGroupId();
                    // created is in milliseconds. The formatted yyyyMMddHHmmss string sorts in
                    // time order, which the lastMessage comparison below relies on.
                    Date dateTime = new Date(created);
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    String strDateTime = format.format(dateTime);

                    IMMessage imMessage = new IMMessage(chatId, AppState.myUserId, content, strDateTime, 13, 3);
                    imMessage.setSendState(0);
                    if (fromId == AppState.myUserId) {
                        imMessage.setSendState(1);
                    }
                    imMessage.title = DateUtils.formatTime(dateTime);
                    imMessage.chatType = localTaskId;
                    // expireTime holds the created time, and width holds the joiner id.
                    imMessage.expireTime = created;
                    imMessage.width = fromId;
                    // The message is inserted before its conversation is known. Its returned id
                    // becomes msgId, and chatTarget is written later by updateMessageConversation.
                    imMessage.msgId = AppState.dbHelper.insertMessage(imMessage);
                    // update conversation
                    Conversation conversation = AppState.dbHelper.findConversation(chatId, 3);
                    int chatTarget = 0;
                    boolean isLatest = true;
                    boolean isCreateNew = true;
                    // The unread count is only carried over from the stored conversation, so a
                    // join message never raises it: a stored 4 stays 4.
                    int unreadCount = 0;
                    if (conversation != null) {
                        isCreateNew = false;
                        chatTarget = conversation.sessionType;
                        if (strDateTime.compareTo(conversation.lastMessage) < 0) {
                            isLatest = false;
                        }
                        unreadCount = conversation.getMessageCount();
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
                        conversation.avatarUrl = group.getName();
                        conversation.extra = group.getDescription();
                        conversation.draft = SeldeNiaUtils.formatMessageDate(strDateTime, AppState.appContext);
                        if (conversation.syncTime == 0L
                                && (conversation.visibility != AppState.pendingFiles
                                || conversation.chatId != AppState.pendingMessages)) {
                            // A join by someone else (state 0) sets syncTime to the created time,
                            // and a local join sets it to 0. The outer test fills it only while it
                            // is still 0, and skips it when visibility equals
                            // AppState.pendingFiles and chatId equals AppState.pendingMessages
                            // together.
                            if (imMessage.sendState == 0) {
                                conversation.syncTime = imMessage.expireTime;
                            } else {
                                conversation.syncTime = 0L;
                            }
                        }
                        if (isCreateNew) {
                            chatTarget = AppState.dbHelper.insertConversation(conversation);
                        } else {
                            AppState.dbHelper.updateConversation(conversation);
                        }
                    }
                    // chatTarget is the stored conversation's sessionType, or the value
                    // insertConversation returned for a new one.
                    imMessage.chatTarget = chatTarget;
                    AppState.dbHelper.updateMessageConversation(imMessage);
                    // Three broadcasts go out in order: the join result with the response and
                    // joiner, the group info for the id, and the message notice, flagged when
                    // someone else joined.
                    GroupBroadcaster.broadcastJoinGroup(groupId, response, fromId);
                    GroupBroadcaster.broadcastGroupInfo(groupId);
                    BroadcastSender.broadcastIncomingMessageNotify(imMessage, fromId != AppState.myUserId);
                }
            } else {
                // A non-zero response changes no stored data. Here fromId is the packet's sender,
                // or the local user when absent.
                GroupBroadcaster.broadcastJoinGroup(groupId, response, fromId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
