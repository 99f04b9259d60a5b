/*
 * Click handler that hides the activity's new-message view and, after 200 ms on the activity's
 * handler, scrolls the message list to its last item.
 */
package com.seldenia.activity;

import android.view.View;

class ChatGroupActivity$1
  implements View.OnClickListener
{
  final ChatGroupActivity activity;

  ChatGroupActivity$1(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onClick(View paramView)
  {
    // 8 is View.GONE.
    this.activity.newMessageView.setVisibility(8);
    this.activity.handler.postDelayed(new ChatGroupActivity$1$1(this), 200L);
  }
}
