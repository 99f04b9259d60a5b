/*
 * Handles a remote delete of a received message, identified by message id and sender. A stored
 * message is marked deleted and its text replaced; if it is the conversation's newest, the
 * conversation is refreshed. An unknown message is queued in PendingDeletes so that a later
 * arrival can be stored as deleted. A cancel broadcast goes out in both cases.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.database.model.ConversationConfig;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.PendingDeletes;
import com.seldenia.util.SeldeNiaUtils;
import com.imchat.R;

public class MessageDeleteHandler extends PacketHandler {

	@Override
	public void handle(Packet packet) {
		packet.parseBody();
		try{
			int msgId=packet.getInteger("id");
			int from=packet.getInteger("from");
			IMMessage message=AppState.dbHelper.findReceivedMessage(msgId, from);
			if(message!=null){
			    int type=message.getSendStatus();
			    // messages with attached media also drop their local file
			    if(type==4 || type==8 || type==15 || type==11 || type==12){
				SeldeNiaUtils.deleteFile(message.getThumbnail());
                    }
                    message.setSendStatus(2);
                    message.setContent(AppState.appContext.getString(R.string.msg_deleted_text));
                    AppState.dbHelper.updateDeletedMessage(message);
			    ConversationConfig conversation=AppState.dbHelper.getConversation(from);
			    if(conversation!=null){
			    // The sender name holds the yyyyMMddHHmmss post time, so a value at or after the
			    // conversation token means this message is the conversation's newest.
			    if(message.getSenderName().compareTo(conversation.getToken())>=0){
				AppState.dbHelper.refreshConversation(conversation);
				BroadcastSender.sendConversationUpdate();
			    }
			    }
			}else{
			    PendingDeletes.addMessage(from, msgId);
			}			
			BroadcastSender.sendCancelMessage(msgId, from);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
