/*
 * Shows a typing indicator when the open chat's peer is reported typing. The contact is fetched
 * again from ContactCache2 and rebound. The peer name is then shown as typing, and the status line
 * becomes the name followed by the typing text.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.R;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;

class ChatActivity$9 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$9(ChatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int fromUserId = intent.getIntExtra("userId", 0);
        // Typing events from other users are dropped; a missing userId defaults to 0.
        if(fromUserId == this.activity.peerId) {
            AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(fromUserId);
            // With no cached contact, no indicator is shown at all.
            if(contact != null) {
                this.activity.chatContact = contact;
                ChatActivity.bindContact(this.activity, contact);
                ChatActivity.showTypingName(this.activity, this.activity.peerName);
                this.activity.statusTextView.setText(this.activity.peerName + " " + this.activity.getString(R.string.seldenia_typing));
            }
        }
    }
}
