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
			if (AppState.dbHelper.hasMessage(String.valueOf(messageId), String.valueOf(sender))) {
				return;
			}

			BroadcastSender.broadcastPresence(sender, 1, 0L);
			String fileName = packet.getString("imgName");
			int categoryId = packet.getInteger("catId");

			int messageTime = packet.optInteger("time", 0);

			// コンタクトの存否確認
			AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(sender);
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
				inMessage.chatType = messageId;
				inMessage.duration = 3;
				inMessage.setSendState(0);
				inMessage.title = DateUtils.formatTime(sentTimeDate);
				inMessage.extraType = categoryId;
				inMessage.tag = fileName;
				inMessage.expireTime = sentTimeDate.getTime();

				if (categoryId == 1) {
					// 組み込みスタンプは番号でリソースを参照する
					String resKey = fileName.substring(0, fileName.indexOf('.'));
					inMessage.jumpUrl = "drawable://" + ApiUrls.Stickers.STICKER_RES_IDS[Integer.valueOf(resKey) - 1];
				} else {
					File categoryDir = new File(AppState.authToken + "/" + categoryId);
					File stickerFile = new File(AppState.authToken + "/" + categoryId + "/" + fileName);
					if (isInsideDir(categoryDir, stickerFile) && stickerFile.exists()) {
						inMessage.jumpUrl = "file://" + AppState.authToken + "/" + categoryId + "/" + fileName;
					} else {
						inMessage.jumpUrl = ApiUrls.stickerUrl + categoryId + "/" + fileName;
					}
				}

				inMessage.msgId = AppState.dbHelper.insertMessage(inMessage);

				int conId = 0;
				int unreadCount = 0;
				boolean isExisted = false;

				Conversation conversation = AppState.dbHelper.findConversation(sender, 1);
				if (conversation != null) {
					isExisted = true;
					conId = conversation.sessionType;
					unreadCount = conversation.getMessageCount();
				} else {
					isExisted = false;
					conversation = new Conversation();
				}

				conversation.chatId = sender;
				conversation.visibility = 1;
				conversation.title = inMessage.content;
				conversation.lastMessage = inMessage.localPath;
				conversation.position = 10;
				conversation.state = messageId;
				conversation.sendStatus = 2;
				if (conversation.syncTime == 0) {
					if (conversation.visibility != AppState.pendingFiles || conversation.chatId != AppState.pendingMessages) {
						conversation.syncTime = inMessage.expireTime;
					}
				}
				conversation.draft = SeldeNiaUtils.formatMessageDate(inMessage.localPath, AppState.appContext);

				contact = ContactCache2.SingletonHolder.getInstance().getContactById(sender);
				if (contact != null) {
					conversation.avatarUrl = contact.getName();
					conversation.extra = contact.getSortName();
				}

				conversation.topFlag = 3;
				unreadCount++;
				conversation.setMessageCount(unreadCount);
				if (isExisted) {
					AppState.dbHelper.updateConversation(conversation);
				} else {
					conId = AppState.dbHelper.insertConversation(conversation);
				}
				inMessage.chatTarget = conId;

				// メッセージの保存
				AppState.dbHelper.updateMessage(inMessage);

				// Broadcast
				BroadcastSender.broadcastIncomingMessage(inMessage);

				ReceiveMessageHandler.sendMessageReport(messageId, sender);

				if (SeldeNiaSdk.getInstance().getUserListListener() != null) {
					SeldeNiaSdk.getInstance().getUserListListener().onValue(AppState.dbHelper.totalUnreadCount());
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
