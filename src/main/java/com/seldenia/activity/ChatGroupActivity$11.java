/*
 * Receiver that reloads the message list, re-requests group info and members, clears the loading
 * state and dismisses the loading dialog.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$11 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$11(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    ChatGroupActivity.refreshMessages(this.activity, false);
    this.activity.requestGroupInfo();
    this.activity.requestGroupUsers();
    ChatGroupActivity.setLoading(this.activity, false);
    this.activity.dismissLoadingDialog();
    // Only an extra equal to 1 closes the screen through onBackPressed; an absent extra defaults
    // to -1 and keeps it open.
    if (paramIntent.getIntExtra("finish_chat", -1) == 1) {
      this.activity.onBackPressed();
    }
  }
}
