/*
 * Turns one page of synced chat messages carried by a packet into stored messages: rows that
 * already exist are updated or deleted, and new ones are collected and inserted in one batch.
 * handle parses the packet and calls processMessages with mode 1. Mode 0, the other caller's path,
 * adds call handling, delivered acknowledgements and a completion signal on the last page. When a
 * needed contact or group is not yet known, the packet is queued for user info and parked in
 * pendingByKey, and that page stops at once. A pass that reaches the end clears its own parked
 * entry, then updates the conversation row, listeners and broadcasts. The static maps are shared
 * by every call and are keyed by chat.
 */
package com.seldenia.chat.sync;

import android.content.ContentValues;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.R;
import com.seldenia.UserProfile;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.broadcast.GroupBroadcaster;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.chat.handle.CreateGroupHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state. pendingByKey is keyed by chatType and chatId joined with an underscore,
 * for example "3_42". Each of its values maps the first msgId of a parked page to that page's
 * packet.
 */
public final class MessageSyncHandler extends PacketHandler {
    /**
     * Cache messages that waiting for some user info
     * Related with message done
     */
    public static Map<String, Map<Integer, Packet>> pendingByKey = new HashMap<>();
    /**
     * Per chatId, holds the created time of the earliest unread message seen so far. A value of 0
     * means none has been seen yet. It is copied into the conversation's syncTime at the end of
     * each pass.
     */
    public static Map<Integer, Long> lastUnreadCreated = new HashMap<>();
    /**
     * Per chatId, holds the newest group notification time applied. A notification changes stored
     * membership only when an entry already exists and is older than that notification.
     */
    public static Map<Integer, Long> lastNotifyTime = new HashMap<>();

    /**
     * Creates the inner map on first use. A second packet with the same msgId under the same key
     * replaces the first. Callers pass the page's first msgId, so one entry stands for a whole
     * page.
     */
    private static void cachePending(Packet packet, String key, int msgId) {
        Map<Integer, Packet> packetMap = pendingByKey.get(key);
        if (packetMap == null) {
            packetMap = new HashMap<>();
        }
        packetMap.put(msgId, packet);
        pendingByKey.put(key, packetMap);
    }

    @Override
    public final void handle(Packet packet) {
        // The fields read by processMessages are only available once the JSON has been parsed.
        packet.parseJson();
        // Mode 1 skips call handling and delivered acknowledgements. Instead, the last page (done
        // == 1) triggers a request for the unread messages.
        processMessages(packet, 1);
    }

