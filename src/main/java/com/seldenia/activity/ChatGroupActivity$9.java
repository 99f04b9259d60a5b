/*
 * Broadcast receiver that keeps the open ChatGroupActivity's connection banner in step with
 * network and SDK state. With no network it shows the waiting text. With network but an
 * SeldeNiaSdk that is not ready it shows the connecting text, and once the SDK is ready it hides
 * the banner.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.SeldeNiaUtils;

class ChatGroupActivity$9 extends BroadcastReceiver {
    final  ChatGroupActivity this$0;

    ChatGroupActivity$9(final ChatGroupActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!SeldeNiaUtils.isNetworkAvailable(context)) {
            // While either view is null nothing changes, so the banner keeps whatever state it
            // had.
            if (this.this$0.noConnectionView != null && this.this$0.connectView != null) {
                this.this$0.noConnectionView.setText(R.string.seldenia_waiting_for_network);
                this.this$0.connectView.setVisibility(View.VISIBLE);
            }
        } else if (!SeldeNiaSdk.getInstance().isReady()) {
            if (this.this$0.noConnectionView != null && this.this$0.connectView != null) {
                this.this$0.noConnectionView.setText(R.string.seldenia_connecting);
                this.this$0.connectView.setVisibility(View.VISIBLE);
            }
        } else if (this.this$0.connectView != null) {
            this.this$0.connectView.setVisibility(View.GONE);
        }

    }
}
