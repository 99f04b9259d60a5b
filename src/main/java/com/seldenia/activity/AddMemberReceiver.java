/*
 * Closes the contact picker as soon as a local broadcast arrives. ContactSelectActivity registers
 * it for the add-member-to-broadcast action in onResume and unregisters it in onPause.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AddMemberReceiver extends BroadcastReceiver {
    final ContactSelectActivity activity;
    AddMemberReceiver(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
