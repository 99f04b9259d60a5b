/*
 * Confirm-dialog callback that cancels one message in the group chat. It queues a cancel packet,
 * turns the local copy into a deleted placeholder, redraws the list and closes any contextual
 * action mode.
 */
package com.seldenia.activity;

import android.view.View;

import com.seldenia.R;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.chat.sync.ConversationListProcessor;
import com.seldenia.database.model.IMMessage;
import com.seldenia.view.dialog.ConfirmDialog;

class ChatGroupActivity2$22 implements ConfirmDialog.ButtonCallback {
    final ChatGroupActivity2 activity;
    final int index;

    ChatGroupActivity2$22(ChatGroupActivity2 activity2, int i) {
        activity = activity2;
        index = i;
    }

    @Override
    public final void onClick2() {
        activity.showLoading(R.string.seldenia_loading);
        // index was fixed when the dialog was built, so the list must not shift before the button
        // is pressed, or a different message is cancelled.
        IMMessage message = (IMMessage) activity.messages.get(index);
        int msgId = message.chatType;
        Packet send = new Packet(ServiceType.CHAT_GROUP_CANCEL_MESSAGE);
        send.putValue("group", Integer.valueOf(activity.userId));
        send.putValue("msgId", Integer.valueOf(msgId));
        send.putValue("chatId", Integer.valueOf(activity.userId));
        send.putValue("type", Integer.valueOf(ConversationListProcessor.mapLegacyType(4)));
        PacketSenderThread.getInstance().enqueue(send);
        // The message stays in the list rather than being removed; it becomes msgType 1 with
        // duration -2 and the deleted text.
        message.msgType = 1;
        message.duration = -2;
        message.content = activity.getString(R.string.seldenia_msg_deleted_text);
        activity.messageListView.setTranscriptMode(1);
        activity.messageAdapter.setMessages(activity.messages);
        if (activity.messages.size() > 0) {
            activity.noMessagesView.setVisibility(View.GONE);
        } else {
            activity.noMessagesView.setVisibility(View.VISIBLE);
        }
        // The removal call uses the msgId read before the local fields were overwritten.
        activity.removeMsgFromMC(msgId, activity.userId);
        activity.messageAdapter.clearSelection();
        // The action mode is finished and reset only when one is active.
        if (activity.actionMode != null) {
            activity.actionMode.finish();
            activity.resetActionMode();
        }
    }
}
