/*
 * Closes the picker when the invite-to-group result arrives, whatever it contains. The invite is
 * sent from the send item for actions 1 and 4.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class InviteGroupReceiver extends BroadcastReceiver {
    final ContactSelectActivity activity;
    InviteGroupReceiver(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
