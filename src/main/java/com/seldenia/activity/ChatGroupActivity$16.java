/*
 * Receiver that redraws the message list by handing the current messages back to the adapter. It
 * does nothing while the adapter is still null.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$16 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$16(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    if (this.activity.messageAdapter != null) {
      this.activity.messageAdapter.setMessages(this.activity.messages);
    }
  }
}
