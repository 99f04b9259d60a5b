/*
 * Receiver that deletes one shown message. It finds the first message whose chatType equals the
 * msgId extra, then passes its list index and the sendDelete flag to ChatActivity.deleteMessageAt.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.IMMessage;

import java.util.Iterator;

class ChatActivity$15 extends BroadcastReceiver
{

	ChatActivity$15(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            int i = intent.getIntExtra("msgId", -1);
            // sendDelete defaults to true when the extra is absent.
            boolean flag = intent.getBooleanExtra("sendDelete", true);
            Iterator iterator = chatActivity.messages.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                IMMessage immessage = (IMMessage)iterator.next();
                if(immessage.chatType == i)
                {
                    // The loop breaks right after the delete call, so the iterator does not
                    // advance over a list that deleteMessageAt may have changed; exceptions are
                    // printed and swallowed.
                    ChatActivity.deleteMessageAt(chatActivity, chatActivity.messages.indexOf(immessage), flag);
                    break;
                }
            } while(true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    final ChatActivity chatActivity;
}
