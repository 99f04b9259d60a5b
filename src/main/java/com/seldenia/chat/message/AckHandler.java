/*
 * Processes a send acknowledgement: it reads the message id, result code r, recipient and creation
 * time from the JSON packet, cancels any retry still queued for that id, then rewrites the stored
 * message's status and times, may set the conversation's topFlag to 2, and broadcasts the result.
 * Any exception, including a message that is not found, is printed and handling stops.
 */
package com.seldenia.chat.message;

import com.seldenia.broadcast.BroadcastSender;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.chat.sync.PacketHandler;
import com.seldenia.database.model.Conversation;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.DateUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimerTask;

/**
 * Acknowledge a message sent with result.
 *
 */
public final class AckHandler extends PacketHandler {
	@Override
	public void handle(Packet packet) {
		packet.parseJson();
		try {
			int msgId = packet.getInteger("msgId");
			int state = packet.getInteger("r");
			int to = packet.getInteger("broadcast");
			long createTime = (Long) packet.getValue("created");
			// Removing and cancelling the queued retry stops the message from being resent once
			// this answer has arrived.
			TimerTask task = PacketSenderThread.pendingRetries.get(msgId);
			if (task != null) {
				PacketSenderThread.pendingRetries.remove(Integer.valueOf(msgId));
				task.cancel();
			}
			IMMessage subMsg = AppState.dbHelper.findMessageByMsgAndRecipient(msgId, to);
			Conversation conversation = AppState.dbHelper.findConversation(to, 4);
			final int msgState = subMsg.duration;
			// Stored duration values 3, 2 and -2 end handling here, with no update, conversation
			// change or broadcast.
			if(msgState==3
					|| msgState==2
					|| msgState==-2){
				return;
			}else if(5==msgState){
				subMsg.title=subMsg.rawJson;
				Date md = new Date(subMsg.createTime);
				subMsg.localPath=(new SimpleDateFormat("yyyyMMddHHmmss")).format(md);
			}
			subMsg.expireTime = createTime;
			subMsg.localPath = DateUtils.formatTimestamp(new java.util.Date(createTime));
			subMsg.title = DateUtils.formatTime(new java.util.Date(createTime));
			// Result code mapping: r of 1 or 0 gives 2, r of -3 or -2 gives -1, and any other
			// value gives 1; for example r = 7 stores 1.
			int i = state == 1 || state == 0 ? 2 :
					state == -3 || state == -2 ? -1 : 1;
			subMsg.duration = i;
			AppState.dbHelper.updateMessage(subMsg);

			if (conversation != null) {
				if (conversation.state > 0) {
					if (subMsg.chatType == conversation.state) {
						conversation.topFlag = 2;
						AppState.dbHelper.updateConversation(conversation);
					}
				} else {
					// Without a positive state, the conversation is marked only when the new
					// localPath string compares equal to or after its lastMessage.
					if (subMsg.localPath.compareTo(conversation.lastMessage) >= 0) {
						conversation.topFlag = 2;
						AppState.dbHelper.updateConversation(conversation);
					}
				}
			}

			BroadcastSender.broadcastMessageSentWithResult(state, msgId, to, i, subMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
