package com.seldenia.message.handler;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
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
			if (AppState.dbHelper.hasMessage(String.valueOf(messageId), String.valueOf(sender))) {
				return;
			}

			BroadcastSender.broadcastPresence(sender, 1, 0L);

			int msgSenderId = 0;
			String sendername = "";
			try {
				msgSenderId = packet.getInteger("msgSenderId");
				AzContact msgSender = ContactCache2.SingletonHolder.getInstance().getContactById(msgSenderId);
				if (msgSender == null) {
					PendingPacketQueues.waitForUserInfo(msgSenderId, packet);
					sendername = "";
				} else {
					sendername = msgSender.getName();
				}
			} catch (Exception e1) {
			}

			// コンタクトの存否確認
			AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(sender);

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
				mediaItem.state = 0;
				mediaItem.path = contentUrl;
				int mediaId = AppState.dbHelper.insertAttachment(mediaItem);

				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String sendTimeStr = timeFormat.format(sentTimeDate);
				IMMessage message = new IMMessage(sender, AppState.myUserId, displayContent, sendTimeStr, messageType, 1);
				message.readState = mediaId;
				message.setSendState(0);
				message.jumpUrl = contentUrl;
				message.title = DateUtils.formatTime(sentTimeDate);
				message.progress = duration;
				message.chatType = messageId;
				message.offset = fileLength;
				message.pageNum = msgSenderId;
				message.linkUrl = sendername;
				message.jumpUrl = contentUrl;
				message.expireTime = sentTimeDate.getTime();
				message.localFile = width;
				message.remoteUrl = height;
				message.notes = thumbnail;

				int newMessageId = AppState.dbHelper.insertMessage(message);

				mediaItem.size = newMessageId;
				message.msgId = newMessageId;
				AppState.dbHelper.updateAttachmentMsg(mediaItem);

				int conId = 0;
				int unreadCount = 0;
				boolean isExisted = false;

				Conversation conversation = null;
				conversation = AppState.dbHelper.findConversation(sender, 1);
				if (conversation != null) {
					isExisted = true;
					conId = conversation.sessionType;
					unreadCount = conversation.getMessageCount();
				} else {
					isExisted = false;
					conversation = new Conversation();
				}

				contact = ContactCache2.SingletonHolder.getInstance().getContactById(sender);

				conversation.chatId = sender;
				conversation.state = message.chatType;
				conversation.title = displayName;
				conversation.lastMessage = sendTimeStr;
				conversation.sendStatus = 2;
				conversation.position = messageType;
				conversation.visibility = 1;
				if (conversation.syncTime == 0) {
					if (conversation.visibility != AppState.pendingFiles || conversation.chatId != AppState.pendingMessages) {
						conversation.syncTime = message.expireTime;
					}
				}
				unreadCount++;
				conversation.setMessageCount(unreadCount);
				if (AppState.appContext != null) {
					conversation.draft = SeldeNiaUtils.formatMessageDate(sendTimeStr, AppState.appContext);
				}

				if (contact != null) {
					conversation.avatarUrl = contact.getName();
					conversation.extra = contact.getSortName();
				}

				if (isExisted) {
					AppState.dbHelper.updateConversation(conversation);
				} else {
					conId = AppState.dbHelper.insertConversation(conversation);
				}
				message.chatTarget = conId;

				// メッセージの保存
				AppState.dbHelper.updateMessage(message);

				// Broadcast
				BroadcastSender.broadcastIncomingMessage(message);

				if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
					SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
				}

				SeldeNiaUtils.sendMessageReport(messageId, sender);

				if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
					SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
				}
			} else {
				PendingPacketQueues.waitForUserInfo(sender, packet);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
