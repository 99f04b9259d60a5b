/*
 * List row for an outgoing call entry. The constructor inflates a layout chosen by
 * ServerConfig.TYPE_AUTO, caps the message width and tags the view with this row; bind shows the
 * time, a call-out label followed by message.content, and a missed or outgoing call icon, plus the
 * current user's name in TYPE_AUTO 1.
 */
package com.seldenia.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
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

public final class CallSentRow extends MessageRow {
	/**
	 * Kept for the string lookup that builds the call-out label in bind.
	 */
	private Context context;

	private TextView timeView;
	private TextView nameView;
	private TextView messageView;
	private ImageView callIconView;

	@SuppressLint("InflateParams")
	public CallSentRow(Context context, LayoutInflater inflater){
		this.context = context;
		if (ServerConfig.TYPE_AUTO == 0) {
			rowView = inflater.inflate(R.layout.seldenia_row_call_send, null);
		}
		if (ServerConfig.TYPE_AUTO == 1) {
			rowView = inflater.inflate(R.layout.emma_row_call_send, null);
		}

		timeView = (TextView) rowView.findViewById(R.id.tv_time);
		nameView = (TextView) rowView.findViewById(R.id.tv_name);
		messageView = (TextView) rowView.findViewById(R.id.tv_message);
		callIconView = (ImageView) rowView.findViewById(R.id.im_call);

		// The maximum width in pixels comes from AppState.maxRowWidth.
		messageView.setMaxWidth(AppState.maxRowWidth);

		rowView.setTag(this);
	}

	@Override
	public void bind(IMMessage message) {
		// Outgoing rows always name the current user, colored by the palette entry for that id; in
		// TYPE_AUTO 0 nameView is left unchanged.
		if (ServerConfig.TYPE_AUTO == 1) {
			AzContact contact = ContactCache2.SingletonHolder.getInstance().getContactById(AppState.myUserId);
			if(contact != null) {
				nameView.setText(contact.getName());
			}
			nameView.setTextColor(ColorPalette.instance.getColor(AppState.myUserId));
		}
		timeView.setText(message.title);
		// e.g. content "abc" becomes "[" + the seldenia_call_out text + "] abc".
		messageView.setText("[" + context.getString(R.string.seldenia_call_out) + "] " + message.content);
		// duration 7 selects seldenia_ic_call_miss. Every other value uses seldenia_ic_callout.
		if(message.duration == 7) {
			callIconView.setImageResource(R.drawable.seldenia_ic_call_miss);
		} else {
			callIconView.setImageResource(R.drawable.seldenia_ic_callout);
		}
		
	}

	@Override
	public View getRowView(){
		return rowView;
	}
}
