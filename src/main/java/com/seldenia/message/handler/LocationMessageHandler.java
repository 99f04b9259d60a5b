package com.seldenia.message.handler;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache2;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;
import com.seldenia.util.DateUtils;
import com.seldenia.util.PendingPacketQueues;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public final class LocationMessageHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		packet.parseJson();
		try {
			int sender = packet.getInteger("from");
			int messageId = packet.getInteger("id");
			// multi
			if (AppState.dbHelper.hasMessage(String.valueOf(messageId), String.valueOf(sender))) {
				return;
			}

			BroadcastSender.broadcastPresence(sender, 1, 0L);
			AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(sender);
			if (contact != null) {
				String address = packet.getString("addr");
				String lat = packet.getString("lat");
				String lng = packet.getString("long");

				int messageTime = packet.optInteger("time", 0);

				Date sentTimeDate;
				if (messageTime > 0) {
					sentTimeDate = new Date(messageTime * 1000L);
				} else {
					sentTimeDate = new Date();
				}

				SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String sendTimeStr = timeFormat.format(sentTimeDate);

				// メッセージの生成
				IMMessage message = new IMMessage(sender, AppState.myUserId, address, sendTimeStr, 6, 1);
				message.chatType = messageId;
				message.localFile = lat;
				message.remoteUrl = lng;
				message.mimeType = address;
				message.jumpUrl = "";
				message.setSendState(0);
				message.title = DateUtils.formatTime(sentTimeDate);
				message.expireTime = sentTimeDate.getTime();

				message.msgId = AppState.dbHelper.insertMessage(message);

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
				conversation.title = address;
				conversation.lastMessage = sendTimeStr;
				conversation.state = messageId;
				conversation.sendStatus = 2;
				conversation.position = 6;
				conversation.visibility = 1;
				conversation.setMessageCount(unreadCount + 1);
				if (conversation.syncTime == 0) {
					if (conversation.visibility != AppState.pendingFiles || conversation.chatId != AppState.pendingMessages) {
						conversation.syncTime = message.expireTime;
					}
				}

				if (AppState.appContext != null) {
					conversation.draft = SeldeNiaUtils.formatMessageDate(sendTimeStr, AppState.appContext);
				}

				conversation.avatarUrl = contact.getName();
				conversation.extra = contact.getSortName();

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

				ReceiveMessageHandler.sendMessageReport(messageId, sender);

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
