package com.seldenia.message.handler;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.cache.ContactCache;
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
			if (AppState.MessageDatabase.isSelfMessage(String.valueOf(messageId), String.valueOf(sender))) {
				return;
			}

			BroadcastSender.broadcastPresence(sender, 1, 0L);
			AzContact contact = ContactCache.ContactCache2.getInstance().getContactById(sender);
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
				message.msgId = messageId;
				message.firstExtra = lat;
				message.secondExtra = lng;
				message.address = address;
				message.mediaUrl = "";
				message.setReadFlag(0);
				message.displayTime = DateUtils.formatTime(sentTimeDate);
				message.timestamp = sentTimeDate.getTime();

				message.id = AppState.MessageDatabase.insertMessage(message);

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
				conversation.lastContent = address;
				conversation.lastSentTime = sendTimeStr;
				conversation.lastMsgId = messageId;
				conversation.lastDirection = 2;
				conversation.lastMessageType = 6;
				conversation.chatType = 1;
				conversation.setUnreadCount(unreadCount + 1);
				if (conversation.firstUnreadTime == 0) {
					if (conversation.chatType != AppState.activeChatType || conversation.chatId != AppState.activeChatId) {
						conversation.firstUnreadTime = message.timestamp;
					}
				}

				if (AppState.appContext != null) {
					conversation.displayTime = SeldeNiaUtils.formatDisplayTime(sendTimeStr, AppState.appContext);
				}

				conversation.contactName = contact.getName();
				conversation.contactAvatar = contact.getAvatar();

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

				ReceiveMessageHandler.sendMessageReport(messageId, sender);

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
