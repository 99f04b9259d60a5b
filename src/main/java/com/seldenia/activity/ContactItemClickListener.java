/*
 * Reacts to a tap on a contact row, and what the tap does depends on the activity's mode. In modes
 * 2 to 4 it toggles the contact's selection in the adapter and lets refreshSuggestions bring the
 * selected strip in line. In mode 1 it opens a one-to-one chat, but never with the signed-in user.
 * Afterwards the options menu is rebuilt so the send item follows the new selection size.
 */
package com.seldenia.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.seldenia.R;
import com.seldenia.SeldeNiaSdk;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.AnimationHelper;
import com.seldenia.util.AppState;

class ContactItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final ContactSelectActivity activity;

    ContactItemClickListener(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AzContact AzContact = activity.contactAdapter.getContact(position);
        if (activity.mode == 2 || activity.mode == 3 || activity.mode == 4) {
            // Existing members, keyed by getState in memberMap, can't be toggled, so they stay
            // selected.
            if (!activity.memberMap.containsKey(AzContact.getState())) {
                activity.contactAdapter.toggleSelection(position);
                activity.refreshSuggestions();
            }
        } else if (activity.mode == 1) {
            int userId = AzContact.getState();
            // Here getState holds the user id. Tapping yourself shows a toast and returns before
            // the menu refresh.
            if (userId == AppState.myUserId) {
                Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.seldenia_cannot_chat_yourself), Toast.LENGTH_LONG).show();
                return;
            } else {
                SeldeNiaSdk.getInstance().startChatActivity(activity, AzContact.getRemark(), AzContact.getName(), AzContact.getSortName());
            }
        }
        activity.invalidateOptionsMenu();
        // Once the last selection is gone the strip slides away. This check runs in mode 1 too.
        if (activity.selectedMap.size() == 0) {
            AnimationHelper.hideSlideToBottom(activity.selectedListView, activity);
        }
    }
}
