/*
 * Receives plain text messages and holds two static helpers that other handlers reuse. handle
 * reads a binary body of message id, sender id and UTF-8 text, and skips ids already stored. It
 * saves through saveTextMessage only when the sender is known, and otherwise requests the sender's
 * info. saveTextMessage inserts the message and updates the sender's conversation only if the
 * message is at least as new as its last one. It then links the message to the conversation id,
 * broadcasts it and calls sendMessageReport, which queues an 8-byte acknowledgement packet.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.ConversationConfig;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.net.message.PacketType;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.DateUtil;
import com.zalbetia.util.UserInfoRequests;
import com.seldenia.util.SeldeNiaUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TextMessageHandler extends PacketHandler {

    @Override
    public void handle(final Packet packet) {
        // At least one byte of text must follow the two 4-byte ids; for example, 13 bytes of data
        // leave 5 bytes of text.
        if (packet.getDataLength() > 8) {
            ByteBuffer buffer = ByteBuffer.allocate(packet.getDataLength());
            buffer.put(packet.getData());
            buffer.flip();
            int messageId = buffer.getInt();
            int senderId  = buffer.getInt();
            if (!AppState.dbHelper.isMessageStored(String.valueOf(messageId), String.valueOf(senderId))) {
                byte[] dst = new byte[packet.getDataLength() - 8];
                buffer.get(dst);
                String msg;
                try {
                    msg = new String(dst, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    msg = new String(dst); // back to default encoding
                }
                Contact contact = ContactCache.getInstance().getContactOrFetch(senderId, false);
                if (contact==null) {
                	contact=AppState.dbHelper.getContact(senderId);
                }
                if (contact != null) {
                    // The local clock at receipt is used as the message time, since this body
                    // carries none.
                    saveTextMessage(msg, messageId, senderId, new Date(), 2);
                } else {
                    UserInfoRequests.requestUserInfo(senderId, packet);
                }
            }
        }
    }
    
    public static void saveTextMessage(String msg, int messageId, int senderId, Date date, int type) {
    	// The fixed-width yyyyMMddHHmmss text sorts in time order, which the string comparison
    	// with the conversation token relies on.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String postDate = dateFormat.format(date);
        IMMessage chatText = new IMMessage(senderId, AppState.myUserId, msg, postDate, type, 1);
        chatText.setReadStatus(messageId);
        chatText.setMsgType(0);
        chatText.setUrl(DateUtil.formatTime(date));
        int _id = AppState.dbHelper.insertMessage(chatText);
        chatText.setLocalId(_id);
        ConversationConfig conversation = AppState.dbHelper.getConversation(senderId);
        int id=0;
        boolean insert=true;
        boolean latest=true;
        if (conversation==null) {
        	conversation=new ConversationConfig();
        } else {
        	// An existing conversation's getRetryCount value serves as the id linked to the
        	// message.
        	id=conversation.getRetryCount();
        	insert=false;
        	// Equal times count as newer, so a message from the same second as the last one still
        	// takes over the conversation.
        	latest=postDate.compareTo(conversation.getToken())<0 ? false : true;
        }
        // only a message newer than the conversation's last one updates it
        if (latest) {
        	conversation.setMaxRetries(senderId);
    		conversation.setHost(msg);
    		conversation.setToken(postDate);
    		conversation.setBatchSize(messageId);
        	conversation.setThreads(2);
        	conversation.setPort(type);
        	conversation.setVersion(1);
    		conversation.setPriority(AppState.dbHelper.getUnreadCount(senderId));
    		Contact contact=ContactCache.getInstance().getContactOrFetch(senderId,false);
            if (contact==null) {
            	contact=AppState.dbHelper.getContact(senderId);
            }
            if (contact!=null) {
        	String nickname=contact.getNickname();
        	conversation.setRegion(nickname==null || nickname.length()==0 ? contact.getName() : nickname);
        	conversation.setLocale(contact.getAvatarLarge());
            }
            conversation.setEndpoint(SeldeNiaUtils.formatMessageDate(postDate, AppState.appContext));
            if (insert) {
            	id=AppState.dbHelper.insertConversation(conversation);
            } else {
            	AppState.dbHelper.updateConversation(conversation);
            }
        }
        // When an older message arrives for an existing conversation, the conversation is left
        // untouched, but the message is still linked to its id.
        chatText.setConversationId(id);
    	AppState.dbHelper.updateMessage(chatText);
    	BroadcastSender.sendMessageIncome(chatText);
    	sendMessageReport(messageId, senderId);
    }
    
    public static void sendMessageReport(int messageId, int senderId) {
    	Packet packet = new Packet(PacketType.MESSAGE_REPORT);
        // The body is the message id followed by the sender id, each written as a big-endian int,
        // the ByteBuffer default.
        ByteBuffer body = ByteBuffer.allocate(8);
        body.putInt(messageId);
        body.putInt(senderId);
        packet.setData(body.array());
        PacketSender.getInstance().enqueue(packet);
    }
}
