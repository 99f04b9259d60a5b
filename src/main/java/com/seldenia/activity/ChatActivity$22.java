/*
 * Watches the chat input field. Each text change starts a new thread that may send a typing
 * status. After each edit, the send button replaces the voice button when the trimmed text is
 * non-empty, and the voice button returns when the trimmed text is empty.
 */
package com.seldenia.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$22 implements TextWatcher {

    ChatActivity$22(ChatActivity chatactivity) {
        this.chatActivity = chatactivity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A thread is started on every change; the interval check inside the runnable limits how
        // often a status is actually sent.
        new Thread(new ChatActivity$22$1(this)).start();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (chatActivity.inputEdit.getText().toString().trim().length() == 0) {
            chatActivity.sendButton.setVisibility(View.GONE);
            chatActivity.voiceButton.setVisibility(View.VISIBLE);
        } else {
            // The swap happens only when the send button is not already visible, so repeated edits
            // of non-empty text change nothing.
            if (chatActivity.sendButton.getVisibility() != View.VISIBLE) {
                chatActivity.sendButton.setVisibility(View.VISIBLE);
                chatActivity.voiceButton.setVisibility(View.GONE);
            }
        }

    }

    final ChatActivity chatActivity;

}
