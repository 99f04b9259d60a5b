/*
 * Receiver that finds the first message whose chatType equals the msgId extra, stores the
 * downloaded extra in its retryCount, and hands the list to the adapter again. Only the first
 * match is updated. The adapter is not refreshed when nothing matches, and a missing msgId reads
 * as -1.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.IMMessage;

import java.util.Iterator;

class ChatActivity$14 extends BroadcastReceiver
{

    ChatActivity$14(ChatActivity chatactivity)
    {

        super();
		chatActivity = chatactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {	
        // Any exception in the lookup or adapter update is printed and swallowed, so it does not
        // propagate out of onReceive.
        try
        {
            int i = intent.getIntExtra("msgId", -1);
            int j = intent.getIntExtra("downloaded", 0);
            Iterator iterator = chatActivity.messages.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                IMMessage immessage = (IMMessage)iterator.next();
                if(immessage.chatType == i)
                {
                    immessage.retryCount = j;
                    chatActivity.adapter.setMessages(chatActivity.messages);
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
