/*
 * Receiver that removes one message from the list. It finds the first message whose chatType
 * equals the msgId extra and passes its index, with the sendDelete flag, to removeMessage.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.IMMessage;

import java.util.Iterator;

class ChatGroupActivity$13 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$13(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    try
    {
      // An absent msgId reads as -1; sendDelete defaults to true.
      int i = paramIntent.getIntExtra("msgId", -1);
      boolean bool = paramIntent.getBooleanExtra("sendDelete", true);
      Iterator localIterator = this.activity.messages.iterator();
      IMMessage localIMMessage;
      do
      {
        if (!localIterator.hasNext()) {
          return;
        }
        localIMMessage = (IMMessage)localIterator.next();
      } while (localIMMessage.chatType != i);
      // indexOf returns the matched element's own position, and the method ends after this single
      // removal.
      ChatGroupActivity.removeMessage(this.activity, this.activity.messages.indexOf(localIMMessage), bool);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}
