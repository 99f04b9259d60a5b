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
		if (packet.length < 8) {
			return;
		}
		ByteBuffer buff = ByteBuffer.allocate(packet.length);
		buff.put(packet.data);
		((Buffer) buff).flip();

		int messageId = buff.getInt();
		int userId = buff.getInt();

		long timeLong = buff.getLong();

		IMMessage message = AppState.MessageDatabase.getMessage(messageId, userId);
		if (message.status == -2) {
			return;
		}

		message.timestamp = timeLong;
		message.sentTime = DateUtils.formatTimestamp(new Date(timeLong));
		message.displayTime = DateUtils.formatTime(new Date(timeLong));

		message.status = 3;
		AppState.MessageDatabase.updateMessageStatus(message);

		Conversation conversation = AppState.MessageDatabase.getConversation(userId, 1);
		if (conversation != null) {
			if (conversation.lastMsgId > 0) {
				if (message.msgId == conversation.lastMsgId) {
					conversation.lastStatus = 3;
					AppState.MessageDatabase.refreshConversation(conversation);
				}
			} else {
				if (message.sentTime.compareTo(conversation.lastSentTime) >= 0) {
					conversation.lastStatus = 3;
					AppState.MessageDatabase.refreshConversation(conversation);
				}
			}
		}
		BroadcastSender.broadcastMessageDelivered(messageId, userId);

		if (SeldeNiaSdk.getInstance().getConversationListener() != null) {
			if (conversation != null) {
				SeldeNiaSdk.getInstance().getConversationListener().onConversationUpdated(messageId, conversation.id, 3);
			}
		}
	}

}
