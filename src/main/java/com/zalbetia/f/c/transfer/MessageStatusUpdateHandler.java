/*
 * Applies the server's send result to an outgoing message. The binary data holds a 4-byte message
 * id, a 4-byte receiver id and a 2-byte status, so at least 10 bytes are required. Any pending
 * resend task for the id is cancelled first. Unless the message's seq is already 3, -2 or 2, the
 * status is then mapped to a new seq and stored on the message. It is also stored on the
 * conversation when this is its newest message, and the result is broadcast.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.database.model.ConversationConfig;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.PacketSender;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimerTask;

public class MessageStatusUpdateHandler extends PacketHandler {

    @Override
    public void handle(final Packet packet) {
        if(packet.getDataLength() >= 10) {
            ByteBuffer buffer = ByteBuffer.allocate(packet.getDataLength());
            buffer.put(packet.getData());
            buffer.flip();            
            int msgId = buffer.getInt();
            int receiverId = buffer.getInt();
            short statusMsg = buffer.getShort();
            int seq;
            IMMessage message;
            ConversationConfig conversation;
            TimerTask task =PacketSender.pendingResends.get(msgId);
            if (task!=null) {
				PacketSender.pendingResends.remove(Integer.valueOf(msgId));
				// Cancelling the TimerTask keeps it from running after the server has answered.
				task.cancel();
            }
            message=AppState.dbHelper.getMessage(msgId, receiverId);
            conversation = AppState.dbHelper.getConversation(receiverId);
            if(message.getSeq() != 3 && message.getSeq() != -2 && message.getSeq() != 2){
                // For a message at seq 5, the display time and the sortable sender-name time are
                // regenerated from its timestamp before the newest-message comparison below uses
                // them.
                if(message.getSeq() == 5){
                    message.setUrl(message.getTimeText());
                    Date now = new Date(message.getTimestamp());
                	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                	String dateText = formatter.format(now);
                    message.setSenderName(dateText);
                    if(conversation != null){
                        conversation.setEndpoint(message.getTimeText());
                    }
                }
                // map the server's status code to the local send state
                seq = statusMsg == 1 || statusMsg == 0 ? 2 :
                        statusMsg == -3 || statusMsg == -2 ? -1 : 1;
                // For example, status 0 or 1 gives 2, -2 or -3 gives -1, and 4 gives 1.
                message.setSeq(seq );
                AppState.dbHelper.updateMessageStatus(message);
                if(conversation != null){
                    if(message.getSenderName().compareTo(conversation.getToken()) >= 0){
                        conversation.setState(seq);
                        AppState.dbHelper.updateConversationStatus(conversation);
                    }
                }
                BroadcastSender.sendMessageSent(statusMsg, msgId, receiverId, seq);
            }           
        }
    }
}
