/*
 * Click handler for the new-message indicator: it hides the indicator, then after a 200 ms delay
 * posts a runnable that moves the list to its last row.
 */
package com.seldenia.activity;

import android.view.View;

class ChatGroupActivity2$1 implements View.OnClickListener {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$1(ChatGroupActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.newMessageView.setVisibility(View.GONE);
        activity.handler.postDelayed(new ChatGroupActivity2$1$1(this), 200);
    }
}
