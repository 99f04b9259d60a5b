/*
 * Handles the result of a favorite toggle. It dismisses the loading dialog first in every case. On
 * result code r of 0 for this peer with type 1, it shows a success toast and retitles the favorite
 * menu item. Any nonzero r shows the failure toast instead.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.util.AppState;
import com.seldenia.util.SeldeNiaUtils;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$17 extends BroadcastReceiver
{

	ChatActivity$17(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        chatActivity.dismissLoadingDialog();
        // A missing r extra reads as -1 and takes the failure branch.
        if (intent.getIntExtra("r", -1) == 0) {
            int chatId = intent.getIntExtra("chatId", 0);
            int type = intent.getIntExtra("type", 0);
            // A success for a different chatId, or a type other than 1, shows nothing beyond
            // closing the dialog.
            if (chatId == chatActivity.peerId && type == 1) {
                // addOrRemove 1 shows the add-success toast and retitles the item to the remove
                // action; any other value, including a missing extra, does the reverse.
                if (intent.getIntExtra("addOrRemove", 0) == 1) {
                    SeldeNiaUtils.showCenteredToast(AppState.appContext,
                            AppState.appContext.getString(R.string.seldenia_add_favorite_successfull));
                    chatActivity.favoriteMenuItem.setTitle(R.string.seldenia_remove_favorite_chat);
                } else {
                    SeldeNiaUtils.showCenteredToast(AppState.appContext,
                            AppState.appContext.getString(R.string.seldenia_remove_favorite_successfull));
                    chatActivity.favoriteMenuItem.setTitle(R.string.seldenia_add_favorite_chat);
                }
            }
        } else {
            SeldeNiaUtils.showCenteredToast(AppState.appContext,
                    AppState.appContext.getString(R.string.seldenia_favorite_fail));
        }
    }

    final ChatActivity chatActivity;
}
