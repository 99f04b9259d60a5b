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

		IMMessage message = AppState.dbHelper.findMessageByMsgAndRecipient(messageId, senderId);
		Conversation conversation = AppState.dbHelper.findConversation(senderId, 1);
		if (message == null || message.duration == 3 || message.duration == 2 || message.duration == -2) {
			return;
		}

		boolean canUpdateConversation = false;
		if (conversation != null) {

			if (conversation.state > 0) {
				canUpdateConversation = message.chatType == conversation.state;
			} else {
				canUpdateConversation = message.localPath.compareTo(conversation.lastMessage) >= 0;
			}
		}

		message.expireTime = timeLong;
		message.localPath = DateUtils.formatTimestamp(new Date(timeLong));
		message.title = DateUtils.formatTime(new Date(timeLong));

		// TimeDifference
		if (message.duration == 5) {
			message.title = message.rawJson;
			Date dateErr = new Date(message.createTime);
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			message.localPath = timeFormat.format(dateErr);

			if (conversation != null) {
				conversation.draft = message.rawJson;
			}
		}

		int conMessageStatus = 1;
		if (messageStatus == 1 || messageStatus == 0) {
			conMessageStatus = 2;
		} else if (messageStatus == -3 || messageStatus == -2) {
			conMessageStatus = -1;
		}

		message.duration = conMessageStatus;
		AppState.dbHelper.updateMessageDelivery(message);

		if (canUpdateConversation) {
			conversation.topFlag = conMessageStatus;
			AppState.dbHelper.updateConversationState(conversation);
		}

		BroadcastSender.broadcastMessageSent(messageStatus, messageId, senderId, conMessageStatus, message);

		if (SeldeNiaSdk.getInstance().getConversationListener() != null && conversation != null) {
			SeldeNiaSdk.getInstance().getConversationListener().onTriple(messageId, conversation.sessionType, 2);
		}

	}

}
