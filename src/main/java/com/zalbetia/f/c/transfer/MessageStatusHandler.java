/*
 * Marks a stored message with seq 3 when a binary status packet arrives. The data starts with a
 * 4-byte message id and a 4-byte sender id; shorter data is ignored. Unless the message's seq is
 * -2, it is set to 3, the conversation's state follows when this message is its newest, and a
 * deliver broadcast is sent.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.database.model.ConversationConfig;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;

import java.nio.ByteBuffer;

public class MessageStatusHandler extends PacketHandler {

    @Override
    public void handle(final Packet packet) {
        if (packet.getDataLength() >= 8) {
            ByteBuffer buffer = ByteBuffer.allocate(packet.getDataLength());
            buffer.put(packet.getData());
            buffer.flip();
            int messageId = buffer.getInt();
            int senderId = buffer.getInt();
            IMMessage message=AppState.dbHelper.getMessage(messageId, senderId);
            if(message.getSeq() != -2){
            	int seq = 3;
            	message.setSeq(seq);
            	AppState.dbHelper.updateMessageStatus(message);
            	ConversationConfig conversation = AppState.dbHelper.getConversation(senderId);
            	if(conversation != null){
            		// A message time at or after the conversation token means this is its newest
            		// message, so only then does the conversation's state change.
            		if(message.getSenderName().compareTo(conversation.getToken()) >= 0){
            			conversation.setState(seq);
            			AppState.dbHelper.updateConversationStatus(conversation);
            		}
            	}
            	BroadcastSender.sendMessageDeliver(messageId, senderId);
            }            
        }
    }
}
