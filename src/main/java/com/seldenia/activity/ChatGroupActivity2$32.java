/*
 * Handles a send-result broadcast: it updates the matching message's state, redraws the list,
 * plays the sent sound when the conditions hold, and shows a toast for the three failure codes it
 * knows.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

class ChatGroupActivity2$32 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$32(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults when an extra is missing: result_code 1, message_id -1, userId -1 and state 3.
        int resultCode = intent.getIntExtra("result_code", 1);
        int MessageId = intent.getIntExtra("message_id", -1);
        int forwardCurrent = intent.getIntExtra("userId", -1);
        int downloaded = intent.getIntExtra("state", 3);
        if (activity.messages != null && activity.messages.size() > 0) {
            for (int i = 0; i < activity.messages.size(); i++) {
                IMMessage mm = (IMMessage) activity.messages.get(i);
                // A message matches on chatType and toId together, and only the first match is
                // updated. The extra message, when present, supplies expireTime, title and
                // localPath.
                if (!(mm == null || mm.chatType != MessageId || mm.toId != forwardCurrent)) {
                    mm.duration = downloaded;
                    IMMessage temp = (IMMessage) intent.getParcelableExtra("message");
                    if (temp != null) {
                        mm.expireTime = temp.expireTime;
                        mm.title = temp.title;
                        mm.localPath = temp.localPath;
                    }
                    break;
                }
            }
        }
        // The redraw runs even when nothing matched, as long as the list view and the adapter both
        // exist.
        if (!(activity.messageListView == null || activity.messageAdapter == null)) {
            activity.messageListView.setTranscriptMode(1);
            activity.messageAdapter.setMessages(activity.messages);
        }
        // The sound needs state 2, the sent-sound preference (default true) and the normal ringer
        // mode (2).
        if (downloaded == 2 && AppState.prefs.getBoolean("com.seldenia.sent_msg_sound", true) && activity.audioManager.getRingerMode() == 2) {
            AppState.soundPoolOne.play(AppState.soundIdOne, 1.0f, 1.0f, 0, 0, 1.0f);
        }
        // Codes -1, -2 and -3 each map to a toast, the last two formatted with fullName; any other
        // code shows nothing.
        if (resultCode == -1) {
            SeldeNiaUtils.showToast(context, activity.getString(R.string.seldenia_user_not_exists));
        } else if (resultCode == -2) {
            SeldeNiaUtils.showToast(context, activity.getString(R.string.seldenia_friend_message_only, new Object[]{activity.fullName}));
        } else if (resultCode == -3) {
            SeldeNiaUtils.showToast(context, activity.getString(R.string.seldenia_msg_blocked, new Object[]{activity.fullName}));
        }
    }
}
