/*
 * Receiver that calls ChatActivity.refreshUserInfo when the broadcast's userId extra equals the
 * activity's peerId; a missing extra reads as 0.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$13 extends BroadcastReceiver
{

    ChatActivity$13(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int i = intent.getIntExtra("userId", 0);
        if(i == chatActivity.peerId) {
            ChatActivity.refreshUserInfo(chatActivity);
        }
    }

    final ChatActivity chatActivity;
}
