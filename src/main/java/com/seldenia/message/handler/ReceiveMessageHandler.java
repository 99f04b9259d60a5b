/*
 * Decodes the same 16-byte-header binary message as the peer handler, drops duplicates, and defers
 * packets whose sender lacks a cached contact with a remark. Otherwise it broadcasts the sender's
 * presence and passes the text to storeReceivedMessage. That method saves the message with the
 * sender as first party and updates the conversation only if this message is not older than its
 * last one. It then links message and conversation, notifies broadcasts and SDK listeners, and
 * acknowledges receipt through sendMessageReport.
 */
package com.seldenia.message.handler;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.MediaInfo;
import com.seldenia.UserProfile;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ReceiveMessageHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        // The header is an int chatType, an int sender id and a long millisecond timestamp, so
        // packets of 16 bytes or fewer carry no text and are ignored.
        if (packet.length <= 16) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.allocate(packet.length);
        buffer.put(packet.data);
        ((Buffer) buffer).flip();

        int chatType = buffer.getInt();
        int senderId = buffer.getInt();
        long timestamp = buffer.getLong();

        boolean exists = AppState.dbHelper.hasMessage(
                String.valueOf(chatType),
                String.valueOf(senderId)
        );

        if (exists) {
            return;
        }

        // The remaining packet.length - 16 bytes are the message text.
        byte[] contentBytes = new byte[packet.length - 16];
        buffer.get(contentBytes);

        String content;
        try {
            content = new String(contentBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            content = new String(contentBytes);
        }

        AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(senderId);

        // Presence state 1 is broadcast before storing; without a contact or its remark, the
        // packet is queued for replay instead.
        if (contact != null && contact.getRemark() != null) {
            BroadcastSender.broadcastPresence(senderId, 1, 0L);
            storeReceivedMessage(content, chatType, senderId, new Date(timestamp));
        } else {
            PendingPacketQueues.waitForUserInfo(senderId, packet);
        }
    }

    public static void storeReceivedMessage(String content, int chatType,
                                            int senderId, Date timestamp) {
        String formattedDate = new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp);
        // The sender is the first party and the user the second, with send state 0, unlike the
        // copies stored by the other handlers.
        IMMessage message = new IMMessage(senderId, AppState.myUserId, content, formattedDate, 2, 1);
        message.chatType = chatType;
        message.setSendState(0);
        message.title = DateUtils.formatTime(timestamp);
        message.expireTime = timestamp.getTime();
        message.width = senderId;
        message.msgId = AppState.dbHelper.insertMessage(message);

        Conversation chat = AppState.dbHelper.findConversation(senderId, 1);
        boolean shouldUpdate = true;
        boolean isNewChat = false;
        int previousSessionType = 0;
        int unreadCount = 0;

        if (chat != null) {
            previousSessionType = chat.sessionType;
            // Fixed-width stamps compare as strings in time order, so a message older than
            // lastMessage (a stamp ending 0959 against one ending 1000) leaves the conversation
            // untouched. It is still linked and broadcast.
            shouldUpdate = formattedDate.compareTo(chat.lastMessage) >= 0;
            isNewChat = true;
            // The unread count continues from the stored value, while a new conversation starts at
            // 0, so its first message makes the count 1.
            unreadCount = chat.getMessageCount();
        } else {
            chat = new Conversation();
        }

        if (shouldUpdate) {
            chat.chatId = senderId;
            chat.title = content;
            chat.lastMessage = formattedDate;
            chat.state = chatType;
            chat.sendStatus = 2;
            chat.position = 2;
            chat.visibility = 1;
            unreadCount++;
            chat.setMessageCount(unreadCount);
            // syncTime is set only while it is 0, taking this message's time, unless visibility
            // and chatId equal AppState.pendingFiles and AppState.pendingMessages.
            if (chat.syncTime == 0) {
                if (!(chat.visibility == AppState.pendingFiles && chat.chatId == AppState.pendingMessages)) {
                    chat.syncTime = message.expireTime;
                }
            }
            AzContact contactForChat = ContactCache2.SingletonHolder.getInstance().getContactById(senderId);

            if (contactForChat != null) {
                chat.avatarUrl = contactForChat.getName();
                chat.extra = contactForChat.getSortName();
            }
            chat.draft = SeldeNiaUtils.formatMessageDate(formattedDate, AppState.appContext);

            if (isNewChat) {
                AppState.dbHelper.updateConversation(chat);
            } else {
                previousSessionType = AppState.dbHelper.insertConversation(chat);
            }
        }
        // When the conversation was not updated, chatTarget still takes the existing sessionType.
        message.chatTarget = previousSessionType;
        AppState.dbHelper.updateMessageConversation(message);
        BroadcastSender.broadcastIncomingMessage(message);
        
        if (SeldeNiaSdk.getInstance().getMessageListener() != null) {
        	UserProfile messageItem = SeldeNiaUtils.toMessageItem(message);
        	SeldeNiaSdk.getInstance().getMessageListener().onEntity(messageItem);
        }
        if (SeldeNiaSdk.getInstance().getCallEventListener() != null) {
        	MediaInfo sessionItem = SeldeNiaUtils.toSessionItem(chat);
        	SeldeNiaSdk.getInstance().getCallEventListener().onData(sessionItem);
        }
        
        // The receipt report is sent whether or not any listener is set, and the total unread
        // count goes to the user list listener last, after all writes.
        sendMessageReport(chatType, senderId);
        if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
        	SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
        }
    }

    /**
     * Builds an 8-byte payload of chatType followed by senderId in ByteBuffer's default big-endian
     * order, and queues it on the sender thread rather than sending it directly.
     */
    public static void sendMessageReport(int chatType, int senderId) {
        Packet packet = new Packet(ServiceType.MESSAGE_REPORT);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putInt(chatType);
        buffer.putInt(senderId);
        packet.setData(buffer.array());
        PacketSenderThread.getInstance().enqueue(packet);
    }
}
