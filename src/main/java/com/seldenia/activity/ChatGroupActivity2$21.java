/*
 * Text watcher that swaps the send button and the attachment control depending on whether the
 * input box holds any text.
 */
package com.seldenia.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class ChatGroupActivity2$21 implements TextWatcher {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$21(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (activity.inputEditText.getText().toString().length() == 0) {
            activity.sendButton.setVisibility(View.GONE);
            activity.attachMoreView.setVisibility(View.VISIBLE);
        } else if (activity.sendButton.getVisibility() != 0) {
            activity.sendButton.setVisibility(View.VISIBLE);
            activity.attachMoreView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}
