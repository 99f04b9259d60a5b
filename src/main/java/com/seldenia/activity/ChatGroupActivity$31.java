package com.seldenia.activity;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.packet.Packet;
import com.seldenia.packet.ServiceType;
import com.seldenia.net.PacketSenderThread;
import com.seldenia.chat.sync.ConversationListProcessor;
import com.seldenia.view.dialog.ConfirmDialog;

/**
 * Confirm-dialog callback that cancels the group message at a fixed list position. It sends a
 * CHAT_GROUP_CANCEL_MESSAGE packet and turns the local copy into a deleted placeholder. It then
 * redraws the list, records the deletion in storage and ends the selection and action mode.
 */
class ChatGroupActivity$31
  implements ConfirmDialog.ButtonCallback
{
  final ChatGroupActivity activity;
  final int position;

  ChatGroupActivity$31(ChatGroupActivity paramChatGroupActivity, int paramInt)
  {
    this.activity = paramChatGroupActivity;
    // The position is captured when the dialog is built, so the list must still hold the same
    // message at that index when the button is clicked.
    this.position = paramInt;
  }
  
  @Override
  public final void onClick2()
  {
    this.activity.showLoading(R.string.seldenia_loading);
    IMMessage localIMMessage = (IMMessage)this.activity.messages.get(this.position);
    // The message id is read from chatType.
    int i = localIMMessage.chatType;
    Packet localPacket = new Packet(ServiceType.CHAT_GROUP_CANCEL_MESSAGE);
    localPacket.putValue("group", Integer.valueOf(this.activity.userId));
    localPacket.putValue("msgId", Integer.valueOf(i));
    localPacket.putValue("chatId", Integer.valueOf(this.activity.userId));
    // The type value is 3 passed through mapLegacyType before it goes into the packet.
    localPacket.putValue("type", Integer.valueOf(ConversationListProcessor.mapLegacyType(3)));
    PacketSenderThread.getInstance().enqueue(localPacket);
    // The local copy is rewritten right after enqueueing, without waiting for the server's reply;
    // duration -2 and msgType 1 mark it as a deleted placeholder.
    localIMMessage.msgType = 1;
    localIMMessage.duration = -2;
    localIMMessage.content = this.activity.getString(R.string.seldenia_msg_deleted_text);
    this.activity.messageListView.setTranscriptMode(1);
    this.activity.messageAdapter.setMessages(this.activity.messages);
    if (this.activity.messages.size() > 0) {
      this.activity.noMessagesView.setVisibility(8);
    } else {
      this.activity.noMessagesView.setVisibility(0);
    }
    ChatGroupActivity.markMessageDeleted(this.activity, i, this.activity.userId);
    this.activity.messageAdapter.clearSelection();
    if (this.activity.actionMode != null)
    {
      this.activity.actionMode.finish();
      ChatGroupActivity.closeActionMode(this.activity);
    }
  }
}
