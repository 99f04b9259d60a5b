/*
 * Routes each broadcast IMMessage from the "im_message" extra by who it involves. Messages from
 * the open chat's peer are marked seen, announced by sound or vibration and appended to the chat.
 * A message whose width equals the current user's id and whose toId is the peer refreshes the chat
 * state and is appended. Any other message not flagged that way, except types 16 and 17, only
 * raises a notification.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;

class ChatActivity$37 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$37(ChatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set on every broadcast before the message is even read, whichever branch follows.
        AppState.isDownloading = true;
        IMMessage message = (IMMessage)intent.getParcelableExtra("im_message");
        // Sender is the open peer, so the seen packet goes out before the sound, vibration and
        // append; fromId equals peerId at this point.
        if(this.activity.peerId == message.fromId) {
            ChatPacketSender.sendSeenMessage(this.activity.peerId, message.chatType, 1, message.fromId);
            ChatActivity.showChatName(this.activity);
            // sound only in normal ringer mode, vibration unless the phone is silent
            if (AppState.prefs.getBoolean("com.seldenia.new_msg_sound", true) && this.activity.audioManager.getRingerMode() == 2) {
                AppState.soundPoolTwo.play(AppState.soundIdTwo, 0.5F, 0.5F, 0, 0, 1.0F);
            }
            if (AppState.prefs.getBoolean("com.seldenia.new_msg_vibrate", true) && this.activity.audioManager.getRingerMode() != 0) {
                this.activity.vibrator.vibrate(100L);
            }
            ChatActivity.appendMessage(this.activity, message);
        } else if (message.width == AppState.myUserId && message.toId == activity.peerId) {
            this.activity.updateChatState();
            ChatActivity.appendMessage(this.activity, message);
        } else if (message.width != AppState.myUserId && message.msgType != 16 && message.msgType != 17 ) {
            NotificationHelper.notifyMessage(this.activity, message);
        }
    }
}
