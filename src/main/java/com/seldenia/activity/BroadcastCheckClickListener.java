/*
 * Handles taps on the broadcast check image. It marks broadcast as the chosen kind, clears the
 * channel choice and swaps the two checkbox drawables. It also brings the selected-contacts strip
 * back when anything is selected. ChannelCheckClickListener is its mirror.
 */
package com.seldenia.activity;

import android.view.View;

import com.seldenia.R;

class BroadcastCheckClickListener implements View.OnClickListener {
    final ContactSelectActivity activity;
    BroadcastCheckClickListener(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }

    @Override
    public void onClick(View v) {
        // The two flags are kept mutually exclusive. onOptionsItemSelected reads checkedChannel to
        // choose between a typed group and a plain group.
        activity.checkedBroadcast = true;
        activity.checkedChannel = false;
        activity.broadcastCheckBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.seldenia_abc_checkbox_on));
        activity.channelCheckBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.seldenia_abc_checkbox_off));
        if (activity.selectedMap.size() > 0) {
            activity.selectedListView.setVisibility(View.VISIBLE);
        }
    }
}
