/*
 * Receiver for a typing event in a group. It adds the sending contact to the activity's typing set
 * and refreshes the typing indicator, but only when the event belongs to this screen's group and
 * names a known contact.
 */
package com.seldenia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seldenia.database.model.AzContact;

class ChatGroupActivity$10 extends BroadcastReceiver
{
  final ChatGroupActivity activity;

  ChatGroupActivity$10(ChatGroupActivity paramChatGroupActivity)
  {
    this.activity = paramChatGroupActivity;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    int j = paramIntent.getIntExtra("groupId", -1);
    int i = paramIntent.getIntExtra("userId", -1);
    // The groupId extra is compared with the activity's userId field, so this screen keeps its
    // group id there; an absent extra reads as -1.
    if ((this.activity.userId == j) && (this.activity.contactsById.containsKey(Integer.valueOf(i))))
    {
      AzContact localAzContact = (AzContact)this.activity.contactsById.get(Integer.valueOf(i));
      // A contact already in the typing set is skipped, so a repeated event neither re-stamps it
      // nor redraws the indicator.
      if (!this.activity.typingContacts.contains(localAzContact))
      {
        // The score carries the arrival time in milliseconds, stored as a double.
        localAzContact.setScore((double)System.currentTimeMillis());
        this.activity.typingContacts.add(localAzContact);
        this.activity.updateTypingIndicator();
      }
    }
  }
}
