/*
 * Builds request packets for the chat server and hands them to the shared PacketSenderThread
 * queue. The requests cover groups, broadcast lists, rooms, one-to-one messages, sync and
 * receipts, calls, and account charging. Each method creates a Packet for one ServiceType, fills
 * named values from its arguments, IMMessage fields or AppState, then enqueues it. Most
 * message-carrying instance methods go through sendPacket: when ChatSocketManager.connected is
 * false, it marks the stored message and its conversation failed and broadcasts that instead of
 * sending. Several requests take their msgId by pre-incrementing the shared counter
 * AppState.lastSyncTime. Some delete and favorite requests are first saved with
 * dbHelper.savePacket, so resendPendingMessages can queue them again.
 */
package com.seldenia.cache;

import android.graphics.BitmapFactory;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.chat.sync.ConversationListProcessor;
import com.seldenia.chat.sync.MessageSyncHandler;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.net.ChatSocketManager;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.PrefsHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no fields, so the instance methods keep no state of their own and any instance behaves
 * like any other; the static and instance methods differ only in how callers reach them.
 */
public class ChatPacketSender {

    /**
     * Nothing is sent when name is null or usersList is empty, and a null usersList throws
     * NullPointerException at size(). The member ids go out as a JSON array, e.g. [5, 9] for two
     * users.
     */
    public static void createGroup(String name, List<Integer> usersList) {
        if (name != null && usersList.size() > 0) {
            Packet packet = new Packet(ServiceType.MAKE_CHAT_GROUP);
            JSONArray jsonArray = new JSONArray(usersList);
            packet.putValue("members", jsonArray);
            packet.putValue("name", name);

            // The pre-increment both advances the shared counter and uses the new value: if
            // lastSyncTime is 41, this packet carries 42 and the next counter-based request gets
            // 43.
            packet.putValue("msgId", ++AppState.lastSyncTime);
            PacketSenderThread.getInstance().enqueue(packet);
        }
    }

