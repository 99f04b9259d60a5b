/*
 * Receiver for download progress. It finds the first message whose chatType equals the msgId
 * extra, stores the downloaded extra in that message's retryCount field and re-submits the list so
 * the row redraws.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.IMMessage;

import java.util.Iterator;

class ChatGroupActivity$15 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$15(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    try
    {
      int i = paramIntent.getIntExtra("msgId", -1);
      // An absent downloaded extra reads as 0.
      int j = paramIntent.getIntExtra("downloaded", 0);
      Iterator localIterator = this.activity.messages.iterator();
      IMMessage localIMMessage;
      do
      {
        if (!localIterator.hasNext()) {
          // When no message matches, nothing changes and the adapter is not touched.
          return;
        }
        localIMMessage = (IMMessage)localIterator.next();
      } while (localIMMessage.chatType != i);
      localIMMessage.retryCount = j;
      this.activity.messageAdapter.setMessages(this.activity.messages);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}
