/*
 * Handles the server's answer for a message sent to a group. It cancels the pending resend, stamps
 * the message with the server's creation time, maps the result r to a send status, and updates the
 * conversation state and the listeners. A message whose duration is already 3, 2 or -2 is left
 * unchanged, so late or repeated answers do not change it.
 */
package com.seldenia.chat.handle;

import com.seldenia.SeldeNiaSdk;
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

public final class MessageReadHandler extends PacketHandler {


    @Override
    public final void handle(Packet packet) {
        // Packets shorter than 10 are dropped before any parsing.
        if (packet.length < 10)
            return;

        packet.parseJson();
        try {
            int id = packet.getInteger("msgId");
            int result = packet.getInteger("r");
            int peerId = packet.getInteger("group");
            long expireTime = (Long) packet.getValue("created");

            if (!CreateGroupHandler.checkGroupState(peerId, packet)) {
                return;
            }

            // the server answered, so the pending resend is no longer needed
            TimerTask done = PacketSenderThread.pendingRetries.get(id);
            // The retry is keyed by message id. It is removed from the map and cancelled so it
            // does not resend.
            if (done != null) {
                PacketSenderThread.pendingRetries.remove(id);
                done.cancel();
            }

            IMMessage message = AppState.dbHelper.findMessageByMsgAndRecipient(id, peerId);
            Conversation conv = AppState.dbHelper.findConversation(peerId, 3);
            if (message.duration != 3 && message.duration != 2 && message.duration != -2) {
                // For duration 5, the title and the conversation draft are taken from the
                // message's raw JSON; the localPath set here is replaced by the server time below.
                if (message.duration == 5) {
                    message.title = message.rawJson;

                    Date date = new Date(message.createTime);
                    String time = new SimpleDateFormat("yyyyMMddHHmmss").format(date);

                    message.localPath = time;
                    if (conv != null) {
                        conv.draft = message.rawJson;
                    }

                }

                // From here on the message carries the server time, which also drives the
                // conversation comparison below.
                message.expireTime = expireTime;

                message.localPath = DateUtils.formatTimestamp(new java.util.Date(expireTime));
                message.title = DateUtils.formatTime(new java.util.Date(expireTime));
                // r of 0 or 1 maps to status 2, r of -2 or -3 maps to -1, and any other value
                // keeps 1. For example, r = -3 stores duration -1.
                int chatStatus = 1;
                if (result == 1 || result == 0) {
                    chatStatus = 2;
                } else if (result == -3 || result == -2) {
                    chatStatus = -1;
                }

                message.duration = chatStatus;
                AppState.dbHelper.updateMessage(message);
                // This follows the same rule as MessageDeliverHandler: match chatType when the
                // conversation state is positive, otherwise require localPath to sort at or after
                // lastMessage. Here the flag is 2.
                if (conv != null) {
                    if (conv.state > 0) {
                        if (message.chatType == conv.state) {
                            conv.topFlag = 2;
                            AppState.dbHelper.updateConversationState(conv);
                        }
                    } else if (message.localPath.compareTo(conv.lastMessage) >= 0) {
                        conv.topFlag = 2;
                        AppState.dbHelper.updateConversationState(conv);
                    }
                }

                BroadcastSender.broadcastMessageSent(result, id, peerId, chatStatus, message);

                if (SeldeNiaSdk.getInstance().getConversationListener() != null) {
                    if (conv != null) {
                        // The listener receives the message id, the conversation's sessionType and
                        // 2.
                        SeldeNiaSdk.getInstance().getConversationListener().onTriple(id, conv.sessionType, 2);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
