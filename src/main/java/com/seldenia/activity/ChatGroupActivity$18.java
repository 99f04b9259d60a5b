/*
 * Receiver for the result of adding or removing this group as a favorite. It dismisses the loading
 * dialog, shows a success or failure toast and switches the favorite menu item's title to the
 * opposite action.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

class ChatGroupActivity$18 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$18(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    this.activity.dismissLoadingDialog();
    // An r of 0 means success; any other value, including an absent extra (-1), goes to the
    // failure toast whatever chat it concerns.
    if (paramIntent.getIntExtra("r", -1) == 0)
    {
      int i = paramIntent.getIntExtra("chatId", 0);
      int j = paramIntent.getIntExtra("type", 0);
      // A success is applied only when chatId is this screen's group and type is 3; other
      // successful results are ignored silently.
      if ((i == this.activity.userId) && (j == 3)) {
        // addOrRemove 1 means the group was added, so the menu now offers removal; any other value
        // is treated as a removal.
        if (paramIntent.getIntExtra("addOrRemove", 0) == 1)
        {
          SeldeNiaUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.seldenia_add_favorite_successfull));
          this.activity.favoriteMenuItem.setTitle(R.string.seldenia_remove_favorite_chat);
        }
        else
        {
          SeldeNiaUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.seldenia_remove_favorite_successfull));
          this.activity.favoriteMenuItem.setTitle(R.string.seldenia_add_favorite_chat);
        }
      }
    }
    else
    {
      SeldeNiaUtils.showCenteredToast(AppState.appContext, this.activity.getString(R.string.seldenia_favorite_fail));
    }
  }
}
