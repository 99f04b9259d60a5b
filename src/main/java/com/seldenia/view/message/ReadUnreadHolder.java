/*
 * Inflates the read/unread marker row, finds its message view and tags the row with this holder;
 * bind does nothing, so the row looks the same for every message bound to it.
 */
package com.seldenia.view.message;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;

public final class ReadUnreadHolder extends MessageRow {
	private TextView messageView;

	public ReadUnreadHolder(LayoutInflater inflater) {
		rowView = inflater.inflate(R.layout.seldenia_row_read_unread, null);
		messageView = (TextView) rowView.findViewById(R.id.tv_message);
		rowView.setTag(this);
	}

	@Override
	public void bind(IMMessage message) {

	}

	@Override
	public View getRowView() {
		return rowView;
	}
}
