/*
 * Finishes loading the open chat's contact. A broadcast AzContact is kept only if its state equals
 * peerId or its remark equals the chat's remark. For purpose 2 it then dismisses any progress
 * dialog, stores and binds the contact, shows the chat container, ends loading and refreshes the
 * chat.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.AzContact;

class ChatActivity$5 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$5(ChatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AzContact contact = (AzContact)intent.getParcelableExtra("contact");
        // Defaults to -1 when missing, which matches no case below, so nothing happens.
        int purpose = intent.getIntExtra("purpose", -1);
        // Ignored unless the contact belongs to the open chat, either by state equal to peerId
        // or by equal non-null remarks.
        if(contact==null || !(contact.getState()==activity.peerId || (this.activity.chatUserRemark != null && contact.getRemark()!=null &&  this.activity.chatUserRemark.equals(contact.getRemark()))))
            return;
        // Only purpose 2 is handled; a matching contact with any other purpose is ignored.
        switch(purpose) {
            case 2: {
                // No dialog may be showing, hence the null check before dismissing.
                if(this.activity.progressDialog != null) {
                    this.activity.progressDialog.dismiss();
                }

                this.activity.chatContact = contact;
                ChatActivity.bindContact(this.activity, contact);
                // 0 is View.VISIBLE, revealing the chat only after the contact is bound.
                this.activity.chatContainer.setVisibility(0);
                ChatActivity.setLoading(this.activity, false);
                this.activity.refreshChat();
                break;
            }
        }
    }
}
