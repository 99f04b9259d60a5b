package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.util.SeldeNiaUtils;

class MakeGroupReceiver extends BroadcastReceiver {
    final ContactSelectActivity activity;
    MakeGroupReceiver(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "r" reads as 0 and is treated as an error.
        int result = intent.getIntExtra("r", 0);
        // Results 1 and 2 both open the group chat, with the group id passed under the "userId"
        // key. A group id of 0 or below leaves the screen open.
        if (result == 1) {
            int groupId = intent.getIntExtra("groupId", -1);
            if (groupId > 0) {
                Intent intent2 = new Intent(activity.getBaseContext(), ChatGroupActivity.class);
                intent2.putExtra("userId", groupId);
                activity.startActivity(intent2);
                activity.finish();
            }
        } else if (result == 2) {
            int groupId = intent.getIntExtra("groupId", -1);
            if (groupId > 0) {
                Intent intent2 = new Intent(activity.getBaseContext(), ChatGroupActivity.class);
                intent2.putExtra("userId", groupId);
                activity.startActivity(intent2);
                activity.finish();
            }
        } else {
            SeldeNiaUtils.showCenteredToast(activity.getBaseContext(), activity.getString(R.string.seldenia_error));

        }
        // The loading dialog is dismissed on every path, including a group id of 0 or below.
        activity.dismissLoadingDialog();

    }
}
