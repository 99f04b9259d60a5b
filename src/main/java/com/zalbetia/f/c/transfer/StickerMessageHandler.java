/*
 * Stores incoming sticker messages and exposes the save step as a static method. handle drops
 * packets whose message id and sender id are already stored, and reads the sticker's image name,
 * category and time. It saves only when the sender is known from the cache or the database;
 * otherwise it requests the sender's info. saveStickerMessage builds a type 10 message with a
 * localized label and picks where the sticker image is loaded from. It then inserts the message,
 * creates or updates the sender's conversation, links the two, broadcasts the message and reports
 * it to the server.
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
import com.imchat.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StickerMessageHandler extends PacketHandler {

    @Override
    public void handle(final Packet packet) {
        packet.parseBody();
        try {
            int messageId=packet.getInteger("id");
            int senderId=packet.getInteger("from");
            if(!AppState.dbHelper.isMessageStored(String.valueOf(messageId), String.valueOf(senderId))){
                String imgName=packet.getString("imgName");
                int catId=packet.getInteger("catId");
                long time = packet.getOptInteger("time", 0);
                // A zero or absent time means now; a nonzero value is in seconds and is scaled to
                // milliseconds.
                Date date = time > 0 ? new Date(time * 1000L) : new Date();
                Contact contact = ContactCache.getInstance().getContactOrFetch(senderId, false);
                if (contact==null) {
               	 contact=AppState.dbHelper.getContact(senderId);
                }
                if (contact != null) {
                    saveStickerMessage(messageId, senderId, catId, imgName, date);
                } else {
                    UserInfoRequests.requestUserInfo(senderId, packet);
                }                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveStickerMessage(int messageId, int senderId, int catId, String imgName, Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String postDate = dateFormat.format(date);
        IMMessage chatText = new IMMessage(senderId, AppState.myUserId, AppState.appContext.getString(R.string.emotion), postDate, 10, 1);
        chatText.setReadStatus(messageId);
        chatText.setSeq(3);
        chatText.setMsgType(0);
        chatText.setUrl(DateUtil.formatTime(date));
        chatText.setHeight(catId);
		chatText.setCaption(imgName);
        // category 1 ships in the assets, others are used locally if downloaded
        String oldPath=AppState.currentUserName+"/"+catId+"/"+imgName;
        // For example, category 3 with image a.png becomes a file URI for the path under the
        // current user name when that file exists, and otherwise the server sticker URL followed
        // by 3/a.png.
        chatText.setThumbnail(catId == 1 ? "assets://01/" + chatText.getCaption() : (new File(oldPath).exists()? "file://"+oldPath: com.seldenia.util.ApiUrls.serverUrl("http://media.example/api/public_html/sticker/") + catId + "/" + imgName));
        int _id = AppState.dbHelper.insertMessage(chatText);
        chatText.setLocalId(_id);
        int id=0;
        boolean insert=true;
        ConversationConfig conversation=AppState.dbHelper.getConversation(senderId);
        if (conversation==null) {
        	conversation=new ConversationConfig();
        } else {
        	// An existing conversation's getRetryCount value is reused as the id linked to the
        	// message.
        	id=conversation.getRetryCount();
        	insert=false;
        }
		conversation.setMaxRetries(senderId);
		conversation.setHost(chatText.getContent());
		// Unlike text messages, the conversation always takes this sticker as its latest entry,
		// whatever its time.
		conversation.setToken(chatText.getSenderName());
		conversation.setBatchSize(messageId);
    	conversation.setThreads(2);
    	conversation.setPort(10);
    	conversation.setVersion(1);
        conversation.setEndpoint(SeldeNiaUtils.formatMessageDate(chatText.getSenderName(), AppState.appContext));
        // Only ContactCache is asked here; when it returns null, the region and locale stay as
        // they were.
        Contact contact=ContactCache.getInstance().getContactOrFetch(senderId,false);
        if (contact!=null) {
    	String nickname=contact.getNickname();
    	conversation.setRegion(nickname==null || nickname.length()==0 ? contact.getName() : nickname);
    	conversation.setLocale(contact.getAvatarLarge());
        }
        conversation.setState(3);
		conversation.setPriority(AppState.dbHelper.getUnreadCount(senderId));
        if (insert) {
        	id=AppState.dbHelper.insertConversation(conversation);
        } else {
        	AppState.dbHelper.updateConversation(conversation);
        }
        chatText.setConversationId(id);
    	AppState.dbHelper.updateMessage(chatText);
    	BroadcastSender.sendMessageIncome(chatText);
    	TextMessageHandler.sendMessageReport(messageId, senderId);
    }
}
