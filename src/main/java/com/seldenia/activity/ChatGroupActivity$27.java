package com.seldenia.activity;

import android.view.View;

import com.seldenia.R;
import com.seldenia.cache.ChatPacketSender;

/**
 * Click handler that shows the loading indicator and sends a request to join the public group
 * whose id the activity keeps in userId.
 */
class ChatGroupActivity$27
  implements View.OnClickListener
{
  final ChatGroupActivity activity;

  ChatGroupActivity$27(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onClick(View paramView)
  {
    this.activity.showLoading(R.string.seldenia_loading);
    ChatPacketSender.joinPublicGroup(this.activity.userId);
  }
}