    /**
     * Mode 0 and mode 1 differ only where the mode is tested below. Any early return from a
     * missing contact leaves the conversation, listeners, batch insert and pending-map cleanup
     * untouched for this pass. Updates already written by updateMessage in earlier iterations stay
     * in the database.
     */
    public static void processMessages(Packet packet, int mode) {
        try {
            boolean needBroadcast = false;
            int firstMsgId = 0;
            long lastMsgUnread = 0;
            // page info
            int done = packet.getInteger("done");

            // head
            int type = packet.getInteger("type");
            // Only chat types 1, 3 and 4 get special handling below. For any other value, the
            // contact checks and the sender/receiver remapping are skipped.
            int chatType = ConversationListProcessor.mapChatType(type);
            int chatId = packet.getInteger("chatId");

            // message list
            JSONArray msgList = (JSONArray) packet.getValue("list");
            // sentMessages gets every message updated or created in this page. receivedMessages
            // gets only the unread subset. needInsertMessages gets only messages with no existing
            // row. Deleted messages go into none of them.
            ArrayList<IMMessage> sentMessages = new ArrayList<>();
            ArrayList<IMMessage> receivedMessages = new ArrayList<>();
            ArrayList<IMMessage> needInsertMessages = new ArrayList<>();
            long largestCreatedTime = 0;
            // Starts at 0, so a page whose modified values are all missing or 0 never raises the
            // conversation's createTime.
            long maxModified = 0;
            for (int i = 0; i < msgList.length(); ++i) {
                JSONObject jMessage = msgList.getJSONObject(i);
                // base
                long created = jMessage.getLong("created");
                int toId = jMessage.optInt("receiverId");
                int msgId = jMessage.getInt("msgId");
                // The first msgId of the page keys both the parking and the later cleanup. An
                // empty list leaves it at 0, so nothing is parked or cleared.
                if (i == 0)
                    firstMsgId = msgId;
                int fromId = jMessage.getInt("senderId");
                int from = jMessage.optInt("from");
                int status = ConversationListProcessor.mapMessageStatus(jMessage.getInt("status"), fromId);
                int serviceType = jMessage.getInt("serviceType");
                // A missing deleted flag counts as 0, so the message is kept.
                int deleted = jMessage.optInt("deleted", 0);
                long modified = jMessage.optLong("modified");
                int broadcastMessage = jMessage.optInt("broadcast", 0);
                // Takes the maximum over the page. For example, modified values 5, 9, 7 leave
                // maxModified at 9.
                if (modified > maxModified) {
                    maxModified = modified;
                }

                int conversationMsgType = jMessage.optInt("type", 0);
                // The resolved type picks which JSON fields the switch below reads. It is also
                // stored as the message's msgType.
                int conversationType = ConversationListProcessor.resolveConversationType(serviceType, fromId, conversationMsgType);

                // content
                String title = "";
                String content = "";
                double progress = 0;
                String width = "";
                String height = "";
                int fileLength = 0; // (local)offset
                String fileName = "";
                String jumpUrl = "";
                String tag = "";
                int catId = 0;

                // Group chat. If the group state check fails, the whole packet is parked under
                // this chat and the page stops. It is parked even if earlier messages in the page
                // were already processed.
                if (chatType == 3) {
                    if (!CreateGroupHandler.checkGroupState(toId, packet)) {
                        cachePending(packet, chatType + "_" + chatId, firstMsgId);
                        return;
                    }
                    // Messages sent by the current user need no sender lookup. Anyone else must
                    // already be in the contact cache.
                    if (fromId != AppState.myUserId) {
                        AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(fromId);
                        if (contact == null) {
                            // wait for user info
                            PendingPacketQueues.waitForUserInfo(fromId, packet);
                            cachePending(packet, chatType + "_" + chatId, firstMsgId);
                            return;
                        }
                    }
                } else if (chatType == 1) {
                    // The other party is the receiver when the current user sent the message, and
                    // the sender otherwise.
                    int partnerId = fromId == AppState.myUserId ? toId : fromId;
                    AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(partnerId);
                    if (contact == null) {
                        // wait for user info
                        PendingPacketQueues.waitForUserInfo(partnerId, packet);
                        cachePending(packet, chatType + "_" + chatId, firstMsgId);
                        return;
                    }
                    // Only one-to-one chats get a title. For other chat types the stored address
                    // stays empty.
                    title = contact.getName();
                }

                // parse content by message type
                switch (conversationType) {
                    case 1:
                    case 2:
                        content = jMessage.optString("msg");
                        break;
                    case 3:
                    case 11:
                        fileName = jMessage.optString("fileName");
                        fileLength = jMessage.optInt("fileLength");
                        jumpUrl = jMessage.optString("url");

                        // The size values are kept as strings and later stored in localFile and
                        // remoteUrl.
                        width = jMessage.optString("width");
                        height = jMessage.optString("height");
                        break;
                    case 9:
                    case 10:
                        tag = jMessage.optString("imgName");
                        catId = jMessage.optInt("catId");
                        jumpUrl = jMessage.optString("url");
                        break;
                    case 7:
                    case 12:
                        progress = jMessage.optDouble("duration");
                        fileLength = jMessage.optInt("fileLength");
                        fileName = jMessage.optString("fileName");
                        jumpUrl = jMessage.optString("url");
                        break;
                    case 5:
                    case 6:
                        content = jMessage.optString("addr");

                        // The coordinates reuse the width and height slots, so they also end up in
                        // localFile and remoteUrl.
                        width = jMessage.optString("lat");
                        height = jMessage.optString("long");
                        break;
                    case 14:
                    case 15:
                        fileLength = jMessage.optInt("fileLength");
                        fileName = jMessage.optString("fileName");
                        jumpUrl = jMessage.optString("url");
                        break;
                    // Notification messages. content is built from contact names and string
                    // resources. A serviceType that matches none of the four codes leaves content
                    // empty.
                    case 13:
                        int service = jMessage.getInt("serviceType");
                        if (service == ServiceType.MAKE_CHAT_GROUP_NOTIFICATION.code) {
                            int owner = jMessage.getInt("admin");
                            JSONArray invites = jMessage.getJSONArray("members");
                            AzContact user = ContactCache2.SingletonHolder.getInstance().getContactById(owner);
                            // The creator must be cached before the text can be built.
                            if (user == null) {
                                // wait for user info
                                PendingPacketQueues.waitForUserInfo(owner, packet);
                                cachePending(packet, chatType + "_" + chatId, firstMsgId);
                                return;
                            }
                            List<AzContact> contacts = new ArrayList<>();
                            // Every invited member must be cached. The first missing one parks the
                            // whole packet, and the collected list is discarded.
                            for (int j = 0; j < invites.length(); ++j) {
                                int userId = invites.getInt(j);
                                AzContact inviteContact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
                                if (inviteContact == null) {
                                    // wait for user info
                                    PendingPacketQueues.waitForUserInfo(userId, packet);
                                    cachePending(packet, chatType + "_" + chatId, firstMsgId);
                                    return;
                                }
                                contacts.add(inviteContact);
                            }

                            AzContact ownerContact = ContactCache2.SingletonHolder.getInstance().getContactById(owner);
                            if (ownerContact == null) {
                                ownerContact = ContactCache2.SingletonHolder.getInstance().getContactById(owner);
                            }
                            String adminAddress = "";
                            // If the owner has no usable name, adminAddress stays empty and the
                            // text begins with a space.
                            if (ownerContact != null && ownerContact.getName() != null && ownerContact.getName().length() > 0) {
                                adminAddress = ownerContact.getName();
                            }
                            String format = adminAddress + " " + AppState.appContext.getString(R.string.seldenia_created_the_group);

                            int groupId = jMessage.getInt("group");
                            // The group name is appended only when the group is stored locally.
                            ContactGroup group = AppState.daoHelper.getGroup(groupId);
                            if (group != null) {
                                format += " " + group.getName();
                            }
                            content = format;
                        } else if (service == ServiceType.INVITE_CHAT_GROUP_NOTIFICATION.code) {
                            boolean groupChanged = false;
                            // The membership update below runs only if an entry for this chat
                            // already exists and is older than the notification's time. The newer
                            // time is recorded first.
                            if (lastNotifyTime.containsKey(chatId) && lastNotifyTime.get(chatId) < jMessage.optLong("time")) {
                                lastNotifyTime.put(chatId, jMessage.optLong("time"));
                                groupChanged = true;
                            }

                            int owner = jMessage.getInt("admin");
                            // The inviter comes from the from field. owner is checked only for
                            // presence in the cache.
                            int admin = jMessage.getInt("from");
                            JSONArray invites = jMessage.getJSONArray("invited");
                            JSONArray members = jMessage.getJSONArray("members");
                            AzContact user = ContactCache2.SingletonHolder.getInstance().getContactById(owner);
                            if (user == null) {
                                // wait for user info
                                PendingPacketQueues.waitForUserInfo(owner, packet);
                                cachePending(packet, chatType + "_" + chatId, firstMsgId);
                                return;
                            }

                            AzContact adminContact = ContactCache2.SingletonHolder.getInstance().getContactById(admin);
                            if (adminContact == null) {
                                // wait for user info
                                PendingPacketQueues.waitForUserInfo(admin, packet);
                                cachePending(packet, chatType + "_" + chatId, firstMsgId);
                                return;
                            }

                            List<AzContact> contacts = new ArrayList<>();
                            // Invitees and current members must all be cached before anything
                            // changes. One missing id parks the packet.
                            for (int j = 0; j < invites.length(); ++j) {
                                int userId = invites.getInt(j);
                                AzContact inviteContact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
                                if (inviteContact == null) {
                                    // wait for user info
                                    PendingPacketQueues.waitForUserInfo(userId, packet);
                                    cachePending(packet, chatType + "_" + chatId, firstMsgId);
                                    return;
                                }
                                contacts.add(inviteContact);
                            }

                            List<AzContact> memberContacts = new ArrayList<>();
                            for (int j = 0; j < members.length(); ++j) {
                                int userId = members.getInt(j);
                                AzContact memberContact = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
                                if (memberContact == null) {
                                    // wait for user info
                                    PendingPacketQueues.waitForUserInfo(userId, packet);
                                    cachePending(packet, chatType + "_" + chatId, firstMsgId);
                                    return;
                                }
                                memberContacts.add(memberContact);
                            }

                            String adminAddress = adminContact.getName();
                            String format = adminAddress + " " + AppState.appContext.getString(R.string.seldenia_invited_the_group);
                            // Names are joined with commas after the resource text. For example,
                            // invitees B and C give "A <invited> B, C".
                            for (int j = 0; j < contacts.size(); ++j) {
                                format += " " + contacts.get(j).getName();
                                if (j < contacts.size() - 1) {
                                    format += ",";
                                }
                            }
                            // Drops one trailing comma if the text ends with one. The text always
                            // has at least the resource part, so charAt never sees an empty
                            // string.
                            if (format.charAt(format.length() - 1) == ',') {
                                format = format.substring(0, format.length() - 1);
                            }
                            int groupId = jMessage.getInt("group");
                            ContactGroup group = AppState.daoHelper.getGroup(groupId);
                            // The stored member list and cached count are replaced with the full
                            // members array only when this notification is newer. needBroadcast
                            // then asks for a group-info broadcast at the end.
                            if (groupChanged && group != null) {
                                group.setContacts(memberContacts);
                                group.setCachedCount(memberContacts.size());
                                AppState.daoHelper.updateGroup(group);
                                needBroadcast = true;
                            }
                            // A pending count of exactly 1 selects the channel wording; anything
                            // else, or a group not stored locally, selects the group wording.
                            if (group != null && group.getPendingCount() == 1) {
                                format += " " + AppState.appContext.getString(R.string.seldenia_to_channel);
                            } else {
                                format += " " + AppState.appContext.getString(R.string.seldenia_to_group);
                            }
                            content = format;
                        } else if (service == ServiceType.LEAVE_CHAT_GROUP_NOTIFICATION.code) {
                            boolean groupChanged = false;
                            // Same rule as for invites, but this notification is timed by created
                            // instead of time.
                            if (lastNotifyTime.containsKey(chatId) && lastNotifyTime.get(chatId) < jMessage.optLong("created")) {
                                lastNotifyTime.put(chatId, jMessage.optLong("created"));
                                groupChanged = true;
                            }

                            int owner = jMessage.getInt("admin");
                            int leaver = jMessage.getInt("leaveUser");
                            // quiter is the user who performed the action and leaver is the user
                            // who left. They are equal when someone left on their own.
                            int quiter = jMessage.getInt("from");

                            AzContact quitUser = ContactCache2.SingletonHolder.getInstance().getContactById(quiter);
                            if (quitUser == null) {
                                // wait for user info
                                PendingPacketQueues.waitForUserInfo(quiter, packet);
                                cachePending(packet, chatType + "_" + chatId, firstMsgId);
                                return;
                            }

                            AzContact leaveUser = ContactCache2.SingletonHolder.getInstance().getContactById(leaver);
                            if (leaveUser == null) {
                                // wait for user info
                                PendingPacketQueues.waitForUserInfo(leaver, packet);
                                cachePending(packet, chatType + "_" + chatId, firstMsgId);
                                return;
                            }

                            int groupId = jMessage.getInt("group");
                            ContactGroup group = AppState.daoHelper.getGroup(groupId);
                            if (group != null) {
                                List<AzContact> contacts = group.getContacts();
                                for (AzContact contact : contacts) {
                                    // Matches the leaver against each contact's getState value,
                                    // and only when the notification is newer. The break right
                                    // after remove ends the loop, so the list is never iterated
                                    // again after it is changed.
                                    if (leaver == contact.getState() && groupChanged) {
                                        contacts.remove(contact);
                                        group.setContacts(contacts);
                                        group.setCachedCount(contacts.size());
                                        // If the current user left, the group's type is set to
                                        // TYPE_ON.
                                        if (leaver == AppState.myUserId)
                                            group.setType(ContactGroup.TYPE_ON);
                                        // A positive admin id replaces the stored owner. 0 or a
                                        // negative id keeps the current owner.
                                        if (owner > 0) {
                                            group.setOwnerId(owner);
                                        }
                                        AppState.daoHelper.updateGroup(group);
                                        needBroadcast = true;
                                        break;
                                    }
                                }
                            }

                            String quitAddress = quitUser.getName();
                            String leaveAddress = leaveUser.getName();

                            String format;
                            // Equal ids produce a leave message. Different ids produce "quitter
                            // <kick> leaver".
                            if (leaver == quiter) {
                                if (group != null && group.getPendingCount() == 1) {
                                    format = quitAddress + " " + AppState.appContext.getString(R.string.seldenia_leave_from_channel);
                                } else {
                                    format = quitAddress + " " + AppState.appContext.getString(R.string.seldenia_leave_from_group);
                                }
                            } else {
                                format = quitAddress + " " + AppState.appContext.getString(R.string.seldenia_kick_member) + " " + leaveAddress;
                            }
                            content = format;
                        } else if (service == ServiceType.CHAT_GROUP_RENAME_NOTIFICATION.code) {
                            int sender = jMessage.getInt("from");
                            String newName = jMessage.getString("name");
                            AzContact user = ContactCache2.SingletonHolder.getInstance().getContactById(sender);
                            if (user == null) {
                                // wait for user info
                                PendingPacketQueues.waitForUserInfo(sender, packet);
                                cachePending(packet, chatType + "_" + chatId, firstMsgId);
                                return;
                            }

                            int groupId = jMessage.getInt("group");
                            ContactGroup group = AppState.daoHelper.getGroup(groupId);
                            // The stored group is renamed only when the name really differs, which
                            // avoids a write and a broadcast for a repeated notification.
                            if (group != null && !newName.equals(group.getName())) {
                                group.setName(newName);
                                AppState.daoHelper.updateGroup(group);
                                needBroadcast = true;
                            }

                            String senderAddress = user.getName();

                            String format;
                            if (group != null && group.getPendingCount() == 1) {
                                format = senderAddress + " " + AppState.appContext.getString(R.string.seldenia_rename_channel_to) + " " + newName;
                            } else {
                                format = senderAddress + " " + AppState.appContext.getString(R.string.seldenia_rename_group_to) + " " + newName;
                            }
                            content = format;
                        }
                        break;
                }

                // created is treated as milliseconds since the epoch by java.util.Date.
                Date receivedDate = new Date(created);
                String showTime = DateUtils.formatTimestamp(receivedDate);

                // An existing row, looked up by the server msgId, decides between update/delete
                // and insert.
                IMMessage message = AppState.dbHelper.findMessageByMsgId(msgId);
                if (message != null) {
                    // A deleted flag of 1 removes the stored row. Any other value, even one other
                    // than 0, falls through to an update.
                    if (deleted == 1) {
                        AppState.dbHelper.deleteMessage(msgId);
                    } else {
                        // Fields are filled as this code uses them: address gets the title,
                        // duration the mapped status, localPath the formatted timestamp, msgType
                        // the conversation type and msgStatus the chat type.
                        message.address = title;
                        message.duration = status;
                        message.localPath = showTime;
                        message.title = DateUtils.formatTime(receivedDate);
                        message.msgType = conversationType;
                        message.msgStatus = chatType;

                        // In group chats, a message from someone else is stored with fromId set to
                        // the receiverId value and toId set to the current user. Messages in type
                        // 4 chats are stored as sent by the current user to chatId.
                        if (chatType == 1) {
                            message.fromId = fromId;
                            message.toId = toId;
                        } else if (chatType == 3) {
                            if (fromId != AppState.myUserId) {
                                message.toId = AppState.myUserId;
                                message.fromId = toId;
                            } else {
                                message.toId = toId;
                                message.fromId = AppState.myUserId;
                            }
                        } else if (chatType == 4) {
                            message.fromId = AppState.myUserId;
                            message.toId = chatId;
                        }
                        // Own messages get send state 1. Others get the mapped status, and that
                        // state later decides whether the message counts as unread.
                        if (fromId == AppState.myUserId) {
                            message.setSendState(1);
                        } else {
                            message.setSendState(status);
                        }
                        message.offset = fileLength;
                        message.content = content;
                        message.progress = progress;
                        // content precedence: the parsed content, then fileName if it is
                        // non-empty, then the formatted duration if progress > 0.
                        if (fileName.length() > 0) {
                            message.content = fileName;
                        }
                        if (progress > 0) {
                            // The cast applies before the multiply. A duration of 65.7 becomes 65
                            // × 1000 = 65000 ms.
                            message.content = SeldeNiaUtils.formatMinutesSeconds((long) progress * 1000);
                        }
                        message.jumpUrl = jumpUrl;
                        message.tag = tag;
                        message.extraType = catId;
                        message.chatTarget = chatId;
                        // mimeType takes the parsed content string, not the fileName or duration
                        // that may have replaced message.content above.
                        message.mimeType = content;
                        message.localFile = width;
                        message.remoteUrl = height;
                        message.width = from;
                        // An existing thumbnail is kept; only an empty or missing one is filled
                        // from jumpUrl.
                        if (message.thumbnail == null || message.thumbnail.length() == 0) {
                            message.thumbnail = jumpUrl;
                        }
                        message.expireTime = created;
                        message.priorityLevel = broadcastMessage;

                        // Existing rows are written one at a time here, while new rows wait for
                        // the batch insert after the loop.
                        AppState.dbHelper.updateMessage(message);

                        sentMessages.add(message);
                        // handle call
                        if (mode == 0) {
                            // Only the mode 0 path passes messages to the call manager.
                            AppState.callManager.handleIncomingMessage(message);
                        }

                        // check unread
                        if (message.sendState == 0) {
                            receivedMessages.add(message);
                            // lastMsgUnread is the newest created time among the unread messages
                            // in this page.
                            lastMsgUnread = lastMsgUnread < created ? created : lastMsgUnread;

                            if (!lastUnreadCreated.containsKey(chatId)) {
                                lastUnreadCreated.put(chatId, 0L);
                            }
                            long lastTime = lastUnreadCreated.get(chatId);
                            // Keeps the earliest unread time per chat. For example, a stored 0
                            // becomes 500, then 300 replaces 500, and a later 700 does not.
                            if ((lastTime == 0 || lastTime > created)) {
                                SeldeNiaUtils.getInitials("+++++++++++++++++++lastMsgUnread=" + created);
                                lastUnreadCreated.put(chatId, created);
                            }
                        }
                    }
                } else if (deleted == 0) {
                    IMMessage newMessage = new IMMessage(fromId, toId, content,
                            showTime, conversationType, chatType);
                    // The server msgId is stored in the chatType field of the new message.
                    newMessage.chatType = msgId;
                    newMessage.address = title;
                    if (fromId == AppState.myUserId) {
                        newMessage.setSendState(1);
                    } else {
                        newMessage.setSendState(status);
                    }

                    newMessage.duration = status;
                    newMessage.title = DateUtils.formatTime(receivedDate);
                    if (chatType == 1) {
                        newMessage.fromId = fromId;
                        newMessage.toId = toId;
                    } else if (chatType == 3) {
                        if (fromId != AppState.myUserId) {
                            newMessage.toId = AppState.myUserId;
                            newMessage.fromId = toId;
                        } else {
                            newMessage.toId = toId;
                            newMessage.fromId = AppState.myUserId;
                        }
                    } else if (chatType == 4) {
                        newMessage.fromId = AppState.myUserId;
                        newMessage.toId = chatId;
                    }
                    newMessage.offset = fileLength;
                    newMessage.content = content;
                    if (fileName.length() > 0) {
                        newMessage.content = fileName;
                    }
                    newMessage.progress = progress;
                    if (progress > 0) {
                        newMessage.content = SeldeNiaUtils.formatMinutesSeconds((long) progress * 1000);
                    }
                    newMessage.jumpUrl = jumpUrl;
                    newMessage.tag = tag;
                    newMessage.extraType = catId;
                    newMessage.chatTarget = chatId;
                    newMessage.mimeType = content;
                    newMessage.localFile = width;
                    newMessage.remoteUrl = height;
                    newMessage.width = from;
                    // New messages always take jumpUrl as their thumbnail, unlike the update path.
                    newMessage.thumbnail = jumpUrl;
                    newMessage.expireTime = created;
                    newMessage.priorityLevel = broadcastMessage;

                    // New messages are inserted together after the loop, so an early return inside
                    // the loop leaves them unsaved.
                    needInsertMessages.add(newMessage);
                    sentMessages.add(newMessage);
                    // handle call
                    if (mode == 0) {
                        AppState.callManager.handleIncomingMessage(newMessage);
                    }

                    // check unread
                    if (newMessage.sendState == 0) {
                        receivedMessages.add(newMessage);
                        lastMsgUnread = lastMsgUnread < created ? created : lastMsgUnread;

                        if (!lastUnreadCreated.containsKey(chatId)) {
                            lastUnreadCreated.put(chatId, 0L);
                        }
                        long lastTime = lastUnreadCreated.get(chatId);
                        if ((lastTime == 0 || lastTime > created)) {
                            SeldeNiaUtils.getInitials("+++++++++++++++++++lastMsgUnread=" + created);
                            lastUnreadCreated.put(chatId, created);
                        }
                    }
                }
                // Set last created
                largestCreatedTime = (i == msgList.length() - 1) ? created : largestCreatedTime;
            }

            if (needInsertMessages.size() > 0) {
                // A single batch insert covers all new messages in the page.
                AppState.dbHelper.insertMessages(needInsertMessages);
            }

            if (mode == 0 && sentMessages.size() > 0) {
                // Only mode 0 acknowledges delivery, and only when at least one message was
                // updated or created.
                ChatPacketSender.sendDeliveredMessages(sentMessages, chatId, largestCreatedTime, chatType);
            }

            Conversation conversation = AppState.dbHelper.findConversation(chatId, chatType);
            // The conversation's createTime only moves forward, up to the page's largest modified
            // time.
            if (conversation != null && conversation.createTime < maxModified) {
                conversation.createTime = maxModified;
                // update max unread created
                ContentValues values = new ContentValues();
                values.put("first_msg_unread_created", Long.valueOf(conversation.createTime));
                // Writes the new value to first_msg_unread_created in the conversations_v2 row
                // whose id equals the conversation's sessionType.
                AppState.dbHelper.writableDb.update("conversations_v2", values, "id = ?", new String[]{String.valueOf(conversation.sessionType)});
            }

            if (done == 1 && mode == 1) {
                // In mode 1, the last page triggers a request for the chat's unread messages.
                ChatPacketSender.listUnreadMessages(chatId, chatType);
            }

            // All messages received done if receive done and no pending messages
            Map<Integer, Packet> packetMap = pendingByKey.get(chatType + "_" + chatId);
            if (packetMap != null && firstMsgId > 0) {
                packetMap.remove(firstMsgId);
            }

            // Listeners see the messages from this page only when a conversation row exists.
            if (SeldeNiaSdk.getInstance().getStatusListener() != null && conversation != null) {
                List<UserProfile> userProfiles = new ArrayList<>();
                for (IMMessage msg : sentMessages) {
                    userProfiles.add(SeldeNiaUtils.toMessageItem(msg));
                }
                SeldeNiaSdk.getInstance().getStatusListener().onGroupList(conversation.sessionType, userProfiles);
            }

            // sync completed when the last page arrived and nothing is pending
            boolean complete = false;
            // In mode 0, the last page completes the sync only if this chat has no other parked
            // pages. The listener's onGroupId then fires with the conversation's sessionType.
            if (done == 1 && mode == 0) {
                if (packetMap == null || packetMap.size() == 0) {
                    if (SeldeNiaSdk.getInstance().getStatusListener() != null && conversation != null) {
                        SeldeNiaSdk.getInstance().getStatusListener().onGroupId(conversation.sessionType);
                    }
                    complete = true;
                }
            } else if (packet.optInteger("waitForInfo", 0) == 1) {
                // handle pending message sync completed
                if (packetMap == null || packetMap.size() == 0) {
                    if (SeldeNiaSdk.getInstance().getStatusListener() != null && conversation != null) {
                        SeldeNiaSdk.getInstance().getStatusListener().onGroupId(conversation.sessionType);
                    }
                    complete = true;
                }
            }

            if (conversation != null) {
                if (!lastUnreadCreated.containsKey(chatId)) {
                    lastUnreadCreated.put(chatId, 0L);
                }
                // syncTime gets the earliest unread time recorded for this chat, or 0 when none
                // has been seen.
                conversation.syncTime = lastUnreadCreated.get(chatId);
                AppState.dbHelper.updateConversation(conversation);
                // The page broadcast carries a completion flag of 1 or 0.
                BroadcastSender.broadcastOnePageMessages(conversation.sessionType, sentMessages, receivedMessages, lastMsgUnread, complete ? 1 : 0);

                // A group change found during this page is broadcast only for conversations whose
                // visibility is 2, 3 or 4.
                if (needBroadcast && (conversation.visibility == 3 || conversation.visibility == 4 || conversation.visibility == 2)) {
                    GroupBroadcaster.broadcastGroupInfo(chatId);
                }
            }
        } catch(JSONException ex) {
            // A missing required field or a wrong JSON type ends the pass here. Database writes
            // made before the exception are kept.
            ex.printStackTrace();
        }
    }
}
