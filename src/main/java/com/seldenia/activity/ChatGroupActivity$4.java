package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that asks the activity to reload its stickers through loadStickers whenever the
 * broadcast arrives.
 */
class ChatGroupActivity$4 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$4(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    this.activity.loadStickers();
  }
}
