/*
 * Builds and fills a list row for an outgoing call entry. The constructor inflates a layout picked
 * by ServerConfig.TYPE_AUTO and caches its views. bind writes the time, call text and a call icon,
 * and in mode 1 it also shows the local user's name.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.cache.ContactCache2;
import com.seldenia.database.model.AzContact;
import com.seldenia.database.model.IMMessage;
import com.seldenia.util.AppState;
import com.seldenia.util.ColorPalette;

public final class CallSendRow extends MessageRow {
    private TextView timeView;
    private TextView nameView;
    private TextView messageView;
    private ImageView iconView;

    @SuppressLint("InflateParams")
	public CallSendRow(LayoutInflater inflater) {
		// Only TYPE_AUTO 0 or 1 sets rowView, and the lookups below rely on it being set.
		if( ServerConfig.TYPE_AUTO == 0 ){
			this.rowView = inflater.inflate(R.layout.seldenia_row_call_send, null);
		}
		if( ServerConfig.TYPE_AUTO == 1 ){
			this.rowView = inflater.inflate(R.layout.emma_row_call_send, null);
		}
        this.timeView = this.rowView.findViewById(R.id.tv_time);
        this.nameView = this.rowView.findViewById(R.id.tv_name);
        this.messageView = this.rowView.findViewById(R.id.tv_message);
        this.iconView = this.rowView.findViewById(R.id.im_call);
        this.messageView.setMaxWidth(AppState.maxRowWidth);
        this.rowView.setTag(this);
    }

    @Override
    public final void bind(final IMMessage message) {
		if( ServerConfig.TYPE_AUTO == 1 ){
			// Outgoing rows belong to the local user, so the name and its colour come from
			// AppState.myUserId, not from the message. The colour is applied even when the contact
			// lookup returns null.
			AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
			if (contact != null) {
				this.nameView.setText(contact.getName());
			}
			this.nameView.setTextColor(ColorPalette.instance.getColor(AppState.myUserId));
		}
        this.timeView.setText(message.title);
        this.messageView.setText(message.content);
        // A duration of 7 gives the missed-call icon; anything else gives the sent-call icon.
        if (message.duration  == 7) {
            this.iconView.setImageResource(R.drawable.seldenia_ic_call_miss);
        } else {
            this.iconView.setImageResource(R.drawable.seldenia_ic_call_sent);
        }
    }

    @Override
    public final View getRowView() {
        return this.rowView;
    }
}
