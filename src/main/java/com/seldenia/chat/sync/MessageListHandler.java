/*
 * Processes one page of synced chat messages from a packet's JSON "list" and turns each item into
 * an IMMessage that is inserted, updated or deleted in the local message database. For each item
 * the handler reads its fields, resolves the conversation type through ConversationListProcessor
 * and builds display text for that type. An item whose sender, partner, group or notification
 * participants are not yet in ContactCache2 is instead wrapped in a single-item packet and parked
 * in PendingPacketQueues. After the loop, new messages are inserted in one batch, the newest
 * "modified" time is saved to preferences, and every touched message is broadcast; a "done" flag
 * of 1 then reports completion to the account config.
 */
package com.seldenia.chat.sync;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.chat.handle.CreateGroupHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.ContactGroup;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;
import com.seldenia.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packet handler whose only entry point is handle, which holds no state between calls and reads
 * shared user, context and database state from AppState.
 */
public final class MessageListHandler extends PacketHandler {

    /**
     * A JSONException from any required key ends the whole call. Updates and deletes made for
     * earlier items are already written, but the batch insert, the preference write and the
     * broadcast are not reached.
     */
    @Override
    public final void handle(Packet packet) {
        // Parsing has to come first because getInteger and getValue read from the parsed JSON.
        packet.parseJson();

        JSONArray list;
        try {
            int done = packet.getInteger("done");
            list = (JSONArray) packet.getValue("list");

            // imMessages gathers both updated and newly built messages for the broadcast, while
            // newMessages holds only the new ones so they can be inserted in a single batch.
            ArrayList<IMMessage> imMessages = new ArrayList<>();
            List<IMMessage> newMessages = new ArrayList<>();
            // Holds the largest "modified" value seen. An item without that key gives 0 from
            // optLong, so it never raises this value.
            long updateTime = 0;
            SeldeNiaUtils.getInitials("packet=" + packet.toString());
            SeldeNiaUtils.getInitials("list=" + list.toString());

            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                long millis = item.getLong("created");
                int receiverId = item.getInt("receiverId");
                int msgId = item.getInt("msgId");
                int senderId = item.getInt("senderId");
                int from = item.optInt("from");
                // The raw status is mapped together with senderId, so the same server status can
                // map differently for own and incoming messages.
                int status = ConversationListProcessor.mapMessageStatus(item.getInt("status"), senderId);
                int serviceType = item.getInt("serviceType");
                int deleted = item.getInt("deleted");
                long modified = item.optLong("modified");
                int chatType = ConversationListProcessor.mapChatType(item.getInt("chatType"));
                // The "group" key is optional, and optInt returns 0 when it is absent.
                int groupId = item.optInt("group");

                // With no group, the other party's id is used instead. For example, with myUserId
                // 5, sender 7 and receiver 5, groupId becomes 7; with sender 5 and receiver 9, it
                // becomes 9.
                if (groupId == 0) {
                    groupId = receiverId == AppState.myUserId ? senderId : receiverId;
                }

                if (modified > updateTime) {
                    updateTime = modified;
                }

                // When "type" is missing it defaults to 0 before it is passed to
                // resolveConversationType.
                int type = item.optInt("type", 0);
                String senderName = "";
                int msgType = ConversationListProcessor.resolveConversationType(serviceType, senderId, type);

                new StringBuilder("++++++++++Test File = ").append(item.toString());

                String contactName;
                // Chat type 3 needs the group to be known and, for messages from others, the
                // sender to be in the contact cache; own messages skip the sender check.
                if (chatType == 3) {
                    // Builds a copy of the packet whose list holds only this item and whose done
                    // flag is 1, and hands it to checkGroupState.
                    Packet groupPacket = new Packet(packet);
                    JSONArray groupArr = new JSONArray();
                    groupArr.put(item);
                    groupPacket.putValue("list", groupArr);
                    groupPacket.putValue("done", 1);
                    // the item is skipped until the group is known
                    if (!CreateGroupHandler.checkGroupState(receiverId, groupPacket)) {
                        continue;
                    }
                    // Reuses the single-item wrapping and queues the copy under senderId; continue
                    // leaves the item out of this pass entirely.
                    if (senderId != AppState.myUserId && ContactCache2.SingletonHolder.getInstance().getContactById(senderId) == null) {
                        Packet newPacket = new Packet(packet);
                        JSONArray arr = new JSONArray();
                        arr.put(item);
                        newPacket.putValue("list", arr);
                        newPacket.putValue("done", 1);
                        PendingPacketQueues.waitForUserInfo(senderId, newPacket);
                        continue;
                    }
                    contactName = "";
                } else if (chatType == 1) {
                    // In a type 1 chat the partner is whichever side is not the current user, and
                    // that partner must be cached before the item is stored.
                    int partnerId;
                    if (senderId == AppState.myUserId) {
                        partnerId = receiverId;
                    } else {
                        partnerId = senderId;
                    }
                    AzContact partner = ContactCache2.SingletonHolder.getInstance().getContactById(partnerId);
                    if (partner == null) {
                        Packet newPacket = new Packet(packet);
                        JSONArray arr = new JSONArray();
                        arr.put(item);
                        newPacket.putValue("list", arr);
                        newPacket.putValue("done", 1);
                        PendingPacketQueues.waitForUserInfo(partnerId, newPacket);
                        continue;
                    }
                    // Only type 1 chats get a contact name; it is later stored in the message's
                    // address field.
                    contactName = partner.getName();
                } else {
                    contactName = "";
                }

                String content = "";
                String longitude = "";
                String latitude = "";
                String url = "";
                String title = "";
                String imgName = "";
                double duration = 0;
                int length = 0;
                int catId = 0;

                // Each branch fills only the fields its types carry. Types with no case, such as 4
                // or 8, keep every default, so content stays "".
                switch (msgType) {
                    case 1: {
                        content = item.optString("msg");
                        break;
                    }
                    case 2: {
                        content = item.optString("msg");
                        break;
                    }
                    case 3:
                    case 11: {
                        length = item.optInt("fileLength");
                        title = item.optString("fileName");
                        url = item.optString("url");
                        break;
                    }
                    case 9:
                    case 10: {
                        imgName = item.optString("imgName");
                        catId = item.optInt("catId");
                        url = item.optString("url");
                        break;
                    }
                    case 7:
                    case 12: {
                        duration = item.optDouble("duration");
                        length = item.optInt("fileLength");
                        title = item.optString("fileName");
                        url = item.optString("url");
                        break;
                    }
                    case 13: {
                        serviceType = item.getInt("serviceType");
                        // A group-creation notice needs the admin in the cache; a missing admin
                        // defers the whole item.
                        if (serviceType == ServiceType.MAKE_CHAT_GROUP_NOTIFICATION.code) {
                            int userAdminId = item.getInt("admin");
                            JSONArray arrMemberId = item.getJSONArray("members");

                            //check contact in database
                            AzContact userAdmin = ContactCache2.SingletonHolder.getInstance().getContactById(userAdminId);
                            if (userAdmin == null) {
                                Packet newPacket = new Packet(packet);
                                JSONArray arr = new JSONArray();
                                arr.put(item);
                                newPacket.putValue("list", arr);
                                newPacket.putValue("done", 1);
                                PendingPacketQueues.waitForUserInfo(userAdminId, newPacket);
                                continue;
                            }

                            List<AzContact> userMembers = new ArrayList<>();
                            // A missing member queues its own single-item packet but does not skip
                            // the item. Two missing members therefore queue two copies, and the
                            // item is still saved in this pass.
                            for (int j = 0; j < arrMemberId.length(); j++) {
                                int userId = arrMemberId.getInt(j);
                                AzContact user = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
                                if (user == null) {
                                    Packet newPacket = new Packet(packet);
                                    JSONArray arr = new JSONArray();
                                    arr.put(item);
                                    newPacket.putValue("list", arr);
                                    newPacket.putValue("done", 1);
                                    PendingPacketQueues.waitForUserInfo(userId, newPacket);
                                } else {
                                    userMembers.add(user);
                                }
                            }


                            userAdmin = ContactCache2.SingletonHolder.getInstance().getContactById(userAdminId);
                            if (userAdmin == null) {
                                userAdmin = ContactCache2.SingletonHolder.getInstance().getContactById(userAdminId);
                            }

                            // If the admin has no name, senderName stays "" and the content begins
                            // with a space.
                            if (userAdmin != null) {
                                if (userAdmin != null && userAdmin.getName() != null && userAdmin.getName().length() > 0)
                                    senderName = userAdmin.getName();
                            }

                            // build the notification text
                            content = senderName + " " + AppState.appContext.getString(R.string.seldenia_created_the_group);
                            // The group name is appended only when the group row already exists
                            // locally.
                            int createdGroupId = item.getInt("group");
                            ContactGroup thisContactGroup = AppState.daoHelper.getGroup(createdGroupId);
                            if (thisContactGroup != null) {
                                content += String.format(" %s", thisContactGroup.getName());
                            }
                        } else if (serviceType == ServiceType.INVITE_CHAT_GROUP_NOTIFICATION.code) {
                            // An invite notice needs both the admin and the inviting user in the
                            // cache, or the item is deferred.
                            int userAdminId = item.getInt("admin");
                            int userFrom = item.getInt("from");
                            JSONArray arrMemberId = item.getJSONArray("invited");

                            //check contact in database
                            AzContact userAdmin = ContactCache2.SingletonHolder.getInstance().getContactById(userAdminId);
                            if (userAdmin == null) {
                                Packet newPacket = new Packet(packet);
                                JSONArray arr = new JSONArray();
                                arr.put(item);
                                newPacket.putValue("list", arr);
                                newPacket.putValue("done", 1);
                                PendingPacketQueues.waitForUserInfo(userAdminId, newPacket);
                                continue;
                            }

                            AzContact userSender = ContactCache2.SingletonHolder.getInstance().getContactById(userFrom);
                            if (userSender == null) {
                                Packet newPacket = new Packet(packet);
                                JSONArray arr = new JSONArray();
                                arr.put(item);
                                newPacket.putValue("list", arr);
                                newPacket.putValue("done", 1);
                                PendingPacketQueues.waitForUserInfo(userFrom, newPacket);
                                continue;
                            }

                            List<AzContact> userMembers = new ArrayList<>();
                            for (int j = 0; j < arrMemberId.length(); j++) {
                                int userId = arrMemberId.getInt(j);
                                AzContact user = ContactCache2.SingletonHolder.getInstance().getContactById(userId);
                                if (user == null) {
                                    Packet newPacket = new Packet(packet);
                                    JSONArray arr = new JSONArray();
                                    arr.put(item);
                                    newPacket.putValue("list", arr);
                                    newPacket.putValue("done", 1);
                                    PendingPacketQueues.waitForUserInfo(userId, newPacket);
                                } else {
                                    userMembers.add(user);
                                }
                            }

                            // build the notification text
                            content = userSender.getName() + " " + AppState.appContext.getString(R.string.seldenia_invited_the_group);
                            // Joins the cached invitees with commas. For members A and B the
                            // result reads "<inviter> <invited-text> A, B <to-group-text>", with
                            // no comma after the last name.
                            int memberIndex = 0;
                            for (AzContact user : userMembers) {
                                content += String.format(" %s", user.getName());
                                if (memberIndex < userMembers.size() - 1) {
                                    content += ",";
                                }
                                memberIndex++;
                            }

                            // The loop never leaves a trailing comma after the last member, so
                            // this only trims one when the invitee list is empty and the text
                            // before it ends in a comma.
                            if (content.charAt(content.length() - 1) == ',') {
                                content = content.substring(0, content.length() - 1);
                            }

                            content += String.format(" %s", AppState.appContext.getString(R.string.seldenia_to_group));
                        } else if (serviceType == ServiceType.LEAVE_CHAT_GROUP_NOTIFICATION.code) {
                            int userAdminId = item.getInt("admin");
                            int userLeaveId = item.getInt("leaveUser");
                            int userFrom = item.getInt("from");

                            //check contact in database
                            AzContact userFromAdmin = ContactCache2.SingletonHolder.getInstance().getContactById(userFrom);
                            if (userFromAdmin == null) {
                                Packet newPacket = new Packet(packet);
                                JSONArray arr = new JSONArray();
                                arr.put(item);
                                newPacket.putValue("list", arr);
                                newPacket.putValue("done", 1);
                                PendingPacketQueues.waitForUserInfo(userFrom, newPacket);
                                continue;
                            }

                            //user leave
                            AzContact userLeave = ContactCache2.SingletonHolder.getInstance().getContactById(userLeaveId);
                            if (userLeave == null) {
                                Packet newPacket = new Packet(packet);
                                JSONArray arr = new JSONArray();
                                arr.put(item);
                                newPacket.putValue("list", arr);
                                newPacket.putValue("done", 1);
                                PendingPacketQueues.waitForUserInfo(userLeaveId, newPacket);
                                continue;
                            }

                            // When the leaving user is the acting user, the text reads as leaving
                            // the group; otherwise it reads as a kick that names both users.
                            if (userLeaveId == userFrom) {
                                content = userFromAdmin.getName() + " " + AppState.appContext.getString(R.string.seldenia_leave_from_group);
                            } else {
                                content = userFromAdmin.getName() + " " + AppState.appContext.getString(R.string.seldenia_kick_member) + " " + userLeave.getName();
                            }

                        } else if (serviceType == ServiceType.CHAT_GROUP_RENAME_NOTIFICATION.code) {
                            // A rename notice needs only the renaming user in the cache; the new
                            // name comes straight from the item.
                            int renamerId = item.getInt("from");
                            String newName = item.getString("name");
                            AzContact userFromAdmin = ContactCache2.SingletonHolder.getInstance().getContactById(renamerId);
                            if (userFromAdmin == null) {
                                Packet newPacket = new Packet(packet);
                                JSONArray arr = new JSONArray();
                                arr.put(item);
                                newPacket.putValue("list", arr);
                                newPacket.putValue("done", 1);
                                PendingPacketQueues.waitForUserInfo(renamerId, newPacket);
                                continue;
                            }
                            content = userFromAdmin.getName() + " " + AppState.appContext.getString(R.string.seldenia_rename_group_to) + " " + newName;
                        }
                        break;
                    }
                    // For location types, the address goes into content while latitude and
                    // longitude stay strings as sent.
                    case 5:
                    case 6: {
                        content = item.optString("addr");
                        latitude = item.optString("lat");
                        longitude = item.optString("long");
                        break;
                    }
                    case 14:
                    case 15: {
                        url = item.optString("url");
                        length = item.optInt("fileLength");
                        title = item.optString("fileName");
                        break;
                    }
                }

                // "created" is read as epoch milliseconds and used for both the timestamp and time
                // strings.
                Date date = new Date(millis);
                String timestamp = DateUtils.formatTimestamp(date);

                // Lookup by the server msgId decides between updating or deleting an existing row
                // and inserting a new one.
                IMMessage current = AppState.dbHelper.findMessageByMsgId(msgId);
                if (current != null) {
                    // A row is deleted only when it exists locally. A deleted item with no local
                    // row falls to the else branch, where deleted == 0 is required, so it is
                    // ignored.
                    if (deleted == 1) {
                        AppState.dbHelper.deleteMessage(current.msgId);
                    } else {
                        // IMMessage fields hold values other than their names suggest: address is
                        // the contact name, duration is the status, localPath is the timestamp,
                        // msgStatus is the chat type, priorityLevel is groupId, localFile and
                        // remoteUrl are latitude and longitude, width is from, and expireTime is
                        // the creation time. Anything reading these rows must use the same
                        // mapping.
                        current.address = contactName;
                        current.duration = status;
                        current.localPath = timestamp;
                        current.title = DateUtils.formatTime(date);
                        current.msgType = msgType;
                        current.msgStatus = chatType;
                        // Type 1 chats keep sender and receiver as sent. For other chats, an
                        // incoming item gets toId set to the current user and fromId set to
                        // receiverId, which for type 3 is the id passed to checkGroupState.
                        if (chatType == 1) {
                            current.fromId = senderId;
                            current.toId = receiverId;
                        } else {
                            if (senderId != AppState.myUserId) {
                                current.toId = AppState.myUserId;
                                current.fromId = receiverId;
                            } else {
                                current.toId = receiverId;
                                current.fromId = AppState.myUserId;
                            }
                        }
                        // current.duration was just set to status, so an incoming message takes
                        // its status unless that status is 1; own messages always get send state
                        // 1.
                        if (senderId != AppState.myUserId && current.duration != 1) {
                            current.setSendState(status);
                        } else {
                            current.setSendState(1);
                        }
                        current.offset = length;
                        current.displayContent = content;
                        current.progress = duration;

                        // Display text falls back in order: content, then a non-empty title, then
                        // a formatted duration. A duration of 75.6 is cast to 75 before
                        // multiplying, so 75000 ms is formatted.
                        if (title.length() > 0) {
                            current.displayContent = title;
                        }
                        if (duration > 0) {
                            current.displayContent = SeldeNiaUtils.formatMinutesSeconds((long) duration * 1000L);
                        }

                        current.jumpUrl = url;
                        current.tag = imgName;
                        current.extraType = catId;

                        current.priorityLevel = groupId;
                        current.content = content;
                        current.localFile = latitude;
                        current.remoteUrl = longitude;
                        current.width = from;
                        // An existing thumbnail is kept, whereas new messages always take the url.
                        if (current.thumbnail == null || current.thumbnail.length() == 0) {
                            current.thumbnail = url;
                        }
                        current.expireTime = millis;
                        AppState.dbHelper.updateMessage(current);
                        imMessages.add(current);
                    }
                } else {
                    if (deleted == 0) {
                        // The constructor receives chatType, but the chatType field is then
                        // overwritten with msgId, while chatType is passed in the sixth
                        // constructor argument.
                        IMMessage message = new IMMessage(senderId, receiverId, content, timestamp, msgType, chatType);

                        message.chatType = msgId;
                        message.address = contactName;
                        // Own messages start with send state 1; others take the mapped status.
                        if (senderId == AppState.myUserId) {
                            message.setSendState(1);
                        } else {
                            message.setSendState(status);
                        }
                        message.duration = status;

                        message.title = DateUtils.formatTime(date);

                        if (chatType == 1) {
                            message.fromId = senderId;
                            message.toId = receiverId;
                        }
                        else {
                            if (senderId != AppState.myUserId) {
                                message.toId = AppState.myUserId;
                                message.fromId = receiverId;
                            } else {
                                message.toId = receiverId;
                                message.fromId = AppState.myUserId;
                            }
                        }

                        // Mirrors the update branch, so rows that are inserted and rows that are
                        // updated carry the same field mapping and display-text order.
                        message.offset = length;
                        message.displayContent = content;
                        if (title.length() > 0) {
                            message.displayContent = title;
                        }

                        message.progress = duration;
                        if (duration > 0) {
                            message.displayContent = SeldeNiaUtils.formatMinutesSeconds((long) duration * 1000L);
                        }
                        message.jumpUrl = url;
                        message.tag = imgName;
                        message.extraType = catId;

                        message.priorityLevel = groupId;
                        message.content = content;
                        message.localFile = latitude;
                        message.remoteUrl = longitude;
                        message.width = from;
                        message.thumbnail = url;
                        message.expireTime = millis;

                        newMessages.add(message);
                        imMessages.add(message);
                    }
                }
            }

            // Insertion runs once per page and only when at least one new message was built.
            if (newMessages.size() > 0) {
                AppState.dbHelper.insertMessages(newMessages);
            }

            // save the latest modification time
            long lastUpdateFile = PrefsHelper.getLong("com.seldenia.last_update_file");
            // Writes when this page is newer or nothing was stored yet. A stored 0 is overwritten
            // even by an updateTime of 0, and a smaller value never replaces a larger one.
            if (updateTime > lastUpdateFile || lastUpdateFile == 0) {
                PrefsHelper.putLong("com.seldenia.last_update_file", updateTime);
            }
            // The broadcast runs even when every item was deferred or ignored, in which case it
            // carries an empty list.
            BroadcastSender.broadcastOnePageFiles(imMessages);

            // handle done event
            if (done == 1) {
                // Completion is reported only for the final page and only when an account config
                // is set.
                if (SeldeNiaSdk.getInstance().getAccountConfig() != null)
                    SeldeNiaSdk.getInstance().getAccountConfig().onIdName(ApiUrls.maxAttempts, "Updating list chat and list file complete");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
