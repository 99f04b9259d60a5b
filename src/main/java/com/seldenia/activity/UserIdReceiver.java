/*
 * Receives contacts whose usernames were just resolved. It appends them to allContacts or
 * searchContacts, depending on whether the search panel is open, then redraws through
 * loadContacts. This is the redraw that onFinish2 defers while usernames are pending.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.seldenia.database.model.AzContact;

import java.util.List;

class UserIdReceiver extends BroadcastReceiver {
    final ContactSelectActivity activity;

    UserIdReceiver(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<AzContact> contacts = intent.getParcelableArrayListExtra("contacts");
        if (activity.searchView.getVisibility() == View.GONE) {
            activity.allContacts.addAll(contacts);
            activity.loadContacts();
        } else {
            activity.searchContacts.addAll(contacts);
            activity.loadContacts();
        }
    }
}
