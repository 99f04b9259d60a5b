package com.seldenia.message.handler;

import com.seldenia.SeldeNiaSdk;
import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.DateUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

public final class MessageAckHandler extends PacketHandler {

	@Override
	public final void handle(Packet packet) {
		if (packet.length < 18) {
			return;
		}
		ByteBuffer buff = ByteBuffer.allocate(packet.length);
		buff.put(packet.data);
		((Buffer) buff).flip();
		int messageId = buff.getInt();
		int senderId = buff.getInt();
		short messageStatus = buff.getShort();

		long timeLong = buff.getLong();

		// Timerキャンセル
		TimerTask messageTimer = PacketSenderThread.pendingRetries.get(messageId);
		if (messageTimer != null) {
			PacketSenderThread.pendingRetries.remove(Integer.valueOf(messageId));
			messageTimer.cancel();
		}

		IMMessage message = AppState.MessageDatabase.getMessage(messageId, senderId);
		Conversation conversation = AppState.MessageDatabase.getConversation(senderId, 1);
		if (message.status == 3 || message.status == 2 || message.status == -2) {
			return;
		}

		boolean canUpdateConversation = false;
		if (conversation != null) {

			if (conversation.lastMsgId > 0) {
				canUpdateConversation = message.msgId == conversation.lastMsgId;
			} else {
				canUpdateConversation = message.sentTime.compareTo(conversation.lastSentTime) >= 0;
			}
		}

		message.timestamp = timeLong;
		message.sentTime = DateUtils.formatTimestamp(new Date(timeLong));
		message.displayTime = DateUtils.formatTime(new Date(timeLong));

		// TimeDifference
		if (message.status == 5) {
			message.displayTime = message.localDisplayTime;
			Date dateErr = new Date(message.localTime);
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			message.sentTime = timeFormat.format(dateErr);

			conversation.displayTime = message.localDisplayTime;
		}

		int conMessageStatus = 1;
		if (messageStatus == 1 || messageStatus == 0) {
			conMessageStatus = 2;
		} else if (messageStatus == -3 || messageStatus == -2) {
			conMessageStatus = -1;
		}

		message.status = conMessageStatus;
		AppState.MessageDatabase.updateMessageStatus(message);

		if (canUpdateConversation) {
			conversation.lastStatus = conMessageStatus;
			AppState.MessageDatabase.refreshConversation(conversation);
		}

		BroadcastSender.broadcastMessageSent(messageStatus, messageId, senderId, conMessageStatus, message);

		if (SeldeNiaSdk.getInstance().getConversationListener() != null && conversation != null) {
			SeldeNiaSdk.getInstance().getConversationListener().onConversationUpdated(messageId, conversation.id, 2);
		}

	}

}
