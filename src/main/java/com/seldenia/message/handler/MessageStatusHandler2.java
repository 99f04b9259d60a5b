package com.seldenia.message.handler;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.DateUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;

public final class MessageStatusHandler2 extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		if (packet.length < 16) {
			return;
		}
		ByteBuffer buff = ByteBuffer.allocate(packet.length);
		buff.put(packet.data);
		((Buffer) buff).flip();

		int messageId = buff.getInt();
		int userId = buff.getInt();

		long timeLong = buff.getLong();

		IMMessage message = AppState.dbHelper.findMessageByMsgAndRecipient(messageId, userId);
		if (message == null || message.duration == -2) {
			return;
		}

		message.expireTime = timeLong;
		message.localPath = DateUtils.formatTimestamp(new Date(timeLong));
		message.title = DateUtils.formatTime(new Date(timeLong));

		message.duration = 3;
		AppState.dbHelper.updateMessageDelivery(message);

		Conversation conversation = AppState.dbHelper.findConversation(userId, 1);
		if (conversation != null) {
			if (conversation.state > 0) {
				if (message.chatType == conversation.state) {
					conversation.topFlag = 3;
					AppState.dbHelper.updateConversationState(conversation);
				}
			} else {
				if (message.localPath.compareTo(conversation.lastMessage) >= 0) {
					conversation.topFlag = 3;
					AppState.dbHelper.updateConversationState(conversation);
				}
			}
		}
		BroadcastSender.broadcastMessageDelivered(messageId, userId);

		if (SeldeNiaSdk.getInstance().getConversationListener() != null) {
			if (conversation != null) {
				SeldeNiaSdk.getInstance().getConversationListener().onTriple(messageId, conversation.sessionType, 3);
			}
		}
	}

}
