/*
 * Mirror of BroadcastCheckClickListener for the channel check image. It sets checkedChannel,
 * clears checkedBroadcast and swaps the drawables the other way. It also hides the
 * selected-contacts strip while contacts are selected.
 */
package com.seldenia.activity;

import android.view.View;

import com.seldenia.R;

class ChannelCheckClickListener implements View.OnClickListener {
    final ContactSelectActivity activity;
    ChannelCheckClickListener(ContactSelectActivity contactSelectActivity) {
        this.activity = contactSelectActivity;
    }


    @Override
    public void onClick(View v) {
        activity.checkedBroadcast = false;
        activity.checkedChannel = true;
        activity.broadcastCheckBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.seldenia_abc_checkbox_off));
        activity.channelCheckBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.seldenia_abc_checkbox_on));
        // The strip is hidden only while selectedMap holds something. With an empty selection its
        // visibility is left as it was.
        if (activity.selectedMap.size() > 0) {
            activity.selectedListView.setVisibility(View.GONE);
        }
    }
}
