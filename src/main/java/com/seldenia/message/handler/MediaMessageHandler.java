package com.seldenia.message.handler;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.database.model.MediaItem;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

/**
 * 画像(1),ボイス(2),ファイル(8,9)
 *
 * メッセージ種別 = 11 , 12 , 15
 *
 */
public final class MediaMessageHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parseJson();

		try {
			int messageId = packet.getInteger("id");
			int sender = packet.getInteger("from");
			// multi
			if (AppState.MessageDatabase.isSelfMessage(String.valueOf(messageId), String.valueOf(sender))) {
				return;
			}

			BroadcastSender.broadcastPresence(sender, 1, 0L);

			int msgSenderId = 0;
			String sendername = "";
			try {
				msgSenderId = packet.getInteger("msgSenderId");
				AzContact msgSender = ContactCache.ContactCache2.getInstance().getContactById(msgSenderId);
				if (msgSender == null) {
					PendingPacketQueues.waitForUserInfo(msgSenderId, packet);
					sendername = "";
				} else {
					sendername = msgSender.getName();
				}
			} catch (Exception e1) {
			}

			// コンタクトの存否確認
			AzContact contact = ContactCache.ContactCache2.getInstance().getContactById(sender);

			if (contact != null) {
				int contentType = packet.getInteger("type");
				String contentUrl = packet.getString("url");
				String displayName = packet.optString("fileName", "");
				String thumbnail = packet.optString("thumbnailUrl", "");
				int fileLength = packet.optInteger("fileLength", 0);
				String width = packet.optString("width", "");
				String height = packet.optString("height", "");
				double duration = packet.optDouble("duration", 0.0);

				int messageTime = packet.optInteger("time", 0);

				Date sentTimeDate;
				if (messageTime > 0) {
					sentTimeDate = new Date(messageTime * 1000L);
				} else {
					sentTimeDate = new Date();
				}

				// メッセージの生成
				int messageType = -1;
				String displayContent = "";
				if (contentType == 1) {
					messageType = 11;
					displayContent = AppState.appContext.getString(R.string.seldenia_photo_message);
					displayName = AppState.appContext.getString(R.string.seldenia_photo_message);
				} else if (contentType == 2) {
					messageType = 12;
					displayContent = SeldeNiaUtils.formatMinutesSeconds((long) duration * 1000);
					displayName = AppState.appContext.getString(R.string.seldenia_voice_msg);
				} else if (contentType == 8 || contentType == 9) {
					messageType = 15;
					displayContent = displayName;
				} else {
					displayName = "";
				}

				MediaItem mediaItem = new MediaItem();
				mediaItem.status = 0;
				mediaItem.url = contentUrl;
				int mediaId = AppState.MessageDatabase.insertMediaItem(mediaItem);

				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String sendTimeStr = timeFormat.format(sentTimeDate);
				IMMessage message = new IMMessage(sender, AppState.myUserId, displayContent, sendTimeStr, messageType, 1);
				message.mediaId = mediaId;
				message.setReadFlag(0);
				message.mediaUrl = contentUrl;
				message.displayTime = DateUtils.formatTime(sentTimeDate);
				message.duration = duration;
				message.msgId = messageId;
				message.fileLength = fileLength;
				message.msgSenderId = msgSenderId;
				message.msgSenderName = sendername;
				message.downloadUrl = contentUrl;
				message.timestamp = sentTimeDate.getTime();
				message.firstExtra = width;
				message.secondExtra = height;
				message.thumbnailUrl = thumbnail;

				int newMessageId = AppState.MessageDatabase.insertMessage(message);

				mediaItem.messageId = newMessageId;
				message.id = newMessageId;
				AppState.MessageDatabase.updateMediaItem(mediaItem);

				int conId = 0;
				int unreadCount = 0;
				boolean isExisted = false;

				Conversation conversation = null;
				conversation = AppState.MessageDatabase.getConversation(sender, 1);
				if (conversation != null) {
					isExisted = true;
					conId = conversation.id;
					unreadCount = conversation.getUnreadCount();
				} else {
					isExisted = false;
					conversation = new Conversation();
				}

				contact = ContactCache.ContactCache2.getInstance().getContactById(sender);

				conversation.chatId = sender;
				conversation.lastMsgId = message.msgId;
				conversation.lastContent = displayName;
				conversation.lastSentTime = sendTimeStr;
				conversation.lastDirection = 2;
				conversation.lastMessageType = messageType;
				conversation.chatType = 1;
				if (conversation.firstUnreadTime == 0) {
					if (conversation.chatType != AppState.activeChatType || conversation.chatId != AppState.activeChatId) {
						conversation.firstUnreadTime = message.timestamp;
					}
				}
				unreadCount++;
				conversation.setUnreadCount(unreadCount);
				if (AppState.appContext != null) {
					conversation.displayTime = SeldeNiaUtils.formatDisplayTime(sendTimeStr, AppState.appContext);
				}

				if (contact != null) {
					conversation.contactName = contact.getName();
					conversation.contactAvatar = contact.getAvatar();
				}

				if (isExisted) {
					AppState.MessageDatabase.updateConversation(conversation);
				} else {
					conId = AppState.MessageDatabase.insertConversation(conversation);
				}
				message.conversationId = conId;

				// メッセージの保存
				AppState.MessageDatabase.updateMessage(message);

				// Broadcast
				BroadcastSender.broadcastIncomingMessage(message);
				BroadcastSender.broadcastMediaReceived(message);

				if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
					SeldeNiaSdk.getInstance().getUserListListener().onUnreadChanged(AppState.MessageDatabase.getTotalUnreadCount());
				}

				SeldeNiaUtils.sendMessageReport(messageId, sender);

				if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
					SeldeNiaSdk.getInstance().getUserListListener().onUnreadChanged(AppState.MessageDatabase.getTotalUnreadCount());
				}
			} else {
				PendingPacketQueues.waitForUserInfo(sender, packet);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
