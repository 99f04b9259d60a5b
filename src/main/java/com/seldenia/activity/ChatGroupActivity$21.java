/*
 * Receiver for the result of joining a group. It always dismisses the loading dialog and acts only
 * when the groupId extra is this screen's group.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.util.SeldeNiaUtils;

class ChatGroupActivity$21 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$21(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    this.activity.dismissLoadingDialog();
    int i = paramIntent.getIntExtra("groupId", 0);
    int j = paramIntent.getIntExtra("r", 0);
    if (i == this.activity.userId) {
      // An r of 0, also the default when absent, counts as success and reloads messages, group
      // info and members; any other value shows the join-failure toast.
      if (j == 0)
      {
        ChatGroupActivity.refreshMessages(this.activity, true);
        this.activity.requestGroupInfo();
        this.activity.requestGroupUsers();
      }
      else
      {
        SeldeNiaUtils.showCenteredToast(this.activity.getBaseContext(), this.activity.getString(R.string.seldenia_join_group_fail));
      }
    }
  }
}
