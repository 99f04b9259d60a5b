/*
 * Inflates the notice layout, tags the row with the holder for reuse, and on bind puts
 * message.content into its single text view.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.database.model.IMMessage;

/**
 * Row for a system notice (msgType 13), e.g. "X joined the group": the notice text only.
 */
public final class NotifyHolder extends MessageRow {
	private TextView notifyView;

	@SuppressLint("InflateParams")
	public NotifyHolder(LayoutInflater inflater) {
		rowView = inflater.inflate(R.layout.seldenia_row_notify, null);
		notifyView = (TextView) rowView.findViewById(R.id.tv_notify);
		// The tag lets whoever holds the row view get this holder back.
		rowView.setTag(this);
	}

	@Override
	public void bind(IMMessage message) {
		notifyView.setText(message.content);
	}
}
