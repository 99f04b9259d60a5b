/*
 * Broadcast receiver that sets the connection status bar from the current state. It shows waiting
 * for network when offline and connecting when online but the SDK is not ready, and hides the bar
 * when both are fine.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.util.SeldeNiaUtils;

class ChatGroupActivity2$8 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$8(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SeldeNiaUtils.isNetworkAvailable(context)) {
            // Each branch leaves the views alone when they are null, so nothing is touched before
            // they exist.
            if (!(activity.noConnectionView == null || activity.connectingView == null)) {
                activity.noConnectionView.setText(R.string.seldenia_waiting_for_network);
                activity.connectingView.setVisibility(View.VISIBLE);
            }
        } else if (!SeldeNiaSdk.getInstance().isReady()) {
            if (!(activity.noConnectionView == null || activity.connectingView == null)) {
                activity.noConnectionView.setText(R.string.seldenia_connecting);
                activity.connectingView.setVisibility(View.VISIBLE);
            }
        } else if (activity.connectingView != null) {
            activity.connectingView.setVisibility(View.GONE);
        }
    }
}
