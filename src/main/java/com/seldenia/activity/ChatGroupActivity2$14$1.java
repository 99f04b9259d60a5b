/*
 * Runnable that hides the connection status bar; it is posted after the bar has briefly shown the
 * connected text.
 */
package com.seldenia.activity;

import android.view.View;

class ChatGroupActivity2$14$1 implements Runnable {
    final ChatGroupActivity2$14 parent;

    ChatGroupActivity2$14$1(ChatGroupActivity2$14 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.activity.connectingView.setVisibility(View.GONE);
    }
}
