/*
 * Holds the views of one recent-call row, inflated from a single layout whatever the server type.
 * It declares no bind and exposes its views as public fields for outside code to fill. Under
 * TYPE_AUTO 1 the constructor shows the Emma delivery view and hides the other. createCallListener
 * pairs this holder with one CallLog in a debounced listener for the call button.
 */
package com.seldenia.view.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.database.model.CallLog;

public final class RecentChatHolder extends MessageRow {
	public TextView nameView;
	public TextView dateView;
	public ImageView avatarView;
	public ImageView stateView;
	private View deliveryView;
	private View deliveryEmmaView;
	public View callView;
	/**
	 * Read by the call listener when it starts a call.
	 */
	public Context context;

	 public RecentChatHolder(Context context,LayoutInflater inflater) {
		this.context=context;
		rowView = inflater.inflate(R.layout.seldenia_row_recent, null);
		nameView = (TextView) rowView.findViewById(R.id.tv_name);
		dateView = (TextView) rowView.findViewById(R.id.tv_date);
		avatarView = (ImageView) rowView.findViewById(R.id.im_avatar);
		stateView = (ImageView) rowView.findViewById(R.id.im_state);
		deliveryView = (View) rowView.findViewById(R.id.v_dilivery);
		deliveryEmmaView = (View) rowView.findViewById(R.id.v_dilivery_emma);
		// the Emma layout shows its own delivery view
		if(ServerConfig.TYPE_AUTO==1){
			deliveryEmmaView.setVisibility(View.VISIBLE);
			deliveryView.setVisibility(View.GONE);
		}
		callView =(View)rowView.findViewById(R.id.v_call);
		rowView.setTag(this);
	}

	/**
	 * The call button's listener for this row's call log entry.
	 */
	public RecentChatHolder$1 createCallListener(CallLog callLog) {
		// Each call makes a new listener that holds this holder, for its context, and the given
		// log entry.
		return new RecentChatHolder$1(this, callLog);
	}

	@Override
	public View getRowView() {
		return rowView;
	}
}
