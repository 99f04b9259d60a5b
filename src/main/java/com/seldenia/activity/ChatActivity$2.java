/*
 * Handles a send-result broadcast for an outgoing message. It finds the first shown message whose
 * chatType equals message_id and whose toId equals userId, then stores the state extra in its
 * duration. If a message is attached, its expireTime, title and localPath are copied over. The
 * adapter is then re-fed, a state of 2 may play the sent sound, and result codes -1 to -4 show
 * error toasts.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$2 extends BroadcastReceiver
{
	ChatActivity$2(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int i = intent.getIntExtra("result_code", 1);
        int j = intent.getIntExtra("message_id", -1);
        int k = intent.getIntExtra("userId", -1);
        // Missing extras default to result_code 1, ids -1 and state 3; result code 1 and state 3
        // produce neither a toast nor a sound.
        int l = intent.getIntExtra("state", 3);
        if(chatActivity.messages != null && chatActivity.messages.size() > 0)
        {
            for(int j2 = 0; j2 < chatActivity.messages.size(); j2++)
            {
                IMMessage imessage = (IMMessage)chatActivity.messages.get(j2);
                if(imessage != null && imessage.chatType == j && imessage.toId == k)
                {
                    imessage.duration = l;
                    IMMessage immessage = (IMMessage)intent.getParcelableExtra("message");
                    if(immessage != null)
                    {
                        imessage.expireTime = immessage.expireTime;
                        imessage.title = immessage.title;
                        imessage.localPath = immessage.localPath;
                    }
                    break;
                }
            }

        }
        // The adapter is re-fed even when no message matched, provided both the list view and the
        // adapter exist.
        if(chatActivity.listView != null && chatActivity.adapter != null)
        {
            chatActivity.listView.setTranscriptMode(1);
            chatActivity.adapter.setMessages(chatActivity.messages);
        }
        if(l == 2)
        {
            boolean flag = AppState.prefs.getBoolean("com.seldenia.sent_msg_sound", true);
            // The sound plays only when the sent_msg_sound preference (default true) is on and
            // ringer mode is 2, AudioManager.RINGER_MODE_NORMAL, so silent and vibrate modes stay
            // quiet.
            if(flag && chatActivity.audioManager.getRingerMode() == 2)
                AppState.soundPoolOne.play(AppState.soundIdOne, 1.0F, 1.0F, 0, 0, 1.0F);
        }
        // Each code from -1 to -4 maps to one toast, with -2 and -3 inserting peerName into the
        // text; any other code shows nothing.
        if(i == -1)
            SeldeNiaUtils.showCenteredToast(context, chatActivity.getString(R.string.seldenia_user_not_exists));
        else
        if(i == -2)
            SeldeNiaUtils.showCenteredToast(context, chatActivity.getString(R.string.seldenia_friend_message_only, new Object[] {
                chatActivity.peerName
            }));
        else
        if(i == -3)
            SeldeNiaUtils.showCenteredToast(context, chatActivity.getString(R.string.seldenia_msg_blocked, new Object[] {
                chatActivity.peerName
            }));
        else
        if(i == -4)
            SeldeNiaUtils.showCenteredToast(context, chatActivity.getString(R.string.seldenia_msg_send_error));
    }

    final ChatActivity chatActivity;
}
