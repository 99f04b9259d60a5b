/*
 * Receiver that, when the network is available and the SDK reports ready, shows the connected text
 * in the status bar. It then hides the bar one second later; otherwise the bar is left as it is.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.util.SeldeNiaUtils;

class ChatGroupActivity$17 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$17(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    if ((SeldeNiaUtils.isNetworkAvailable(this.activity.getBaseContext())) && (SeldeNiaSdk.getInstance().isReady()))
    {
      this.activity.noConnectionView.setText(R.string.seldenia_connected);
      // The one-second delay keeps the connected text visible briefly before the view is hidden.
      this.activity.connectView.postDelayed(new ChatGroupActivity$17$1(this), 1000L);
    }
  }
}
