/*
 * Receiver that refreshes the group member list through the activity's requestGroupUsers whenever
 * the broadcast arrives.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$20 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$20(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    this.activity.requestGroupUsers();
  }
}
