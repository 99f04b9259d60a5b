package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.IMMessage;

/**
 * Receiver for an incoming message. It unpacks the im_message parcelable from the intent and hands
 * it to the activity's onNewMessage for insertion and display.
 */
class ChatGroupActivity$3 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$3(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    IMMessage localIMMessage = (IMMessage)paramIntent.getParcelableExtra("im_message");
    ChatGroupActivity.onNewMessage(this.activity, localIMMessage);
  }
}
