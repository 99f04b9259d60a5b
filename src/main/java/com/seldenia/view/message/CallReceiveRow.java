/*
 * Builds and fills a list row for an incoming call entry. The constructor inflates one of two
 * layouts chosen by ServerConfig.TYPE_AUTO and caches its text and icon views. bind copies the
 * caller name, call text, time and a call icon from an IMMessage into those views, and getRowView
 * returns the inflated view.
 */
package com.seldenia.view.message;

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

public final class CallReceiveRow extends MessageRow {
    private TextView messageView;
    private TextView nameView;
    private TextView timeView;
    private ImageView iconView;

    public CallReceiveRow(LayoutInflater inflater) {
		// Only TYPE_AUTO values 0 and 1 inflate a layout, and the view lookups below need rowView
		// to have been set by one of them.
		if( ServerConfig.TYPE_AUTO == 0 ){
			this.rowView = inflater.inflate(R.layout.seldenia_row_call_to, null);
		}
		if( ServerConfig.TYPE_AUTO == 1 ){
			this.rowView = inflater.inflate(R.layout.emma_row_call_to, null);
		}
        this.messageView = this.rowView.findViewById(R.id.tv_message);
        this.nameView = this.rowView.findViewById(R.id.tv_name);
        this.timeView = this.rowView.findViewById(R.id.tv_time);
        this.iconView = this.rowView.findViewById(R.id.im_call);
        this.messageView.setMaxWidth(AppState.maxBubbleWidth);
        // Tagging the view with this row object lets code that holds only the view get back to the
        // row and its cached views.
        this.rowView.setTag(this);
    }

    @Override
    public final void bind( final IMMessage message ) {
		if( ServerConfig.TYPE_AUTO == 0 ){
			// For msgStatus 2 or 3 the contact id is read from message.width. Otherwise the name
			// is cleared.
			this.nameView.setText("");
			if (message.msgStatus == 3 || message.msgStatus == 2) {
				int contactId = message.width;
				AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(contactId);
				if (contact != null) {
					this.nameView.setText(contact.getName());
				}
			}
		}
		else if( ServerConfig.TYPE_AUTO == 1 ){
			// The sender id is used unless msgStatus is 2 or 3, when width holds the contact id
			// instead. The same id keys both the name lookup and the colour, so both describe the
			// same contact.
			int id = message.fromId;
			if (message.msgStatus == 3 || message.msgStatus == 2) {
				id = message.width;
			}
			AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(id);
			if (contact != null) {
				this.nameView.setText(contact.getName());
				this.nameView.setTextColor(ColorPalette.instance.getColor(id));
			}
		}
		this.messageView.setText(message.content);
        this.timeView.setText(message.title);
        // Only a duration of exactly 7 gets the missed-call icon; any other value gets the
        // ordinary incoming-call icon.
        if (message.duration  == 7) {
            this.iconView.setImageResource(R.drawable.seldenia_ic_call_miss);
        } else {
            this.iconView.setImageResource(R.drawable.seldenia_ic_call_to);
        }
    }

    @Override
    public final View getRowView() {
        return this.rowView;
    }
}
