/*
 * Shows a date separator in the message list. The constructor inflates the header layout chosen by
 * ServerConfig.TYPE_AUTO, finds the date view and tags the row with this holder, and bind then
 * puts the message's title into that view.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.database.model.IMMessage;

public final class DateHeaderHolder extends MessageRow {
	private TextView dateView;

	@SuppressLint("InflateParams")
	public DateHeaderHolder(LayoutInflater inflater) {
		if(ServerConfig.TYPE_AUTO==0){
			rowView = inflater.inflate(R.layout.seldenia_row_date_header, null);
		}
		else if(ServerConfig.TYPE_AUTO==1){
			rowView = inflater.inflate(R.layout.emma_row_date_header, null);
		}
		dateView = (TextView) rowView.findViewById(R.id.tv_date);
		rowView.setTag(this);
	}

	@Override
	public void bind(IMMessage message) {
		dateView.setText(message.title);
	}

	@Override
	public View getRowView() {
		return rowView;
	}
}
