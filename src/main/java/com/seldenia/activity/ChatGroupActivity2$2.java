/*
 * Broadcast receiver that copies updated contact details from the broadcast into the matching
 * entries of the group member list.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.AzContact;

class ChatGroupActivity2$2 extends BroadcastReceiver {
    final ChatGroupActivity2 activity;

    ChatGroupActivity2$2(ChatGroupActivity2 activity2) {
        activity = activity2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AzContact contact = (AzContact) intent.getParcelableExtra("contact");
        try {
            // Members match on equal getState values, and every match is updated, not just the
            // first. The sort name is replaced only when the incoming one is non-null and
            // non-empty.
            for (AzContact c : activity.members) {
                if (c.getState() == contact.getState()) {
                    c.setState(contact.getState());
                    c.setName(contact.getName());
                    c.setPhone(contact.getPhone());
                    if (!(contact.getSortName() == null || contact.getSortName().equals(""))) {
                        c.setSortName(contact.getSortName());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as from iterating a null member list, is printed and the
            // remaining members are skipped.
            e.printStackTrace();
        }
    }
}
