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
import com.seldenia.util.ApiUrls;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class EmotionMessageHandler extends PacketHandler {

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
			String fileName = packet.getString("imgName");
			int categoryId = packet.getInteger("catId");

			int messageTime = packet.optInteger("time", 0);

			// コンタクトの存否確認
			AzContact contact = ContactCache.ContactCache2.getInstance().getContactById(sender);
			if (contact != null) {

				Date sentTimeDate;
				if (messageTime > 0) {
					sentTimeDate = new Date(messageTime * 1000L);
				} else {
					sentTimeDate = new Date();
				}

				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String sendTimeStr = timeFormat.format(sentTimeDate);
				// メッセージの生成
				IMMessage inMessage = new IMMessage(sender, AppState.myUserId, AppState.appContext.getString(R.string.seldenia_emotion), sendTimeStr, 10, 1);
				inMessage.msgId = messageId;
				inMessage.status = 3;
				inMessage.setReadFlag(0);
				inMessage.displayTime = DateUtils.formatTime(sentTimeDate);
				inMessage.stickerCategory = categoryId;
				inMessage.stickerName = fileName;
				inMessage.timestamp = sentTimeDate.getTime();

				if (categoryId == 1) {
					// 組み込みスタンプは番号でリソースを参照する
					String resKey = fileName.substring(0, fileName.indexOf('.'));
					inMessage.mediaUrl = "drawable://" + ApiUrls.Stickers.drawableIds[Integer.valueOf(resKey) - 1];
				} else {
					File categoryDir = new File(AppState.stickerDir + "/" + categoryId);
					File stickerFile = new File(AppState.stickerDir + "/" + categoryId + "/" + fileName);
					if (isInsideDir(categoryDir, stickerFile) && stickerFile.exists()) {
						inMessage.mediaUrl = "file://" + AppState.stickerDir + "/" + categoryId + "/" + fileName;
					} else {
						inMessage.mediaUrl = ApiUrls.stickerUrl + categoryId + "/" + fileName;
					}
				}

				inMessage.id = AppState.MessageDatabase.insertMessage(inMessage);

				int conId = 0;
				int unreadCount = 0;
				boolean isExisted = false;

				Conversation conversation = AppState.MessageDatabase.getConversation(sender, 1);
				if (conversation != null) {
					isExisted = true;
					conId = conversation.id;
					unreadCount = conversation.getUnreadCount();
				} else {
					isExisted = false;
					conversation = new Conversation();
				}

				conversation.chatId = sender;
				conversation.chatType = 1;
				conversation.lastContent = inMessage.content;
				conversation.lastSentTime = inMessage.sentTime;
				conversation.lastMessageType = 10;
				conversation.lastMsgId = messageId;
				conversation.lastDirection = 2;
				if (conversation.firstUnreadTime == 0) {
					if (conversation.chatType != AppState.activeChatType || conversation.chatId != AppState.activeChatId) {
						conversation.firstUnreadTime = inMessage.timestamp;
					}
				}
				conversation.displayTime = SeldeNiaUtils.formatDisplayTime(inMessage.sentTime, AppState.appContext);

				contact = ContactCache.ContactCache2.getInstance().getContactById(sender);
				if (contact != null) {
					conversation.contactName = contact.getName();
					conversation.contactAvatar = contact.getAvatar();
				}

				conversation.lastStatus = 3;
				unreadCount++;
				conversation.setUnreadCount(unreadCount);
				if (isExisted) {
					AppState.MessageDatabase.updateConversation(conversation);
				} else {
					conId = AppState.MessageDatabase.insertConversation(conversation);
				}
				inMessage.conversationId = conId;

				// メッセージの保存
				AppState.MessageDatabase.updateMessage(inMessage);

				// Broadcast
				BroadcastSender.broadcastIncomingMessage(inMessage);

				ReceiveMessageHandler.sendMessageReport(messageId, sender);

				if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
					SeldeNiaSdk.getInstance().getUserListListener().onUnreadChanged(AppState.MessageDatabase.getTotalUnreadCount());
				}

			} else {
				PendingPacketQueues.waitForUserInfo(sender, packet);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
