/*
 * Receiver that shows connection state in the activity's status bar. It shows a
 * waiting-for-network message when no network is available and a connecting message when the SDK
 * is not ready. It hides the bar once the network is available and the SDK is ready.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.util.SeldeNiaUtils;

// Referenced classes of package com.seldenia.activity:
//            ChatActivity

class ChatActivity$11 extends BroadcastReceiver
{
	ChatActivity$11(ChatActivity chatactivity)
    {
        chatActivity = chatactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
		if (!SeldeNiaUtils.isNetworkAvailable(context)) {
			// statusText and statusBar may be null, so the bar is touched only when both exist;
			// otherwise this broadcast changes nothing.
			if (chatActivity.statusText != null && chatActivity.statusBar != null) {
				chatActivity.statusText.setText(R.string.seldenia_waiting_for_network);
				chatActivity.statusBar.setVisibility(View.VISIBLE);
			}
		} else if (!SeldeNiaSdk.getInstance().isReady()) {
			if (chatActivity.statusText != null && chatActivity.statusBar != null) {
				chatActivity.statusText.setText(R.string.seldenia_connecting);
				chatActivity.statusBar.setVisibility(View.VISIBLE);
			}
		} else {
			if (chatActivity.statusBar != null) {
				chatActivity.statusBar.setVisibility(View.GONE);
			}
		}
    }

    final ChatActivity chatActivity;
}
