/*
 * Broadcast receiver that, once the network is available and the SDK reports ready, switches the
 * status bar text to connected and hides the bar one second later.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.util.SeldeNiaUtils;

class ChatGroupActivity2$14 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$14(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // In every other state the bar is left untouched; the hide runnable is posted on
        // connectingView, so it runs on that view's thread.
        if (SeldeNiaUtils.isNetworkAvailable(activity.getBaseContext()) && SeldeNiaSdk.getInstance().isReady()) {
            activity.noConnectionView.setText(R.string.seldenia_connected);
            activity.connectingView.postDelayed(new ChatGroupActivity2$14$1(this), 1000);
        }
    }
}
