/*
 * Receives presence broadcasts and updates the header status text, but only when the userId extra
 * equals the activity's peerId. A nonzero status shows the online text. A positive lastVisitDate
 * shows the last-online label followed by a formatted time. Any other case clears the text.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.util.SeldeNiaUtils;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$10 extends BroadcastReceiver
{
	ChatActivity$10(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int k = intent.getIntExtra("userId", 0);
        int i = intent.getIntExtra("status", 0);
        long l = intent.getLongExtra("lastVisitDate", 0L);
        SeldeNiaUtils.getInitials((new StringBuilder("presenceReceiver: userId=")).append(k).append(", status=").append(i).append(", lastVisitDate=").append(l).toString());
        // Broadcasts about other users are ignored; a missing userId extra reads as 0, so it can
        // only match a peerId of 0.
        if(k == chatActivity.peerId)
        {
            if(i != 0)
            {
                ChatActivity.setStatusText(chatActivity, chatActivity.getString(R.string.seldenia_online));
            } else
            if(l > 0L)
            {
                // formatTimeAgo formats lastVisitDate with the activity as context; the result is
                // appended after the last-online label and one space.
                String s4 = SeldeNiaUtils.formatTimeAgo(l, chatActivity);
                ChatActivity.setStatusText(chatActivity, (new StringBuilder(String.valueOf(chatActivity.getString(R.string.seldenia_last_online)))).append(" ").append(s4).toString());
            } else
            {
                ChatActivity.setStatusText(chatActivity, "");
            }
        }
    }

    final ChatActivity chatActivity;
}
