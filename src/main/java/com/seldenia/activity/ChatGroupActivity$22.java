/*
 * Text watcher for the message input. It toggles between the send button and the attach view
 * depending on whether the field is empty. On every text change it starts the typing-notification
 * throttle.
 */
package com.seldenia.activity;

import android.text.Editable;
import android.text.TextWatcher;

class ChatGroupActivity$22
  implements TextWatcher
{
  final ChatGroupActivity activity;

  ChatGroupActivity$22(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void afterTextChanged(Editable paramEditable)
  {
    // An empty field hides the send button (8 is View.GONE) and shows the attach view (0 is
    // View.VISIBLE).
    if (this.activity.inputEditText.getText().toString().length() == 0)
    {
      this.activity.sendButton.setVisibility(8);
      this.activity.attachMoreView.setVisibility(0);
      return;
    }
    // The swap happens only while the send button is not yet visible, so later keystrokes do not
    // reset visibility.
    if (this.activity.sendButton.getVisibility() != 0)
    {
      this.activity.sendButton.setVisibility(0);
      this.activity.attachMoreView.setVisibility(8);
    }
  }
  
  @Override
  public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}
  
  @Override
  public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
    // A new thread is started for each change; the throttle inside decides whether a packet is
    // actually sent.
    new Thread(new ChatGroupActivity$22$1(this)).start();
  }
}
