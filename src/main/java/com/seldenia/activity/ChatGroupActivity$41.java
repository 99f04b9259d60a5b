/*
 * Broadcast receiver for an incoming chat message parcelled under "im_message", handled against
 * the open ChatGroupActivity. It compares the message's width, fromId, toId, msgStatus and msgType
 * with AppState.myUserId and the screen's userId, and takes one of three paths. A status-3 message
 * from this screen's user is reported seen and announced with sound and vibration. A message whose
 * width is myUserId and that is addressed to this screen clears the unread marker. Any other
 * message whose width is not myUserId becomes a notification, unless its type is 16 or 17.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.broadcast.NotificationHelper;
import com.seldenia.cache.ChatPacketSender;
import com.seldenia.database.model.IMMessage;
import com.seldenia.AppState;

class ChatGroupActivity$41 extends BroadcastReceiver {
    final  ChatGroupActivity this$0;

    ChatGroupActivity$41(final ChatGroupActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppState.isDownloading = true;
        final IMMessage im_message = (IMMessage)intent.getParcelableExtra("im_message");

        // Example: a message from this screen's user with msgStatus 2 skips this branch and the
        // next one, and becomes a NotificationHelper notification if its type is not 16 or 17.
        if(im_message.width != AppState.myUserId && this.this$0.userId == im_message.fromId && im_message.msgStatus == 3) {
            ChatPacketSender.sendSeenMessage(this.this$0.userId, im_message.chatType, 3, im_message.width);
            new StringBuilder("notifyHaveMessage: ").append(im_message.content);
            // Sound needs the preference, which is true when unset, and ringer mode 2
            // (AudioManager.RINGER_MODE_NORMAL); vibration below only needs a ringer that is not
            // silent (0), so vibrate mode still buzzes.
            if(AppState.prefs.getBoolean("com.seldenia.new_msg_sound", true) && this.this$0.audioManager.getRingerMode() == 2) {
                AppState.soundPoolTwo.play(AppState.soundIdTwo, 0.5f, 0.5f, 0, 0, 1f);
            }

            if(AppState.prefs.getBoolean("com.seldenia.new_msg_vibrate", true) && this.this$0.audioManager.getRingerMode() != 0) {
                this.this$0.vibrator.vibrate(100L);
            }

            ChatGroupActivity.access$8100(this.this$0, im_message.width);
            ChatGroupActivity.access$11300(this.this$0, im_message);
        } else if(im_message.width == AppState.myUserId && im_message.toId == this.this$0.userId) {
            this.this$0.clearUnreadMarker();
            ChatGroupActivity.access$11300(this.this$0, im_message);
        } else if(im_message.width != AppState.myUserId && im_message.msgType != 16 && im_message.msgType != 17) {
            NotificationHelper.notifyMessage(this.this$0, im_message);
        }

    }
}
