/*
 * Dispatches JSON push packets by serviceType. Type 155 carries a message object for a list of
 * recipients: text is stored once on its own and once per recipient that already has a
 * conversation, while photo, voice, sticker, location and file types are passed to MessageSender
 * with the recipient list. Type 171 deletes all messages between the user and a chat up to a
 * creation time, and type 168 deletes one message; both broadcast the change. Any other type is a
 * single message for one recipient: it is dropped if already stored, deferred until the contact is
 * cached, and otherwise saved as a sticker or media message with its conversation created or
 * updated.
 */
package com.seldenia.message.handler;

import com.seldenia.R;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.ConversationListProcessor;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.chat.message.MessageSender;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.database.storage.MessageDatabase;
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushDispatchHandler extends PacketHandler {

	@Override
    public final void handle(Packet packet) {
        packet.parseJson();
        try {
            // A missing serviceType defaults to 0, which falls through to the single-message
            // branch at the end.
            int serviceType = packet.optInteger("serviceType", Integer.valueOf(0));

            if (serviceType == 155) {
                JSONObject messageObj = (JSONObject) packet.getValue("msgObject");
                // optInt yields 0 when "broadcast" is absent; this value becomes the second party
                // of the stored text message and its priorityLevel.
                int priority = messageObj.optInt("broadcast");
                String senderName = messageObj.getString("fromFullname");
                long timestamp = messageObj.getLong("created");
                int senderId = messageObj.getInt("from");
                messageObj.getInt("to");
                int msgType = messageObj.getInt("type");
                // The server's msgId is kept in chatType and used below to look up an already
                // stored message.
                int chatType = messageObj.getInt("msgId");
                JSONArray recipients = (JSONArray) packet.getValue("list");

                // Sender ids of 0 or below skip the contact check, while a positive sender missing
                // from the contact cache defers the whole packet.
                if (senderId > 0 && ContactCache2.SingletonHolder.getInstance().getContactById(senderId) == null) {
                    PendingPacketQueues.waitForUserInfo(senderId, packet);
                } else {
                    // Any message type without a case below is ignored.
                    switch (msgType) {
                        case 0:
                            String textContent = messageObj.getString("msg");
                            Date date = new Date(timestamp);
                            String formattedDate = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                            IMMessage existingMsg = AppState.dbHelper.findMessageByMsgId(chatType);
                            // A message that is already stored only has its duration set to 2 and
                            // saved, and no new row is made; it is still broadcast.
                            if (existingMsg != null) {
                                existingMsg.duration = 2;
                                AppState.dbHelper.updateMessageDelivery(existingMsg);
                            } else {
                                // New rows take AppState.myUserId and the broadcast value as
                                // parties, with the sender name in address and the sender id in
                                // width.
                                existingMsg = new IMMessage(AppState.myUserId, priority, textContent,
                                        formattedDate, 1, 4);
                                existingMsg.address = senderName;
                                existingMsg.chatType = chatType;
                                existingMsg.setSendState(1);
                                existingMsg.title = DateUtils.formatTime(date);
                                existingMsg.width = senderId;
                                existingMsg.expireTime = timestamp;
                                existingMsg.priorityLevel = priority;
                                existingMsg.msgId = AppState.dbHelper.insertMessage(existingMsg);
                            }
                            BroadcastSender.broadcastIncomingMessage(existingMsg);

                            // This inner try means a malformed recipient entry ends the loop but
                            // not the handler, and recipients handled before it stay stored.
                            try {
                                for (int i = 0; i < recipients.length(); i++) {
                                    JSONObject recipientObj = recipients.getJSONObject(i);
                                    int recipientMsgId = recipientObj.getInt("msgId");
                                    int recipientTo = recipientObj.getInt("to");
                                    Conversation chat = AppState.dbHelper.findConversation(recipientTo, 1);
                                    // Recipients without an existing conversation, or whose own
                                    // msgId is already stored, are skipped, so no conversation is
                                    // created in this loop.
                                    if (chat != null) {
                                        IMMessage recipientMessage = AppState.dbHelper.findMessageByMsgId(recipientMsgId);
                                        if (recipientMessage == null) {
                                            recipientMessage = new IMMessage(AppState.myUserId, recipientTo, textContent,
                                                    formattedDate, 1, 1);
                                            recipientMessage.address = senderName;
                                            recipientMessage.chatType = recipientMsgId;
                                            recipientMessage.setSendState(1);
                                            recipientMessage.title = DateUtils.formatTime(date);
                                            recipientMessage.width = senderId;
                                            recipientMessage.expireTime = date.getTime();
                                            recipientMessage.priorityLevel = priority;

                                            recipientMessage.msgId = AppState.dbHelper.insertMessage(recipientMessage);
                                            // The existing conversation's sessionType is read
                                            // before its fields are overwritten, and it later
                                            // becomes the message's chatTarget.
                                            int chatId = chat.sessionType;
                                            AzContact contactForChat = ContactCache2.SingletonHolder.getInstance()
                                                    .getContactById(recipientTo);

                                            chat.chatId = recipientTo;
                                            chat.title = textContent;
                                            chat.lastMessage = formattedDate;
                                            chat.position = 1;
                                            chat.visibility = 1;
                                            // The conversation's state follows the recipient's
                                            // msgId, which is held in recipientMessage.chatType.
                                            chat.state = recipientMessage.chatType;
                                            chat.sendStatus = 1;
                                            chat.topFlag = 2;
                                            chat.syncTime = 0;
                                            chat.draft = SeldeNiaUtils.formatMessageDate(formattedDate,
                                                    AppState.appContext);

                                            if (contactForChat != null) {
                                                chat.avatarUrl = contactForChat.getName();
                                                chat.extra = contactForChat.getSortName();
                                            }
                                            // The message was inserted first, so its chatTarget
                                            // link is written in a separate update after the
                                            // conversation is saved.
                                            AppState.dbHelper.updateConversation(chat);
                                            recipientMessage.chatTarget = chatId;
                                            AppState.dbHelper.updateMessageConversation(recipientMessage);
                                            BroadcastSender.broadcastIncomingMessage(recipientMessage);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        case 1:
                            String imageUrl = messageObj.getString("url");
                            String imageContent = AppState.appContext
                                    .getString(R.string.seldenia_photo_message);
                            // Photos are forwarded as file-message type 11, with the localized
                            // photo label passed in both text positions and a zero duration.
                            MessageSender.sendFileMessage(imageUrl, priority, senderId, imageContent,
                                    11, imageContent, 0.0, new Date(timestamp),
                                    chatType, 0, "", recipients);
                            break;

                        case 2:
                            String audioUrl = messageObj.getString("url");
                            long audioDuration = messageObj.getLong("duration");
                            // duration is given in seconds and scaled to milliseconds for
                            // formatting; for example, 75 becomes 75000, and the formatted result
                            // is passed as the name.
                            String audioFileName = SeldeNiaUtils.formatMinutesSeconds(audioDuration * 1000);
                            MessageSender.sendFileMessage(audioUrl, priority, senderId, audioFileName,
                                    12, AppState.appContext
                                    		.getString(R.string.seldenia_voice_msg),
                                    audioDuration, new Date(timestamp),
                                    chatType, 0, "", recipients);
                            break;

                        case 3:
                            String stickerImgName = messageObj.getString("imgName");
                            // Stickers forward the sender name, the catId category and the image
                            // name together with the recipient list and the timestamp.
                            MessageSender.sendEmotionMessage(senderName, priority, senderId,
                                    messageObj.getInt("catId"), stickerImgName, chatType, recipients, timestamp);
                            break;

                        case 4:
                            String locationAddr = messageObj.getString("addr");
                            // Latitude and longitude are read as strings and passed along with the
                            // address.
                            MessageSender.sendCardMessage(senderName, priority, senderId,
                                    chatType, messageObj.getString("lat"), messageObj.getString("long"),
                                    locationAddr, recipients, timestamp);
                            break;

                        // Types 8 and 9 are both forwarded as file-message type 15, using the
                        // original file name and fileLength as the size.
                        case 8:
                        case 9:
                            String fileUrl = messageObj.getString("url");
                            int fileSize = messageObj.getInt("fileLength");
                            MessageSender.sendFileMessage(fileUrl, priority, senderId, messageObj.getString("fileName"),
                                    15, messageObj.getString("fileName"), 0.0,
                                    new Date(timestamp), chatType, fileSize, "", recipients);
                            break;
                    }
                }
            } else if (serviceType == 171) {
                // Deletes rows in either direction between AppState.myUserId and chatId whose
                // created value is at or below lastTimeCreated.
                int recipientId = packet.getInteger("chatId");
                // lastTimeCreated must be held as a Long; any other value type throws
                // ClassCastException, which is not caught by the JSONException handler and escapes
                // this method.
                long lastTimestamp = (Long) packet.getValue("lastTimeCreated");
                MessageDatabase db = AppState.dbHelper;
                // The five values fill the placeholders in order: user then peer, peer then user,
                // then the cutoff time.
                String[] whereArgs = {String.valueOf(AppState.myUserId), String.valueOf(recipientId),
                        String.valueOf(recipientId), String.valueOf(AppState.myUserId), String.valueOf(lastTimestamp)};
                db.writableDb.delete("messages",
                        " ((from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?)) AND created <= ? ",
                        whereArgs);

                // The packet's type is mapped through ConversationListProcessor to the chat type
                // used in the broadcast.
                BroadcastSender.broadcastConversationDeleted(recipientId,
                        ConversationListProcessor.mapChatType(packet.getInteger("type")));

            } else if (serviceType == 168) {
                int recipientId = packet.getInteger("chatId");
                // msgId identifies the single message removed from this chat, and the same id is
                // then broadcast.
                int chatType = packet.getInteger("msgId");
                AppState.dbHelper.deleteMessagesByMsg(recipientId, chatType);
                BroadcastSender.broadcastMessageDeleted(chatType);

            } else {
                // Here "id" is the message key and "to" is the peer whose conversation receives
                // the message.
                int chatType = packet.getInteger("id");
                int recipientId = packet.getInteger("to");
                long createTime = (Long) packet.getValue("created");

                // This is the same duplicate check as in the binary handlers; a stored message
                // stops handling before the chat is marked read.
                boolean isExisting = AppState.dbHelper.hasMessage(
                        String.valueOf(chatType), String.valueOf(recipientId));

                if (isExisting) {
                    return;
                }
                int senderId = 0;
                String senderName = "";

                // msgSenderId is optional, and if reading it fails the sender stays 0 with an
                // empty name. A sender that is present but not cached queues the packet, yet
                // processing continues below.
                try {
                    senderId = packet.getInteger("msgSenderId");
                    AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(senderId);
                    if (contact == null) {
                        PendingPacketQueues.waitForUserInfo(senderId, packet);
                    } else {
                        senderName = contact.getName();
                    }
                } catch (Exception e) {
                }

                // The recipient must be cached; otherwise the packet is queued and nothing is
                // stored.
                AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(recipientId);
                if (contact == null) {
                    PendingPacketQueues.waitForUserInfo(recipientId, packet);
                } else {
                    int fileType = packet.optInteger("type", Integer.valueOf(0));
                    String fileUrl = packet.optString("url", null);
                    String fileName = packet.optString("fileName", "");
                    int fileSize = packet.optInteger("fileLength", Integer.valueOf(0));
                    double duration = packet.optDouble("duration", Double.valueOf(0));
                    // time is given in seconds, so a positive value is scaled to milliseconds
                    // (1000 becomes 1000000), while 0 or a missing value uses the current clock.
                    long timestampSeconds = packet.optInteger("time", Integer.valueOf(0)).intValue();
                    long fileTimestamp;
                    if (timestampSeconds > 0) {
                        fileTimestamp = timestampSeconds * 1000L;
                    } else {
                        fileTimestamp = new Date().getTime();
                    }

                    String previewText = "";
                    int previewType = -1;
                    String stickerImgName = packet.optString("imgName", null);
                    int stickerId = packet.optInteger("catId", Integer.valueOf(0));
                    String width = packet.optString("width", "");
                    String height = packet.optString("height", "");

                    // A positive catId marks a sticker (preview 9) before type is checked.
                    // Otherwise type 1 is a photo (3), type 2 a voice message (7) with a duration
                    // label, and type 8 or 9 a file (14) labelled with its file name. Any other
                    // type clears fileName and leaves the preview at -1 with empty text.
                    if (stickerId > 0) {
                        previewType = 9;
                        previewText = AppState.appContext.getString(R.string.seldenia_sticker);
                        fileName = AppState.appContext.getString(R.string.seldenia_sticker);
                    } else if (fileType == 1) {
                        previewType = 3;
                        previewText = AppState.appContext.getString(R.string.seldenia_photo_message);
                        fileName = AppState.appContext.getString(R.string.seldenia_photo_message);
                    } else if (fileType == 2) {
                        previewType = 7;
                        // duration is cast to long before scaling, so fractions are dropped; for
                        // example, 4.8 becomes 4000 ms.
                        previewText = SeldeNiaUtils.formatMinutesSeconds((long) duration * 1000L);
                        fileName = AppState.appContext.getString(R.string.seldenia_voice_msg);
                    } else if (fileType == 8 || fileType == 9) {
                        previewType = 14;
                        previewText = fileName;
                    } else if (fileType == 9) {
                        previewText = fileName;
                        previewType = 22;
                    } else {
                        fileName = "";
                    }

                    // Stickers take their stamp from createTime, while the media path below uses
                    // fileTimestamp derived from time.
                    if (stickerId > 0) {
                        Date date = new Date(createTime);
                        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                        IMMessage message = new IMMessage(AppState.myUserId, recipientId,
                                AppState.appContext.getString(R.string.seldenia_emotion),
                                timestamp, 9, 1);
                        message.chatType = chatType;
                        message.duration = 1;
                        message.setSendState(1);
                        message.title = DateUtils.formatTime(date);
                        message.extraType = stickerId;
                        message.tag = stickerImgName;
                        message.width = AppState.myUserId;

                        String thumbUrl;
                        // Category 1 is built in: the image name before its first dot is a 1-based
                        // index into STICKER_RES_IDS, so "3.png" selects entry 2. The name must
                        // contain a dot and have a numeric stem.
                        if (stickerId == 1) {
                            String imgName = stickerImgName.substring(0, stickerImgName.indexOf('.'));
                            thumbUrl = "drawable://" + ((ApiUrls.Stickers) null)
                                    .STICKER_RES_IDS[Integer.valueOf(imgName) - 1];
                        } else {
                            // Other categories use a local file under the directory named by
                            // AppState.authToken when it exists and resolves inside that
                            // category's folder; otherwise the URL is built from stickerUrl.
                            File stickerDir = new File(AppState.authToken + "/" + stickerId);
                            File emotionFile = new File(AppState.authToken + "/" + stickerId
                                    + "/" + stickerImgName);
                            if (isWithinDirectory(stickerDir, emotionFile) && emotionFile.exists()) {
                                thumbUrl = "file://" + AppState.authToken + "/" + stickerId
                                        + "/" + stickerImgName;
                            } else {
                                thumbUrl = ApiUrls.stickerUrl + stickerId + "/"
                                        + stickerImgName;
                            }
                        }
                        message.thumbnail = thumbUrl;
                        message.msgId = AppState.dbHelper.insertMessage(message);

                        Conversation chat = AppState.dbHelper.findConversation(recipientId, 1);
                        boolean isNewChat = false;
                        int previousSessionType = 0;
                        // As in the other handlers, isNewChat is true when the conversation
                        // exists, which selects update over insert.
                        if (chat != null) {
                            previousSessionType = chat.sessionType;
                            isNewChat = true;
                        } else {
                            chat = new Conversation();
                        }
                        chat.chatId = recipientId;
                        chat.visibility = 1;
                        chat.title = message.content;
                        chat.lastMessage = message.localPath;
                        chat.position = 9;
                        chat.state = chatType;
                        chat.sendStatus = 1;
                        chat.syncTime = 0;
                        chat.draft = SeldeNiaUtils.formatMessageDate(message.localPath,
                                AppState.appContext);
                        contact = ContactCache2.SingletonHolder.getInstance().getContactById(recipientId);
                        if (contact != null) {
                            chat.avatarUrl = contact.getName();
                            chat.extra = contact.getSortName();
                        }
                        // This path sets topFlag to 1 and resets the message count to 0.
                        chat.topFlag = 1;
                        chat.setMessageCount(0);

                        if (isNewChat) {
                            AppState.dbHelper.updateConversation(chat);
                        } else {
                            previousSessionType = AppState.dbHelper.insertConversation(chat);
                        }
                        message.chatTarget = previousSessionType;
                        AppState.dbHelper.updateMessageConversation(message);
                        BroadcastSender.broadcastIncomingMessageSilently(message);

                    } else {
                        // An attachment row is inserted first to obtain fileId, which is kept in
                        // the message's readState. After the message is inserted, its id is
                        // written back into the attachment's size field, linking the two rows both
                        // ways.
                        MediaItem mediaItem = new MediaItem();
                        mediaItem.height = 0;
                        mediaItem.path = fileUrl;
                        int fileId = AppState.dbHelper.insertAttachment(mediaItem);
                        Date date = new Date(fileTimestamp);
                        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
                        IMMessage message = new IMMessage(AppState.myUserId, recipientId, previewText,
                                timestamp, previewType, 1);
                        message.readState = fileId;
                        message.setSendState(1);
                        message.thumbnail = fileUrl;
                        message.title = DateUtils.formatTime(date);
                        // Media metadata is spread over message fields: duration in progress,
                        // fileLength in offset, sender id and name in pageNum and linkUrl, and the
                        // width and height strings in localFile and remoteUrl.
                        message.progress = duration;
                        message.chatType = chatType;
                        message.offset = fileSize;
                        message.duration = 1;
                        message.pageNum = senderId;
                        message.linkUrl = senderName;
                        message.jumpUrl = fileUrl;
                        message.width = AppState.myUserId;
                        message.localFile = width;
                        message.remoteUrl = height;
                        message.msgId = AppState.dbHelper.insertMessage(message);
                        mediaItem.size = message.msgId;
                        AppState.dbHelper.updateAttachmentMsg(mediaItem);
                        Conversation chat = AppState.dbHelper.findConversation(recipientId, 1);
                        boolean isNewChat = false;
                        int previousSessionType = 0;
                        if (chat != null) {
                            previousSessionType = chat.sessionType;
                            isNewChat = true;
                        } else {
                            chat = new Conversation();
                        }
                        contact = ContactCache2.SingletonHolder.getInstance().getContactById(recipientId);

                        chat.chatId = recipientId;
                        chat.state = message.chatType;
                        chat.title = fileName;
                        chat.lastMessage = timestamp;
                        chat.sendStatus = 1;
                        chat.position = previewType;
                        chat.visibility = 1;
                        chat.setMessageCount(0);
                        chat.syncTime = 0;

                        // draft is set only when an app context is available.
                        if (AppState.appContext != null)
                            chat.draft = SeldeNiaUtils.formatMessageDate(timestamp, AppState.appContext);

                        if (contact != null) {
                            chat.avatarUrl = contact.getName();
                            chat.extra = contact.getSortName();
                        }

                        if (isNewChat) {
                            AppState.dbHelper.updateConversation(chat);
                        } else {
                            previousSessionType = AppState.dbHelper.insertConversation(chat);
                        }
                        message.chatTarget = previousSessionType;
                        AppState.dbHelper.updateMessageConversation(message);
                        BroadcastSender.broadcastIncomingMessageSilently(message);
                        // After the silent message broadcast, a second broadcast announces the new
                        // file.
                        BroadcastSender.broadcastNewFileAdded(message);
                    }
                }
                // This also runs when the packet was queued waiting for the recipient's info.
                AppState.dbHelper.markChatRead(recipientId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so ".." segments are resolved, and accepts the file only when it
     * lies strictly below dir. Appending the separator keeps a sibling such as "12x" from matching
     * "12", and the directory itself is not accepted. Any IOException counts as outside.
     */
    private static boolean isWithinDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
