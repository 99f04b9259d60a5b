/*
 * Routes an incoming chat message broadcast three ways. A message whose fromId is this chat and
 * whose msgStatus is 4 is acknowledged as seen and shown with sound and vibration. One whose width
 * is the user's id and whose toId is this chat marks the chat listened and updates the list. Any
 * other message with a width that is not the user's id and a msgType other than 16 or 17 becomes a
 * notification.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;

class ChatGroupActivity2$31 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$31(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // isDownloading is set for every broadcast, before a branch is chosen.
        AppState.isDownloading = true;
        IMMessage message = (IMMessage) intent.getParcelableExtra("im_message");
        if (activity.userId == message.fromId && message.msgStatus == 4) {
            ChatPacketSender.sendSeenMessage(activity.userId, message.chatType, 4, message.width);
            notifyHaveMessage(message);
        } else if (message.width == AppState.myUserId && message.toId == activity.userId) {
            activity.sendSetMessageListened();
            activity.updateMessage(message);
        } else if (message.width != AppState.myUserId && message.msgType != 16 && message.msgType != 17) {
            NotificationHelper.notifyMessage(activity, message);
        }
    }

    private void notifyHaveMessage(IMMessage message) {
        String str = "notifyHaveMessage: ";
        new StringBuilder(str).append(message.content);
        // Sound plays only when its preference is on (default true) and the ringer is in normal
        // mode (2). Vibration needs its own preference and any ringer mode other than silent (0).
        if (AppState.prefs.getBoolean("com.seldenia.new_msg_sound", true) && activity.audioManager.getRingerMode() == 2) {
            AppState.soundPoolTwo.play(AppState.soundIdTwo, 0.5f, 0.5f, 0, 0, 1.0f);
        }
        if (AppState.prefs.getBoolean("com.seldenia.new_msg_vibrate", true) && activity.audioManager.getRingerMode() != 0) {
            activity.vibrator.vibrate(100);
        }
        // The message update runs whether or not sound or vibration played.
        activity.updateMessage(message);
    }
}
