/*
 * Receiver that sets duration to 3 on the first shown message whose chatType equals message_id and
 * whose toId equals userId. It then re-feeds the adapter with transcript mode 1.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.IMMessage;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$3 extends BroadcastReceiver
{
	ChatActivity$3(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int i = intent.getIntExtra("message_id", -1);
        int j = intent.getIntExtra("userId", -1);
        // Only the first match changes. With a null or empty list nothing is updated, but the
        // adapter is still refreshed when the list view and adapter exist.
        if(chatActivity.messages != null && chatActivity.messages.size() > 0)
        {
            for(int k = 0; k < chatActivity.messages.size(); k++)
            {
                IMMessage imessage = (IMMessage)chatActivity.messages.get(k);
                if(imessage != null && imessage.chatType == i && imessage.toId == j)
                {
                    imessage.duration = 3;
                    break;
                }
            }

        }
        if(chatActivity.listView != null && chatActivity.adapter != null)
        {
            chatActivity.listView.setTranscriptMode(1);
            chatActivity.adapter.setMessages(chatActivity.messages);
        }
    }

    final ChatActivity chatActivity;
}
