/*
 * Handles the server's answer to a create-broadcast request sent from the send item. An "r" of 0
 * with a positive broadcast_id opens ChatGroupActivity2 in mode 3 for that broadcast and closes
 * the picker. Any other "r" shows an error toast. The loading dialog is dismissed in every case.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.util.SeldeNiaUtils;

class CreateBroadcastReceiver extends BroadcastReceiver {
    final ContactSelectActivity activity;

    CreateBroadcastReceiver(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "r" reads as -1 and counts as failure. An "r" of 0 without a positive id
        // leaves the picker open.
        int r1 = intent.getIntExtra("r", -1);
        if (r1 == 0) {
            int groupId = intent.getIntExtra("broadcast_id", -1);
            if (groupId > 0) {
                Intent intent2 = new Intent(activity.getBaseContext(), ChatGroupActivity2.class);
                intent2.putExtra("userId", groupId);
                intent2.putExtra("mode", 3);
                activity.startActivity(intent2);
                activity.finish();
            }
        } else {
            SeldeNiaUtils.showCenteredToast(activity.getBaseContext(), activity.getString(R.string.seldenia_error));
        }
        activity.dismissLoadingDialog();
    }
}
