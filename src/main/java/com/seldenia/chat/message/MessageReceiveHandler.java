/*
 * Turns an incoming chat packet into a stored message, updates the sender's conversation, and
 * announces the message. Common fields are read first, and for a positive sender id the sender
 * must be in the contact cache, otherwise the packet is parked with PendingPacketQueues. The
 * "type" value picks a branch: 0, 3 and 4 build their messages inline, while 1, 2, 8 and 9 go
 * through buildAndSendMessage. Every branch inserts the message to get its id, finds or creates
 * the conversation keyed by sender and kind 1, writes the conversation, sets chatTarget to the
 * conversation id, updates the message, and broadcasts it.
 */
package com.seldenia.chat.message;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class MessageReceiveHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        try {
            packet.parseJson();
            packet.optString("width", "");
            packet.optString("height", "");
            final int fromId = packet.getInteger("from");
            packet.getInteger("to");
            final int messageId = packet.getInteger("msgId");
            final int groupId = packet.getInteger("broadcast");
            long sentStamp;
            // The cast requires "created" to be a boxed Long. An Integer throws ClassCastException
            // and a null throws NullPointerException on unboxing; both are caught below, so the
            // message is dropped.
            sentStamp = (Long) packet.getValue("created");
            final int type = packet.getInteger("type");
            // Senders with id 0 or below skip the cache check, which is why later contact lookups
            // still test for null.
            if (fromId > 0) {
                final AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(fromId);
                if (contact == null) {
                	PendingPacketQueues.waitForUserInfo(fromId, packet);
                    return;
                }
            }

            switch (type) {
                case 0:
                	IMMessage message1 = null;
                    String content1 = packet.getString("msg");
                    Date now1 = new Date(sentStamp);
                    // The format uses fixed-width digits from year down to second, so comparing
                    // two such strings as text matches their time order. The conversation check
                    // below relies on this.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
                    String createdTime1 = sdf1.format(now1);
                    // The type argument, 2 here, is also written to the conversation's position,
                    // as it is in every branch.
                    message1 = new IMMessage(fromId, AppState.myUserId,
                            content1, createdTime1, 2, 1);
                    message1.thumbnail = "";
                    // The server message id is kept in chatType and later copied into the
                    // conversation's state. The broadcast id goes into priorityLevel.
                    message1.chatType = messageId;
                    message1.setSendState(0);
                    message1.title = DateUtils.formatTime(now1);
                    message1.fromId = fromId;
                    message1.expireTime = now1.getTime();
                    message1.priorityLevel = groupId;
                    // Inserting before the conversation is known gives the message its id.
                    // chatTarget is filled in later through updateMessage.
                    message1.msgId = AppState.dbHelper.insertMessage(message1);
    				Conversation conv1 = null;
    				int convId1 = 0;
    				boolean newRec1 = true;
    				boolean saveConvinfo1 = true;
    				conv1 = AppState.dbHelper.findConversation(fromId, 1);
    				if (conv1 != null) {
    					newRec1 = false;
    					// An existing conversation's id is read from sessionType and becomes the
    					// message's chatTarget.
    					convId1 = conv1.sessionType;
    					// A message older than the conversation's last message leaves the
    					// conversation untouched but is still linked to it. For example, a time
    					// ending "0930" against a stored "1015" compares smaller, so saveConvinfo1
    					// becomes false.
    					if (createdTime1.compareTo(conv1.lastMessage) < 0) {
    						saveConvinfo1 = false;
    					}
    					conv1.getMessageCount();
    				} else {
    					conv1 = new Conversation();
    				}
    				// A new conversation always reaches this block, since saveConvinfo1 can only
    				// turn false for an existing one. So when no row existed, convId1 is always
    				// set from insertConversation.
    				if (saveConvinfo1) {
    					AzContact contact = ContactCache2.SingletonHolder.getInstance()
    							.getContactById(fromId);
    					conv1.chatId = fromId;
    					conv1.title = content1;
    					conv1.lastMessage = createdTime1;
    					conv1.position = 2;
    					conv1.visibility = 1;
    					conv1.state = message1.chatType;
    					conv1.sendStatus = 1;
    					conv1.draft = SeldeNiaUtils.formatMessageDate(createdTime1, AppState.appContext);
    					if (contact != null) {
    						// The contact's name goes into avatarUrl and its sort name into extra,
    						// matching the other branches.
    						conv1.avatarUrl = contact.getName();
    						conv1.extra = contact.getSortName();
    					}
    					if (!newRec1) {
    						AppState.dbHelper.updateConversation(conv1);
    					} else {
    						convId1 = AppState.dbHelper.insertConversation(conv1);
    					}
    				}

    				message1.chatTarget = convId1;
    				AppState.dbHelper.updateMessage(message1);

                    BroadcastSender.broadcastIncomingMessage(message1);
                    break;
                case 1:
                             // Uses the seldenia_photo_message string as both content and subject,
                             // with type 11 and zero duration and size.
                             String photoUrl = packet.getString("url");
                             String imageMessage1 = AppState.appContext
            						.getString(R.string.seldenia_photo_message);
            				buildAndSendMessage(photoUrl, groupId, fromId, imageMessage1,
            						11, imageMessage1, 0.0,
            						new Date(sentStamp), messageId,0,"");
                    break;
                case 2:
                             String remoteVoicePath = packet.getString("url");
                             double voiceDuration = packet.optDouble("duration", 0.0);
             				 // The cast binds before the multiplication, so fractions are dropped:
             				 // 2.7 becomes 2, then 2000, before formatting. The unrounded 2.7 is
             				 // still passed on and stored in progress.
             				 String duration = SeldeNiaUtils.formatMinutesSeconds((long) voiceDuration * 1000L);
             				 String voiceMessage = AppState.appContext.getString(R.string.seldenia_voice_msg);
             				 // Here the content is the formatted duration, while the subject,
             				 // which becomes the conversation title, is the voice string.
             				 buildAndSendMessage(remoteVoicePath, groupId, fromId, duration,
         						12, voiceMessage, voiceDuration,
         						new Date(sentStamp), messageId,0,"");
                    break;
                case 3:
                	String emotionName = packet.getString("imgName");
                    int catId = packet.getInteger("catId");

                    Date emotionDate = new Date(sentStamp);
                    SimpleDateFormat sdf4 = new SimpleDateFormat("yyyyMMddHHmmss");
                    String emotionTime = sdf4.format(emotionDate);

                    String content = AppState.appContext.getString(R.string.seldenia_emotion);
                    IMMessage emotionMessage = new IMMessage(fromId, AppState.myUserId, content, emotionTime, 10, 1);
                    emotionMessage.thumbnail = "";
                    emotionMessage.chatType = messageId;
                    emotionMessage.setSendState(0);
                    emotionMessage.title = DateUtils.formatTime(emotionDate);
                    // The category id goes into extraType and the image name into tag.
                    emotionMessage.extraType = catId;
                    emotionMessage.tag = emotionName;
                    emotionMessage.fromId = fromId;
                    emotionMessage.expireTime = emotionDate.getTime();
                    emotionMessage.priorityLevel = groupId;

                    String emotionUrl;
                    if (catId == 1) {
                    	// the first three characters of the name are the 1-based index of the bundled drawable
                    	String number = emotionName.substring(0, 3);
						// For example, a name starting "012" gives 12 and array index 11. A name
						// shorter than three characters, or one with non-digits there, throws, and
						// the outer catch drops the message before anything is stored.
						emotionUrl = "drawable://" + ApiUrls.Stickers.STICKER_RES_IDS[Integer.valueOf(number).intValue() - 1];
					} else {
                    	// Other categories look for a local file under
                    	// AppState.authToken/catId/name and fall back to the remote sticker URL.
                    	File emotionFolder = new File(AppState.authToken + "/" + catId);
                    	File file = new File(AppState.authToken + "/" + catId
                                + "/" + emotionName);
                        // The canonical-path check stops names whose ".." segments or links
                        // resolve outside the category folder from being used as a local file.
                        // Such names get the remote URL instead.
                        if (file.exists() && isInsideFolder(emotionFolder, file)) {
                            emotionUrl = "file://" + AppState.authToken + "/" + catId
                                + "/" + emotionName;
                        } else {
                            emotionUrl = ApiUrls.stickerUrl + catId + "/" + emotionName;
                        }
                    }

                    emotionMessage.jumpUrl = emotionUrl;
                    emotionMessage.msgId = AppState.dbHelper.insertMessage(emotionMessage);

                    // Unlike the text branch, this conversation is rewritten whatever the
                    // message's timestamp.
                    boolean newEmotionRec = true;
                    Conversation emotionConversation = null;
                    int emotionConvId = 0;
                    emotionConversation = AppState.dbHelper.findConversation(fromId, 1);
                    if (emotionConversation != null) {
                        newEmotionRec = false;
                        emotionConvId = emotionConversation.sessionType;
                        emotionTime.compareTo(emotionConversation.lastMessage);
                        emotionConversation.getMessageCount();
                    } else {
                        emotionConversation = new Conversation();
                    }

                    AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(fromId);
                    emotionConversation.chatId = fromId;
                    emotionConversation.title = content;
                    emotionConversation.lastMessage = emotionMessage.localPath;
                    emotionConversation.position = 10;
                    emotionConversation.visibility = 1;
                    emotionConversation.state = emotionMessage.chatType;
                    emotionConversation.sendStatus = 2;
                    if (contact != null) {
                    	emotionConversation.avatarUrl = contact.getName();
                    	emotionConversation.extra = contact.getSortName();
                    }
                    emotionConversation.draft = SeldeNiaUtils.formatMessageDate(emotionTime, AppState.appContext);
                    if (!newEmotionRec) {
                        AppState.dbHelper.updateConversation(emotionConversation);
                    } else {
                        emotionConvId = AppState.dbHelper.insertConversation(emotionConversation);
                    }

                    // The message is linked and updated before the broadcast, so listeners receive
                    // a message that already has its conversation id.
                    emotionMessage.chatTarget = emotionConvId;
                    AppState.dbHelper.updateMessage(emotionMessage);

                    BroadcastSender.broadcastIncomingMessage(emotionMessage);
                    break;
                case 4:
                	// The address falls back to the seldenia_location string, and both coordinates
                	// fall back to "0".
                	String address = packet.optString("addr", AppState.appContext.getString(R.string.seldenia_location));
                    String longtitude = packet.optString("long", "0");
                    String latitude = packet.optString("lat", "0");

                    Date date = new Date(sentStamp);
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    String timeString = format.format(date);
                    IMMessage msg = new IMMessage(fromId,
						AppState.myUserId, address, timeString,
						6,
						1);
				msg.thumbnail = "";
				msg.chatType = messageId;
				// Latitude is kept in localFile and longitude in remoteUrl. The address goes into
				// mimeType as well as the content.
				msg.localFile = latitude;
				msg.remoteUrl = longtitude;
				msg.mimeType = address;
				msg.jumpUrl = "";
				msg.setSendState(0);
				msg.title = DateUtils.formatTime(date);
				msg.fromId = fromId;
				msg.expireTime = date.getTime();
				msg.priorityLevel = groupId;
				msg.msgId = AppState.dbHelper.insertMessage(msg);

				boolean newRec = true;
				Conversation contactChatInfo = null;
				int contactChatId = 0;

				contactChatInfo = AppState.dbHelper
						.findConversation(fromId, 1);

				if (contactChatInfo != null) {
					newRec = false;
					contactChatId = contactChatInfo.sessionType;
					timeString.compareTo(contactChatInfo.lastMessage);
					contactChatInfo.getMessageCount();
				} else {
					contactChatInfo = new Conversation();
				}
				contactChatInfo.chatId = fromId;
				contactChatInfo.title = address;
				contactChatInfo.lastMessage = timeString;
				contactChatInfo.state = msg.chatType;
				contactChatInfo.sendStatus = 2;
				contactChatInfo.position = 6;
				contactChatInfo.visibility = 1;
				AzContact contactInfo = ContactCache2.SingletonHolder.getInstance()
						.getContactById(fromId);
				if (contactInfo != null) {
					contactChatInfo.avatarUrl = contactInfo.getName();
					contactChatInfo.extra = contactInfo.getSortName();
				}
				contactChatInfo.draft = SeldeNiaUtils.formatMessageDate(timeString, AppState.appContext);

				if (!newRec) {
					AppState.dbHelper.updateConversation(contactChatInfo);
				} else {
					contactChatId = AppState.dbHelper
							.insertConversation(contactChatInfo);
				}

				msg.chatTarget = contactChatId;
				AppState.dbHelper.updateMessage(msg);
				BroadcastSender.broadcastIncomingMessage(msg);
                    break;
                // Types 8 and 9 are handled the same way: the file name serves as content and
                // subject, the type is 15, and fileLength is stored in offset.
                case 8:
                case 9:
                	String remoteFilePath = packet.getString("url");
                 	final int fileLength = packet.optInteger("fileLength", 0);
                 	String fileName = packet.optString("fileName", AppState.appContext.getString(R.string.seldenia_file_message));

                    buildAndSendMessage(remoteFilePath, groupId, fromId, fileName,
					15, fileName, 0.0, new Date(
							sentStamp), messageId,fileLength,"");
                    break;
                // Any other type stores nothing and sends no broadcast.
                default:
                    break;
            }
        } catch (Exception ex) {
            // Any failure, including a missing required field, drops the packet after printing the
            // stack trace. Steps finished before the failure are not reverted here.
            ex.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A trailing separator is
     * added so a sibling sharing a prefix does not match: folder /s/12 accepts /s/12/a.png but not
     * /s/123/a.png. An IOException from resolving a path goes up to handle's catch.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }

    /**
     * This is the shared store-and-announce path for URL-based messages. mediaUrl goes to jumpUrl
     * and remoteUrl, dura to progress, size to offset and customized to extJson. It then follows
     * the same insert, conversation, link, update and broadcast order as the inline branches.
     */
    private static IMMessage buildAndSendMessage(String mediaUrl, int groupId,
			int fromId, String contentBuild, int type, String subject,
			double dura, Date created1, int messageId, int size, String customized) {

		MediaItem item = new MediaItem();
		item.type = 0;
		item.path = mediaUrl;
		SimpleDateFormat createdFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String createdTime = createdFormat.format(created1);
		int kind = 1;
		IMMessage message = new IMMessage(fromId, AppState.myUserId,
				contentBuild, createdTime, type, kind);
		message.setSendState(0);
		message.jumpUrl = mediaUrl;
		message.title = DateUtils.formatTime(created1);
		message.progress = dura;
		message.chatType = messageId;
		message.fromId = fromId;
		message.offset = size;
		message.retryCount = 0;
		message.extJson = customized;
		message.remoteUrl = mediaUrl;
		message.expireTime = created1.getTime();
		message.priorityLevel = groupId;
		message.msgId = AppState.dbHelper.insertMessage(message);

		boolean newRec = true;
		Conversation chatInfo = null;
		int chatId = 0;

		chatInfo = AppState.dbHelper.findConversation(fromId, 1);

		// The existing conversation is rewritten whatever the message's timestamp; only its id is
		// reused from sessionType.
		if (chatInfo != null) {
			newRec = false;
			chatId = chatInfo.sessionType;
			createdTime.compareTo(chatInfo.lastMessage);
			chatInfo.getMessageCount();
		} else {
			chatInfo = new Conversation();
		}
		chatInfo.chatId = fromId;
		chatInfo.state = message.chatType;
		chatInfo.title = subject;
		chatInfo.lastMessage = createdTime;
		chatInfo.sendStatus = 2;
		// The conversation position takes the message type, for example 12 for the voice branch.
		chatInfo.position = type;
		chatInfo.visibility = 1;
		AzContact contactInfo = ContactCache2.SingletonHolder.getInstance().getContactById(fromId);
		if (contactInfo != null) {
			chatInfo.avatarUrl = contactInfo.getName();
			chatInfo.extra = contactInfo.getSortName();
		}
		chatInfo.draft = SeldeNiaUtils.formatMessageDate(createdTime, AppState.appContext);

		if (!newRec) {
			AppState.dbHelper.updateConversation(chatInfo);
		} else {
			chatId = AppState.dbHelper.insertConversation(chatInfo);
		}

		message.chatTarget = chatId;
		AppState.dbHelper.updateMessage(message);
		BroadcastSender.broadcastIncomingMessage(message);
		return message;
	}
}
