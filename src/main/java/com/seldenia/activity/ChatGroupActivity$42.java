/*
 * Broadcast receiver for the outcome of a message sent from the open ChatGroupActivity. It finds
 * the sent message in the activity's messages list and stores the new state in its duration. When
 * a "message" parcel comes along, it also copies that parcel's expireTime, title and localPath,
 * then redraws the list. State 2 plays the sent sound, and result codes -1, -2 and -3 each show a
 * centred toast with their own string resource.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;
import com.seldenia.AppState;
import com.seldenia.SeldeNiaUtils;

class ChatGroupActivity$42 extends BroadcastReceiver {
    final  ChatGroupActivity this$0;

    ChatGroupActivity$42(final ChatGroupActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A missing result_code or state defaults to 1 or 3, values that trigger no toast and no
        // sound; message_id and userId default to -1.
        final int intExtra = intent.getIntExtra("result_code", 1);
        final int intExtra2 = intent.getIntExtra("message_id", -1);
        final int intExtra3 = intent.getIntExtra("userId", -1);
        final int intExtra4 = intent.getIntExtra("state", 3);
        if(this.this$0.messages != null && this.this$0.messages.size() > 0) {
            for(int i = 0; i < this.this$0.messages.size(); ++i) {
                final IMMessage imMessage = (IMMessage)this.this$0.messages.get(i);
                // The message_id extra is matched against chatType and userId against toId; the
                // loop stops at the first match, whether or not a "message" parcel is present.
                if(imMessage != null && imMessage.chatType == intExtra2) {
                    if(imMessage.toId == intExtra3) {
                        imMessage.duration = intExtra4;
                        final IMMessage imMessage2 = (IMMessage)intent.getParcelableExtra("message");
                        if(imMessage2 != null) {
                            imMessage.expireTime = imMessage2.expireTime;
                            imMessage.title = imMessage2.title;
                            imMessage.localPath = imMessage2.localPath;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        // The list is redrawn even when no entry matched.
        if(this.this$0.messageListView != null && this.this$0.messageAdapter != null) {
            // Mode 1 is ListView.TRANSCRIPT_MODE_NORMAL, so the list follows the change only if it
            // is already scrolled to the bottom.
            this.this$0.messageListView.setTranscriptMode(1);
            this.this$0.messageAdapter.setMessages(this.this$0.messages);
        }
        if(intExtra4 == 2 && AppState.prefs.getBoolean("com.seldenia.sent_msg_sound", true) && this.this$0.audioManager.getRingerMode() == 2) {
            AppState.soundPoolOne.play(AppState.soundIdOne, 1.0f, 1.0f, 0, 0, 1f);
        }
        if(intExtra == -1) {
            SeldeNiaUtils.showCenteredToast(context, this.this$0.getString(R.string.seldenia_user_not_exists));
        }
        else if(intExtra == -2) {
            // The friend-only and blocked texts insert the activity's fullname into their format
            // string.
            SeldeNiaUtils.showCenteredToast(context, this.this$0.getString(R.string.seldenia_friend_message_only, this.this$0.fullname));
        }
        else if(intExtra == -3) {
            SeldeNiaUtils.showCenteredToast(context, this.this$0.getString(R.string.seldenia_msg_blocked, this.this$0.fullname));
        }
    }
}
