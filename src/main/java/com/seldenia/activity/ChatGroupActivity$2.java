/*
 * Receiver for a delivery report in a group. It updates the first message matching both the
 * message id and the recipient, then redraws the list whenever the list view and adapter exist,
 * even when nothing matched.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.IMMessage;

class ChatGroupActivity$2 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$2(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    int i = paramIntent.getIntExtra("message_id", -1);
    int j = paramIntent.getIntExtra("userId", -1);
    int k = paramIntent.getIntExtra("groupNumDilivery", 0);
    // An absent message_id or userId reads as -1.
    if ((this.activity.messages != null) && (this.activity.messages.size() > 0)) {
      for (int m = 0; m < this.activity.messages.size(); m++)
      {
        IMMessage localIMMessage = (IMMessage)this.activity.messages.get(m);
        // The message id is kept in chatType and the recipient in toId; only the first match is
        // changed.
        if ((localIMMessage != null) && (localIMMessage.chatType == i) && (localIMMessage.toId == j))
        {
          // duration is set to 3 for the delivered state, and height takes the groupNumDilivery
          // count (0 when absent).
          localIMMessage.duration = 3;
          localIMMessage.height = k;
          break;
        }
      }
    }
    if ((this.activity.messageListView != null) && (this.activity.messageAdapter != null))
    {
      // 1 is ListView.TRANSCRIPT_MODE_NORMAL.
      this.activity.messageListView.setTranscriptMode(1);
      this.activity.messageAdapter.setMessages(this.activity.messages);
    }
  }
}
