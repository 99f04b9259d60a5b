/*
 * Listener on the chat input box that hides the keyboard panel through the activity's keyboard
 * controller when the IME back key is pressed.
 */
package com.seldenia.activity;

import com.seldenia.view.chat.CusEdittextChat;

class ChatGroupActivity2$27 implements CusEdittextChat.OnImeBackListener {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$27(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public final void onImeBack() {
        activity.keyboardController.hideKeyboardPanel();
    }
}
