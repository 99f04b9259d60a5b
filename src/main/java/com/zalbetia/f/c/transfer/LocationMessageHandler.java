/*
 * Stores an incoming location message once and refreshes the sender's conversation row. handle
 * first checks the message id and sender id against the database to drop duplicates, then resolves
 * the sender from the contact cache or the database; without a contact it only asks for the user's
 * info. With a contact, the message is inserted, the conversation is created or updated to point
 * at it, the message is rewritten with the conversation id, a broadcast announces it, and a report
 * packet acknowledges it to the server.
 */
package com.zalbetia.f.c.transfer;

import com.zalbetia.cache.ContactCache;
import com.zalbetia.database.model.ConversationConfig;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.handler.PacketHandler;
import com.zalbetia.net.message.Packet;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.AppState;
import com.zalbetia.util.DateUtil;
import com.zalbetia.util.UserInfoRequests;
import com.seldenia.util.SeldeNiaUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class LocationMessageHandler extends PacketHandler {

    @Override
    public void handle(final Packet packet) {
        packet.parseBody();
        try {
            int senderId=packet.getInteger("from");
            int messageId=packet.getInteger("id");
            if (!AppState.dbHelper.isMessageStored(String.valueOf(messageId), String.valueOf(senderId))) {
                Contact contact= ContactCache.getInstance().getContactOrFetch(senderId, false);
                if (contact==null) {
               	 contact=AppState.dbHelper.getContact(senderId);
                }
                if (contact != null) {                	
                	String address=packet.getString("addr");
                	String latitude=packet.getString("lat");
                    String longitude=packet.getString("long");
                    // A missing or zero time falls back to the current clock; otherwise the
                    // seconds are scaled to milliseconds.
                    long time = packet.getOptInteger("time", 0);
                	Date date = time > 0 ? new Date(time * 1000L) : new Date();
                	// This fixed-width pattern makes the text sort in time order, so string
                	// comparisons against a conversation's token order messages by time.
                	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    String postDate = dateFormat.format(date);
                	IMMessage chatText = new IMMessage(senderId, AppState.myUserId, address, postDate, 6, 1);
	                chatText.setReadStatus(messageId);
	                chatText.setRemotePath(latitude);
	                chatText.setExtraInfo(longitude);
	                chatText.setMimeType(address);
	                chatText.setThumbnail("");
	                chatText.setMsgType(0);
	                chatText.setUrl(DateUtil.formatTime(date));	                
	                // The message is inserted without a conversation id and is updated again once
	                // the conversation row is saved.
	                int _id = AppState.dbHelper.insertMessage(chatText);
	                chatText.setLocalId(_id);
	                int id=0;
			        boolean insert=true;
			        ConversationConfig conversation=AppState.dbHelper.getConversation(senderId);
			        if (conversation==null) {
			        	conversation=new ConversationConfig();
			        } else {
			        	// For an existing conversation, the value from getRetryCount is reused as
			        	// the id stored on the message, and the row is updated rather than
			        	// inserted.
			        	id=conversation.getRetryCount();
			        	insert=false;
			        }
			        conversation.setMaxRetries(senderId);
					conversation.setHost(address);
					conversation.setToken(postDate);
					conversation.setBatchSize(messageId);
			    	conversation.setThreads(2);
			    	conversation.setPort(6);
			    	conversation.setVersion(1);
					conversation.setPriority(AppState.dbHelper.getUnreadCount(senderId));
					// Without an application context, the endpoint keeps its previous value, or
					// stays unset on a new conversation.
					if(AppState.appContext!=null){
						conversation.setEndpoint(SeldeNiaUtils.formatMessageDate(postDate, AppState.appContext));
					}					
					String temp=contact.getNickname();
					// The contact's nickname is preferred; a null or empty one falls back to the
					// contact name.
					conversation.setRegion(temp==null || temp.length()==0 ? contact.getName() : temp);		        	
			    	conversation.setLocale(contact.getAvatarLarge());
			    	if (insert) {
		            	id=AppState.dbHelper.insertConversation(conversation);
		            } else {
		            	AppState.dbHelper.updateConversation(conversation);
		            }
			    	chatText.setConversationId(id);
			    	AppState.dbHelper.updateMessage(chatText);
			        BroadcastSender.sendMessageIncome(chatText);
			        TextMessageHandler.sendMessageReport(messageId, senderId);
	            } else {
	                UserInfoRequests.requestUserInfo(senderId, packet);
	            }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