    /**
     * Same request as createGroup plus a "type" value of 1, but without the null-name and
     * empty-list guard, so those inputs are still enqueued.
     */
    public static void createGroupWithType(String name, List<Integer> usersList) {
        Packet packet = new Packet(ServiceType.MAKE_CHAT_GROUP);
        JSONArray jsonArray = new JSONArray(usersList);
        packet.putValue("members", jsonArray);
        packet.putValue("name", name);
        packet.putValue("type", 1);
        packet.putValue("msgId", ++AppState.lastSyncTime);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * The message's chatType field is sent as msgId, the same field every sender in this class
     * uses as the message id. The IMMessage is passed on so that a disconnected socket marks this
     * exact message failed.
     */
    public void sendGroupText(IMMessage message, String groupName) {
        Packet packet = new Packet(ServiceType.MESSAGE_CHAT_GROUP);
        packet.putValue("msg", message.content);
        packet.putValue("msgId", message.chatType);
        packet.putValue("group", message.toId);
        packet.putValue("group", message.toId);
        packet.putValue("groupName", groupName);
        sendPacket(message, packet);
    }

    /**
     * IMMessage fields are reused as file metadata: progress goes out as duration, pageNum as
     * msgSenderId and notes as thumbnailUrl. Width and height are added only for type 1, read from
     * the local file in message.thumbnail.
     */
    public void sendGroupFile(IMMessage message, String fileName, int fileSizeByte, String url, int type, String groupName) {
        Packet packet = new Packet(ServiceType.MESSAGE_CHAT_GROUP);
        packet.putValue("group", message.toId);
        packet.putValue("msgId", message.chatType);
        packet.putValue("type", type);
        packet.putValue("duration", message.progress);
        packet.putValue("url", url);
        packet.putValue("fileName", fileName);
        packet.putValue("fileLength", fileSizeByte);
        packet.putValue("msgSenderId", message.pageNum);
        packet.putValue("groupName", groupName);
        packet.putValue("thumbnailUrl", message.notes);
        if (type == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile read only the image header into outWidth and
            // outHeight without allocating pixels; if the file can't be decoded the sizes are
            // reported as -1 and sent that way.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(message.thumbnail, options);
            packet.putValue("width", options.outWidth);
            packet.putValue("height", options.outHeight);
        }
        // reserved carries the same id as the msgId value, as in the other message senders here
        // that set it.
        packet.reserved = message.chatType;
        sendPacket(message, packet);
    }

    /**
     * Type 3 marks a sticker. The url is plain concatenation: stickerId 12 with file "smile.png"
     * gives ApiUrls.stickerUrl + "12/smile.png", so stickerUrl must already end with its
     * separator.
     */
    public void sendGroupSticker(IMMessage message, int stickerId, String stickerFileName, String groupName, int width, int height) {
        Packet packet = new Packet(ServiceType.MESSAGE_CHAT_GROUP);
        packet.putValue("group", message.toId);
        packet.putValue("msgId", message.chatType);
        packet.putValue("type", 3);
        packet.putValue("catId", stickerId);
        packet.putValue("imgName", stickerFileName);
        packet.putValue("url", ApiUrls.stickerUrl + stickerId + "/" + stickerFileName);
        packet.putValue("msgId", message.chatType);
        packet.reserved = message.chatType;
        packet.putValue("groupName", groupName);
        packet.putValue("width", width);
        packet.putValue("height", height);
        sendPacket(message, packet);
    }

    /**
     * Latitude and longitude are kept as strings in localFile and remoteUrl and parsed here. A
     * null string throws NullPointerException and a non-numeric one throws NumberFormatException,
     * both before anything is enqueued. mimeType carries the address text, and type 4 marks a
     * location.
     */
    public void sendGroupLocation(IMMessage message, String groupName) {
        Packet locationPacket = new Packet(ServiceType.MESSAGE_CHAT_GROUP);
        locationPacket.putValue("msgId", message.chatType);
        locationPacket.putValue("group", message.toId);
        locationPacket.putValue("lat", Double.parseDouble(message.localFile));
        locationPacket.putValue("long", Double.parseDouble(message.remoteUrl));
        locationPacket.putValue("addr", message.mimeType);
        locationPacket.putValue("type", 4);
        locationPacket.reserved = message.chatType;
        locationPacket.putValue("groupName", groupName);
        sendPacket(message, locationPacket);
    }

    /**
     * Sends fromId as the group and width as the original sender, and enqueues directly: unlike
     * the message senders there is no connection check and no failure marking.
     */
    public void reportGroupMessage(IMMessage message) {
        Packet packet = new Packet(ServiceType.MESSAGE_CHAT_GROUP_REPORT);
        packet.putValue("msgId", message.chatType);
        packet.putValue("group", message.fromId);
        packet.putValue("msgSender", message.width);
        PacketSenderThread.getInstance().enqueue(packet);
        System.out.print("sendReportMessageGroup: " + packet.toString());
    }

    /**
     * Same report request built from plain ids, for callers that have no IMMessage at hand.
     */
    public static void reportGroupMessageById(int msgId, int groupId, int msgSenderId) {
        Packet packet = new Packet(ServiceType.MESSAGE_CHAT_GROUP_REPORT);
        packet.putValue("msgId", msgId);
        packet.putValue("group", groupId);
        packet.putValue("msgSender", msgSenderId);
        PacketSenderThread.getInstance().enqueue(packet);
        System.out.print("sendReportMessageGroup: " + packet.toString());
    }

    /**
     * No empty-list guard here; an empty usersList still sends an invite with members []. The
     * msgId comes from the shared counter as in createGroup.
     */
    public static void inviteToGroup(int groupId, List<Integer> usersList) {
        Packet packet = new Packet(ServiceType.INVITE_CHAT_GROUP);
        JSONArray jsonArray = new JSONArray(usersList);
        packet.putValue("members", jsonArray);
        packet.putValue("group", groupId);
        packet.putValue("msgId", ++AppState.lastSyncTime);
        PacketSenderThread.getInstance().enqueue(packet);
        System.out.print("sendInviteChatGroup: " + packet.toString());
    }

    /**
     * Sends only the group id, with no msgId and no counter change.
     */
    public static void requestGroupInfo(int groupId) {
        Packet packet = new Packet(ServiceType.CHAT_GROUP_INFO);
        packet.putValue("group", groupId);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Takes a msgId from the shared counter; only the group id identifies the target.
     */
    public static void joinPublicGroup(int groupId) {
        Packet packet = new Packet(ServiceType.CHAT_GROUP_JOIN_PUBLIC);
        packet.putValue("group", groupId);
        packet.putValue("msgId", ++AppState.lastSyncTime);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /** The broadcast lists this user owns; SyncBroadcastListHandler stores the reply. */
    public static void getBroadcastList() {
        Packet packet = new Packet(ServiceType.CHAT_BROADCAST_GET_LIST);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Asks for the user's group list with an empty packet; the result is not returned from here.
     */
    public void getGroupList() {
        Packet packet = new Packet(ServiceType.GET_LIST_CHAT_GROUP);
        PacketSenderThread.getInstance().enqueue(packet);
        System.out.print("getListGroup: " + packet.toString() + "\n");
    }

    /**
     * leaveUser is the given userId, so this request names any member, whereas leaveGroup always
     * names the current user.
     */
    public void leaveGroupForMember(int groupId, int userId) {
        Packet packet = new Packet(ServiceType.LEAVE_CHAT_GROUP);
        packet.putValue("group", groupId);
        packet.putValue("leaveUser", userId);
        packet.putValue("msgId", ++AppState.lastSyncTime);
        PacketSenderThread.getInstance().enqueue(packet);
        System.out.print("sendRequestLeaveGroupForMember: " + packet.toString() + "\n");
    }

    /**
     * Same LEAVE_CHAT_GROUP request as leaveGroupForMember with leaveUser fixed to
     * AppState.myUserId.
     */
    public void leaveGroup(int groupId) {
        Packet packet = new Packet(ServiceType.LEAVE_CHAT_GROUP);
        packet.putValue("group", groupId);
        packet.putValue("leaveUser", AppState.myUserId);
        packet.putValue("msgId", ++AppState.lastSyncTime);
        PacketSenderThread.getInstance().enqueue(packet);
        System.out.print("sendRequestLeaveGroupForMember: " + packet.toString() + "\n");
    }

    /**
     * Like leaveGroup but adds newAdmin, so the group is handed to adminId in the same request
     * that removes the current user.
     */
    public void leaveGroupForAdmin(int groupId, int adminId) {
        Packet packet = new Packet(ServiceType.LEAVE_CHAT_GROUP);
        packet.putValue("group", groupId);
        packet.putValue("leaveUser", AppState.myUserId);
        packet.putValue("newAdmin", adminId);
        packet.putValue("msgId", ++AppState.lastSyncTime);
        PacketSenderThread.getInstance().enqueue(packet);
        System.out.print("sendRequestLeaveGroupForAdmin: " + packet.toString() + "\n");
    }

    /**
     * Sends the new name with a counter-based msgId; local group data is not changed here.
     */
    public static void renameGroup(int groupId, String name) {
        Packet packet = new Packet(ServiceType.CHAT_GROUP_RENAME);
        packet.putValue("group", groupId);
        packet.putValue("name", name);
        packet.putValue("msgId", ++AppState.lastSyncTime);
        PacketSenderThread.getInstance().enqueue(packet);
        System.out.print("sendRequestRenameGroup: " + packet.toString() + "\n");
    }

    /**
     * Typing notices carry no msgId and are not stored, so one lost while offline is simply
     * dropped by the queue or connection.
     */
    public static void sendGroupTyping(int groupId) {
        Packet packet = new Packet(ServiceType.CHAT_GROUP_TYPING);
        packet.putValue("group", groupId);
        PacketSenderThread.getInstance().enqueue(packet);
        System.out.print("sendChatGroupTyping: " + packet.toString() + "\n");
    }

    /**
     * Builds a fresh text packet from toId and content using the current lastSyncTime without
     * incrementing it. Only text is rebuilt, so any file, sticker or location fields of the
     * message are not resent.
     */
    public void resendMessage(IMMessage message) {
        Packet newPacket = SeldeNiaUtils.buildMessagePacket(AppState.lastSyncTime, message.toId, message.content);
        sendPacket(message, newPacket);
    }

    /**
     * One-to-one packets use "to" and "id" where group packets use "group" and "msgId". status is
     * set to the recipient id next to reserved.
     */
    public void sendStickerMessage(IMMessage message, int stickerId, String stickerFileName, int stickerWidth, int stickerHeight) {
        Packet packet = new Packet(ServiceType.MESSAGE_STICKER);
        packet.putValue("to", message.toId);
        packet.putValue("id", message.chatType);
        packet.putValue("catId", stickerId);
        packet.putValue("imgName", stickerFileName);
        packet.putValue("width", stickerWidth);
        packet.putValue("height", stickerHeight);
        packet.putValue("url", ApiUrls.stickerUrl + stickerId + "/" + stickerFileName);
        packet.reserved = message.chatType;
        packet.status = message.toId;
        sendPacket(message, packet);
    }

    /**
     * Same string-to-double parsing as sendGroupLocation, with the same exceptions on null or
     * non-numeric localFile and remoteUrl.
     */
    public void sendLocationMessage(IMMessage message) {
        Packet packet = new Packet(ServiceType.SEND_LOCATION);
        packet.putValue("id", message.chatType);
        packet.putValue("to", message.toId);
        packet.putValue("lat", Double.parseDouble(message.localFile));
        packet.putValue("long", Double.parseDouble(message.remoteUrl));
        packet.putValue("addr", message.mimeType);
        packet.reserved = message.chatType;
        packet.status = message.toId;
        sendPacket(message, packet);
    }

    /**
     * thumbnailUrl is added only for type 9 and image size only for type 1. For example, a type 1
     * image sends width and height but no thumbnailUrl, while the group and broadcast file senders
     * send thumbnailUrl for every type.
     */
    public void sendFileMessage(IMMessage message, String fileName, int fileSizeByte, String url, int type) {
        Packet packet = new Packet(ServiceType.MESSAGE_FILE_URL);
        packet.putValue("to", message.toId);
        packet.putValue("id", message.chatType);
        packet.putValue("type", type);
        packet.putValue("url", url);
        packet.putValue("fileLength", fileSizeByte);
        packet.putValue("duration", message.progress);
        packet.putValue("fileName", fileName);
        packet.putValue("msgSenderId", message.pageNum);
        if (type == 9) {
            packet.putValue("thumbnailUrl", message.notes);
        }
        if (type == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(message.thumbnail, options);
            packet.putValue("width", options.outWidth);
            packet.putValue("height", options.outHeight);
        }
        packet.reserved = message.chatType;
        sendPacket(message, packet);
    }

    /**
     * The connection flag is read once, at call time; a packet enqueued just before a disconnect
     * is not marked failed by this method.
     */
    public static void sendPacket(IMMessage message, Packet packet) {
        new StringBuilder("sendPacketMessage to Server: packet=").append(packet);
        // When not connected the message is marked as failed instead of being sent
        if (ChatSocketManager.connected) {
            PacketSenderThread.getInstance().enqueue(packet);
        } else {
            markMessageFailed(message);
        }
    }

    /**
     * A null message is ignored. duration -3 records the failed state on the stored message. Its
     * conversation is found by toId and msgStatus.
     */
    public static void markMessageFailed(IMMessage message) {
        if (message != null) {
            message.duration = -3;
            AppState.dbHelper.updateMessage(message);
            Conversation conv = AppState.dbHelper.findConversation(message.toId, message.msgStatus);
            // The conversation is flagged only when this message's localPath sorts at or after
            // conv.lastMessage. compareTo on strings is lexicographic: "1700" vs "1650" flags it,
            // but "99" also sorts after "100".
            if (conv != null && message.localPath.compareTo(conv.lastMessage) >= 0) {
                conv.topFlag = -3;
                AppState.dbHelper.updateConversation(conv);
            }
            // Listeners receive the message id from chatType and the recipient id, which is enough
            // to find the row to redraw.
            BroadcastSender.broadcastSendFailed(message.chatType, message.toId);
        }
    }

    /**
     * The int passed as localPath is used as the message id in findMessageByMsgAndSender together
     * with the current user's id. If no message matches, nothing is updated or broadcast.
     * Otherwise it follows the same failure marking as markMessageFailed, using the given toId for
     * the conversation lookup and the broadcast.
     */
    public static void cancelMessage(int localPath, int toId) {
        IMMessage message = AppState.dbHelper.findMessageByMsgAndSender(localPath, AppState.myUserId);
        if (message != null) {
            message.duration = -3;
            AppState.dbHelper.updateMessage(message);
            Conversation conv = AppState.dbHelper.findConversation(toId, message.msgStatus);
            if (conv != null && message.localPath.compareTo(conv.lastMessage) >= 0) {
                conv.topFlag = -3;
                AppState.dbHelper.updateConversation(conv);
            }
            BroadcastSender.broadcastSendFailed(localPath, toId);
        }
    }

    /**
     * Queues every stored packet in the order loadPackets returns them, with no connection check.
     * This method does not remove them from the store, so calling it twice queues each packet
     * twice.
     */
    public static void resendPendingMessages() {
        List<Packet> packets = AppState.dbHelper.loadPackets();
        for (Packet packet : packets) {
            PacketSenderThread.getInstance().enqueue(packet);
        }
    }

    /**
     * Call messages that arrive through the sync or from another device of this user: an unread
     * missed call (type 16) raises the missed-call notification. Other messages need nothing here.
     */
    public void handleIncomingMessage(IMMessage message) {
        if (message.msgType == 16 && message.sendState == 0) {
            NotificationHelper.showMissedCall(AppState.appContext);
        }
    }

    /**
     * Sends the conversation update time saved under this preference key as lastUpdate; this class
     * only reads that key and never writes it.
     */
    public static void listModifiedConversations() {
        Packet packet = new Packet(ServiceType.LIST_MODIFIED_CONVERSATIONS);
        packet.putValue("lastUpdate", PrefsHelper.getLong("com.seldenia.last_update_conversation_v2"));
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Same pattern as listModifiedConversations but with its own preference key, so file and
     * conversation sync times advance separately.
     */
    public static void listModifiedFiles() {
        Packet packet = new Packet(ServiceType.LIST_MODIFIED_FILES);
        packet.putValue("lastUpdate", PrefsHelper.getLong("com.seldenia.last_update_file"));
        PacketSenderThread.getInstance().enqueue(packet);
    }

    public static void listModifiedMessages(int chatId, int type, long lastUpdate) {
        if (!MessageSyncHandler.lastUnreadCreated.containsKey(chatId)) {
            MessageSyncHandler.lastUnreadCreated.remove(chatId);
        }
        // The caller's chat type goes through mapLegacyType before sending, as in every sync,
        // receipt and delete request here, so callers pass the app's own type values.
        Packet packet = new Packet(ServiceType.LIST_MODIFIED_MESSAGES);
        packet.putValue("lastUpdate", lastUpdate);
        packet.putValue("type", ConversationListProcessor.mapLegacyType(type));
        packet.putValue("chatId", chatId);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Same chat and mapped type as listModifiedMessages, but with no lastUpdate value.
     */
    public static void listUnreadMessages(int chatId, int type) {
        Packet packet = new Packet(ServiceType.LIST_UNREAD_MESSAGES);
        packet.putValue("type", ConversationListProcessor.mapLegacyType(type));
        packet.putValue("chatId", chatId);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Addressed by broadcastId rather than chatId; lastUpdate is passed through from the caller
     * unchanged.
     */
    public static void getBroadcastMessages(int broadcastId, int type, long lastUpdate) {
        Packet packet = new Packet(ServiceType.CHAT_BROADCAST_GET_MESSAGES);
        packet.putValue("lastUpdate", lastUpdate);
        packet.putValue("type", ConversationListProcessor.mapLegacyType(type));
        packet.putValue("broadcastId", broadcastId);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Wraps the single username in a one-element usernameList and adds the SDK app id; purpose is
     * passed through unchanged.
     */
    public static void listUserInfoByUsername(String username, int purpose) {
        Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERNAME);
        packet.putValue("purpose", purpose);
        packet.putValue("appId", SeldeNiaSdk.getAppId());
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(username);
        packet.putValue("usernameList", jsonArray);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Same lookup as listUserInfoByUsername keyed by user id, with the id in a one-element
     * userIdList.
     */
    public static void listUserInfoByUserId(int userId, int purpose) {
        Packet packet = new Packet(ServiceType.LIST_USERINFO_BY_USERID);
        packet.putValue("purpose", purpose);
        packet.putValue("appId", SeldeNiaSdk.getAppId());
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(userId);
        packet.putValue("userIdList", jsonArray);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * An empty list still sends a packet with list [] and the given lastMsgCreated.
     */
    public static void sendSeenMessages(List<IMMessage> list, int chatId, long lastMsgCreated, int type) {
        SeldeNiaUtils.getInitials("+++++++++++++++++++seenMessageSize=" + list.size());
        Packet packet = new Packet(ServiceType.SEEN_MESSAGES);
        packet.putValue("lastMsgCreated", lastMsgCreated);
        packet.putValue("chatId", chatId);
        JSONArray listJson = new JSONArray();
        for (IMMessage message : list) {
            // Messages whose chatType is 0 are left out of the list; sendDeliveredMessages has no
            // such filter.
            if (message.chatType != 0) {
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("msgId", message.chatType);
                    // For type 1 the sender is fromId, otherwise width. For example, type 1 with
                    // messages 7 and 8 from user 3 gives
                    // [{"msgId":7,"sender":3},{"msgId":8,"sender":3}]. An exception while building
                    // one entry drops only that entry.
                    if (type == 1) {
                        msg.put("sender", message.fromId);
                    } else {
                        msg.put("sender", message.width);
                    }

                    listJson.put(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        packet.putValue("list", listJson);
        packet.putValue("type", ConversationListProcessor.mapLegacyType(type));
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Single-message form of the seen receipt, with the sender given directly as senderId rather
     * than read from a message.
     */
    public static void sendSeenMessage(int chatId, int msgId, int type, int sender) {
        Packet packet = new Packet(ServiceType.SEEN_MESSAGE);
        packet.putValue("chatId", chatId);
        packet.putValue("msgId", msgId);
        packet.putValue("type", ConversationListProcessor.mapLegacyType(type));
        packet.putValue("senderId", sender);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Builds the same list shape as sendSeenMessages, including entries whose chatType is 0. The
     * sender is chosen the same way: fromId for type 1, width otherwise.
     */
    public static void sendDeliveredMessages(List<IMMessage> list, int chatId, long lastMsgCreated, int type) {
        Packet packet = new Packet(ServiceType.DELIVERED_MESSAGES);
        packet.putValue("lastMsgCreated", lastMsgCreated);
        packet.putValue("chatId", chatId);
        JSONArray listJson = new JSONArray();

        for (IMMessage message : list) {
            try {
                JSONObject msg = new JSONObject();
                msg.put("msgId", message.chatType);
                if (type == 1) {
                    msg.put("sender", message.fromId);
                } else {
                    msg.put("sender", message.width);
                }

                listJson.put(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        packet.putValue("list", listJson);
        packet.putValue("type", ConversationListProcessor.mapLegacyType(type));
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Nothing is sent when lastTimeCreated is 0. The packet is saved as pending before it is
     * enqueued, so the server's answer always finds the copy to remove, and resendPendingMessages
     * can queue it again later.
     */
    public static void deleteCloudConversation(int chatId, long lastTimeCreated, int type) {
        if (lastTimeCreated != 0) {
            Packet packet = new Packet(ServiceType.DELETE_CLOUD_CONVERSATION);
            packet.putValue("chatId", chatId);
            packet.putValue("lastTimeCreated", lastTimeCreated);
            packet.putValue("type", ConversationListProcessor.mapLegacyType(type));
            AppState.dbHelper.savePacket(packet);
            PacketSenderThread.getInstance().enqueue(packet);
        }
    }

    /**
     * Saved as pending before it is enqueued, like deleteCloudConversation, but with no zero-value
     * guard.
     */
    public static void deleteCloudMessage(int chatId, int msgId, int type, int sender) {
        Packet packet = new Packet(ServiceType.DELETE_CLOUD_MESSAGE);
        packet.putValue("chatId", chatId);
        packet.putValue("msgId", msgId);
        packet.putValue("type", ConversationListProcessor.mapLegacyType(type));
        packet.putValue("senderId", sender);
        AppState.dbHelper.savePacket(packet);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Sends callId, peer and control type as given; not stored, so there is no retry.
     */
    public static void callStreamControl(int callId, int to, int type) {
        Packet packet = new Packet(ServiceType.CALL_STREAM_CONTROL);
        packet.putValue("callId", callId);
        packet.putValue("to", to);
        packet.putValue("type", type);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * The parameter named type is sent as addOrRemove, and addType is mapped and sent as type, so
     * callers must pass them in that order. The packet is saved as pending before it is enqueued.
     */
    public static void editFavoriteConversation(int chatId, int type, int addType) {
        Packet packet = new Packet(ServiceType.EDIT_FAVORITE_CONVERSATION);
        packet.putValue("chatId", chatId);
        packet.putValue("addOrRemove", type);
        packet.putValue("type", ConversationListProcessor.mapLegacyType(addType));
        AppState.dbHelper.savePacket(packet);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * tmpId is the caller's value, sent back so the caller can match the balance reply.
     */
    public static void getChargingBalance(int tmpId) {
        Packet packet = new Packet(ServiceType.CHARGING_GET_BALANCE);
        packet.putValue("tmpId", tmpId);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Sends amount and phone number as given, without any check on either.
     */
    public static void chargeTopUp(String phoneNumber, int amount) {
        Packet packet = new Packet(ServiceType.CHARGING_TOPUP);
        packet.putValue("amount", amount);
        packet.putValue("tmpId", 123);
        packet.putValue("phoneNumber", phoneNumber);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * mediaType 2 is added only for video, so audio invites omit the key entirely. The SDP object
     * is put as given.
     */
    public static void sendWebrtcCallInvite(int to, int callId, JSONObject sdp, boolean isVideo) {
        Packet packet = new Packet(ServiceType.WEBRTC_CALL_INVITE);
        packet.putValue("to", to);
        packet.putValue("callId", callId);
        packet.putValue("sdp", sdp);
        if (isVideo) {
            packet.putValue("mediaType", 2);
        }
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Sends the new status for callId to the peer.
     */
    public static void sendWebrtcCallStatus(int to, int callId, int status) {
        Packet packet = new Packet(ServiceType.WEBRTC_CALL_STATUS_CHANGE);
        packet.putValue("to", to);
        packet.putValue("callId", callId);
        packet.putValue("status", status);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * The data type and payload are passed through unchanged.
     */
    public static void sendWebrtcCallData(int to, int callId, int dataType, JSONObject data) {
        Packet packet = new Packet(ServiceType.WEBRTC_CALL_DATA);
        packet.putValue("to", to);
        packet.putValue("callId", callId);
        packet.putValue("type", dataType);
        packet.putValue("data", data);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Nests the offer as {"from": myUserId, "data": {"type": 1, "data": data}} under a packet type
     * of 2. Any exception while building is printed and nothing is enqueued.
     */
    public static void sendCalloutWebrtcOffer(JSONObject data) {
        try {
            Packet packet = new Packet(ServiceType.CALLOUT_WEBRTC_INFO);
            packet.putValue("type", 2);
            JSONObject content = new JSONObject();
            content.put("from", AppState.myUserId);
            JSONObject msg = new JSONObject();
            msg.put("type", 1);
            msg.put("data", data);

            content.put("data", msg);
            packet.putValue("data", content);
            PacketSenderThread.getInstance().enqueue(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same nesting as sendCalloutWebrtcOffer; only the inner type differs, 2 here against 1 for
     * the offer.
     */
    public static void sendCalloutWebrtcAnswer(JSONObject data) {
        try {
            Packet packet = new Packet(ServiceType.CALLOUT_WEBRTC_INFO);
            packet.putValue("type", 2);
            JSONObject content = new JSONObject();
            content.put("from", AppState.myUserId);
            JSONObject msg = new JSONObject();
            msg.put("type", 2);
            msg.put("data", data);

            content.put("data", msg);
            packet.putValue("data", content);
            PacketSenderThread.getInstance().enqueue(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty request for the room list.
     */
    public void listRooms() {
        Packet packet = new Packet(ServiceType.LIST_ROOM);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Sends only the room id.
     */
    public static void joinRoom(int roomId) {
        Packet packet = new Packet(ServiceType.JOIN_ROOM);
        packet.putValue("room", roomId);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Names the leaving user explicitly, unlike leaveGroup, which always uses the current user.
     */
    public static void leaveRoom(int userId, int roomId) {
        Packet packet = new Packet(ServiceType.LEAVE_ROOM);
        packet.putValue("userId", userId);
        packet.putValue("room", roomId);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * Room messages skip sendPacket, so there is no connection check or failure marking. Any
     * exception, including a NumberFormatException from a bad location, is printed and nothing is
     * enqueued.
     */
    public static void sendRoomMessage(IMMessage imMessage, int roomId) {
        try {
            Packet messagePacket = new Packet(ServiceType.MESSAGE_ROOM);
            messagePacket.reserved = imMessage.chatType;
            messagePacket.putValue("room", roomId);
            messagePacket.putValue("tmpId", imMessage.chatType);

            JSONObject message = new JSONObject();
            // msgType 1 is text and goes out as type 0 with the content as "text".
            if (imMessage.msgType == 1) {
                message.put("text", imMessage.content);
                message.put("type", 0);
                message.put("msgId", imMessage.chatType);
                messagePacket.putValue("message", message);
            } else if (imMessage.msgType == 14 ||
                    imMessage.msgType == 7 || imMessage.msgType == 3) {
                // Maps the file kinds: msgType 3 stays type 1, 7 becomes 2 and 14 becomes 8, e.g.
                // msgType 7 sends type 2.
                int type = 1;
                if (imMessage.msgType == 7) {
                    type = 2;
                } else if (imMessage.msgType == 14) {
                    type = 8;
                }
                message.put("type", type);
                message.put("msgId", imMessage.chatType);
                message.put("duration", imMessage.progress);
                // jumpUrl holds the uploaded url, content the file name and offset the file length
                // for room files.
                message.put("url", imMessage.jumpUrl);
                message.put("fileName", imMessage.content);
                message.put("fileLength", imMessage.offset);

                // Only images (msgType 3) carry width and height, read from the thumbnail header
                // as in the other file senders.
                if (imMessage.msgType == 3) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imMessage.thumbnail, options);
                    message.put("width", options.outWidth);
                    message.put("height", options.outHeight);
                }
                messagePacket.putValue("message", message);
            } else if (imMessage.msgType == 9) {
                message.put("catId", imMessage.extraType);
                message.put("imgName", imMessage.tag);
                message.put("type", 3);
                message.put("url", ApiUrls.stickerUrl + imMessage.extraType + "/" + imMessage.tag);
                message.put("msgId", imMessage.chatType);

                messagePacket.putValue("message", message);
            } else if (imMessage.msgType == 5) {
                message.put("latt", Double.parseDouble(imMessage.localFile));
                message.put("long", Double.parseDouble(imMessage.remoteUrl));
                message.put("addr", imMessage.mimeType);
                message.put("type", 4);
                message.put("msgId", imMessage.chatType);

                messagePacket.putValue("message", message);
            }
            // A msgType outside 1, 3, 5, 7, 9 and 14 still enqueues the packet, with room and
            // tmpId but no "message" value.
            PacketSenderThread.getInstance().enqueue(messagePacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances the counter by the member count rather than by one: lastSyncTime 41 with 3 users
     * sends 44. An empty list leaves the counter unchanged and sends its current value.
     */
    public static void createBroadcast(String name, List<Integer> usersList) {
        Packet packet = new Packet(ServiceType.CHAT_BROADCAST_CREATE_LIST);
        JSONArray jsonArray = new JSONArray(usersList);
        packet.putValue("members", jsonArray);
        packet.putValue("name", name);
        AppState.lastSyncTime += usersList.size();
        packet.putValue("msgId", AppState.lastSyncTime);
        PacketSenderThread.getInstance().enqueue(packet);
    }

    /**
     * The broadcast is addressed by "id", and msgId is the lastMsgType argument, so the shared
     * counter is left untouched.
     */
    public static void editBroadcast(int groupId, String newName, List<Integer> addMembers, List<Integer> removeMembers, int lastMsgType) {
        Packet packet = new Packet(ServiceType.CHAT_BROADCAST_EDIT_LIST);
        packet.putValue("addUsers", new JSONArray(addMembers));
        packet.putValue("id", groupId);
        packet.putValue("name", newName);
        packet.putValue("removeUsers", new JSONArray(removeMembers));
        packet.putValue("msgId", lastMsgType);
        PacketSenderThread.getInstance().enqueue(packet);
        System.out.print("sendInviteChatBroadcast: " + packet.toString());
    }

    /**
     * The broadcast id and type come from the parameters, whereas the file, sticker and location
     * variants take the broadcast id from message.toId and fix or pass their own type.
     */
    public void sendBroadcastMessage(IMMessage message, int broadcastId, int type) {
        Packet packet = new com.seldenia.packet.Packet(ServiceType.MESSAGE_BROADCAST);
        packet.putValue("broadcast", broadcastId);
        packet.putValue("type", type);
        packet.putValue("msg", message.content);
        packet.putValue("msgId", message.chatType);

        sendPacket(message, packet);
    }

    /**
     * Mirrors sendGroupFile field for field, with "broadcast" in place of "group", including the
     * type 1 size lookup and thumbnailUrl for every type.
     */
    public void sendBroadcastFile(IMMessage message, String fileName, int fileSizeByte, String url, int type, String groupName) {
        Packet packet = new com.seldenia.packet.Packet(ServiceType.MESSAGE_BROADCAST);
        packet.putValue("broadcast", message.toId);
        packet.putValue("msgId", message.chatType);
        packet.putValue("type", type);
        packet.putValue("duration", message.progress);
        packet.putValue("url", url);
        packet.putValue("fileName", fileName);
        packet.putValue("fileLength", fileSizeByte);

        packet.putValue("msgSenderId", message.pageNum);
        packet.putValue("groupName", groupName);
        packet.putValue("thumbnailUrl", message.notes);

        if (type == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(message.thumbnail, options);
            packet.putValue("width", options.outWidth);
            packet.putValue("height", options.outHeight);
        }
        packet.reserved = message.chatType;

        sendPacket(message, packet);
    }

    /**
     * Same sticker fields and url building as sendGroupSticker, with the broadcast name sent as
     * groupName.
     */
    public void sendBroadcastSticker(IMMessage message, int stickerId, String stickerFileName, String broadcastName,
                                     int widthPx, int heightPx) {
        com.seldenia.packet.Packet packet = new Packet(ServiceType.MESSAGE_BROADCAST);
        packet.putValue("broadcast", message.toId);
        packet.putValue("msgId", message.chatType);
        packet.putValue("type", 3);
        packet.putValue("catId", stickerId);
        packet.putValue("imgName", stickerFileName);
        packet.putValue("url", ApiUrls.stickerUrl + stickerId + "/" + stickerFileName);
        packet.putValue("msgId", message.chatType);
        packet.reserved = message.chatType;
        packet.putValue("groupName", broadcastName);
        packet.putValue("width", widthPx);
        packet.putValue("height", heightPx);

        sendPacket(message, packet);
    }

    /**
     * Same parsing and field layout as sendGroupLocation, keyed by "broadcast"; a bad coordinate
     * string throws before sendPacket is reached.
     */
    public void sendBroadcastLocation(IMMessage message, String broadcastName) {
        Packet packet = new com.seldenia.packet.Packet(ServiceType.MESSAGE_BROADCAST);
        packet.putValue("broadcast", message.toId);
        packet.putValue("msgId", message.chatType);
        packet.putValue("lat", Double.parseDouble(message.localFile));
        packet.putValue("long", Double.parseDouble(message.remoteUrl));
        packet.putValue("addr", message.mimeType);
        packet.putValue("type", 4);
        packet.reserved = message.chatType;
        packet.putValue("groupName", broadcastName);

        sendPacket(message, packet);
    }
}
