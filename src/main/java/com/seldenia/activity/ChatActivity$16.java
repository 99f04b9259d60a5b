/*
 * When the network is available and the SDK reports ready, this receiver shows the connected text
 * in the status bar. It then hides the bar one second later through ChatActivity$16$1. Otherwise
 * the broadcast is ignored and the bar is left as it is.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.util.SeldeNiaUtils;

class ChatActivity$16 extends BroadcastReceiver
{

    ChatActivity$16(ChatActivity chatactivity)
    {
    	this.chatActivity = chatactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(SeldeNiaUtils.isNetworkAvailable(chatActivity.getBaseContext()) && SeldeNiaSdk.getInstance().isReady())
        {
            chatActivity.statusText.setText(R.string.seldenia_connected);
            chatActivity.statusBar.postDelayed(new ChatActivity$16$1(this), 1000L);
        }
    }

    final ChatActivity chatActivity;

}
