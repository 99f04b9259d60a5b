/*
 * Decodes a binary peer message laid out as a 4-byte chatType, a 4-byte sender id, an 8-byte
 * millisecond timestamp, and then UTF-8 text. It drops the message if it is already stored. If the
 * sender has no cached contact with a remark, the packet is deferred through PendingPacketQueues.
 * Otherwise the message is stored with AppState.myUserId as first party, the sender's conversation
 * is created or updated, the two are linked, and broadcasts and any SDK listeners are notified.
 * The chat is marked read at the end whichever path ran.
 */
package com.seldenia.message.handler;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.MediaInfo;
import com.seldenia.UserProfile;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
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

public final class PeerMessageHandler extends PacketHandler {

    @Override
    public final void handle(Packet packet) {
        // The fixed header takes 16 bytes, so a packet of 16 bytes or fewer carries no text and is
        // ignored.
        if (packet.length <= 16) {
            return;
        }

        // flip resets the position to 0 after the copy, so the header reads start at the first
        // byte.
        ByteBuffer buffer = ByteBuffer.allocate(packet.length);
        buffer.put(packet.data);
        ((Buffer) buffer).flip();

        int chatType = buffer.getInt();
        int senderId = buffer.getInt();
        long timestamp = buffer.getLong();

        // The duplicate check uses chatType as the message key together with the sender id, both
        // passed as strings.
        boolean exists = AppState.dbHelper.hasMessage(String.valueOf(chatType), String.valueOf(senderId));

        if (exists) {
            return;
        }

        // Everything after the header is text; for example, a 21-byte packet leaves 5 content
        // bytes.
        byte[] contentBytes = new byte[packet.length - 16];
        buffer.get(contentBytes);

        String content;
        try {
            content = new String(contentBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this platform-charset fallback is not expected
            // to run.
            content = new String(contentBytes);
        }
        AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(senderId);

        // Without a cached contact or its remark, the whole packet is queued for replay once user
        // info arrives, and nothing is stored now.
        if (contact == null || contact.getRemark() == null) {
            PendingPacketQueues.waitForUserInfo(senderId, packet);
        } else {
            Date timestampDate = new Date(timestamp);
            // This gives a fixed-width 14-digit stamp from year to second, so stamps compare as
            // strings in time order.
            String formattedDate = new SimpleDateFormat("yyyyMMddHHmmss").format(timestampDate);
            IMMessage message = new IMMessage(AppState.myUserId, senderId, content,
                    formattedDate, 1, 1);
            message.chatType = chatType;
            message.setSendState(1);
            message.title = DateUtils.formatTime(timestampDate);
            message.expireTime = timestampDate.getTime();
            message.width = AppState.myUserId;
            message.msgId = AppState.dbHelper.insertMessage(message);

            Conversation chat = AppState.dbHelper.findConversation(senderId, 1);
            boolean isNewChat = false;
            int previousSessionType = 0;
            // isNewChat is true when a conversation already exists; it selects update over insert
            // below, and previousSessionType keeps that conversation's sessionType.
            if (chat != null) {
                previousSessionType = chat.sessionType;
                isNewChat = true;
            } else {
                chat = new Conversation();
            }
            chat.chatId = senderId;
            chat.title = content;
            chat.lastMessage = formattedDate;
            chat.state = chatType;
            chat.sendStatus = 1;
            chat.position = 1;
            chat.visibility = 1;
            chat.setMessageCount(0);
            chat.syncTime = 0;
            AzContact contactForChat = ContactCache2.SingletonHolder.getInstance().getContactById(senderId);

            if (contactForChat != null) {
                chat.avatarUrl = contactForChat.getName();
                chat.extra = contactForChat.getSortName();
            }
            chat.draft = SeldeNiaUtils.formatMessageDate(formattedDate, AppState.appContext);

            if (isNewChat) {
                AppState.dbHelper.updateConversation(chat);
            } else {
                // For a new conversation, the value returned by insertConversation becomes the
                // message's chatTarget.
                previousSessionType = AppState.dbHelper.insertConversation(chat);
            }
            message.chatTarget = previousSessionType;
            // The message was inserted before its conversation was known, so chatTarget is written
            // in a second update.
            AppState.dbHelper.updateMessageConversation(message);
            BroadcastSender.broadcastIncomingMessageSilently(message);
            
            // Each SDK listener is called only when it is set, after the silent broadcast.
            if (SeldeNiaSdk.getInstance().getMessageListener() != null) {
            	UserProfile messageItem = SeldeNiaUtils.toMessageItem(message);
            	SeldeNiaSdk.getInstance().getMessageListener().onEntity(messageItem);
            }
            
            if (SeldeNiaSdk.getInstance().getCallEventListener() != null) {
            	MediaInfo sessionItem = SeldeNiaUtils.toSessionItem(chat);
            	SeldeNiaSdk.getInstance().getCallEventListener().onData(sessionItem);
            }
        }
        // This also runs when the packet was queued, so the sender's chat is marked read even when
        // the message is deferred.
        AppState.dbHelper.markChatRead(senderId);
    }
}
