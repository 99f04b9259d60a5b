/*
 * Receiver that refreshes this group's state by re-requesting the group info and the member list
 * from the activity.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$14 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$14(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    this.activity.requestGroupInfo();
    this.activity.requestGroupUsers();
  }
}
