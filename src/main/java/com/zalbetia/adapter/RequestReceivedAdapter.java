/*
 * Lists incoming contact requests, each row with an avatar, a name, and accept and refuse buttons.
 * Taps are not handled here: the adapter casts its Context to RequestActionListener and passes the
 * row position and an action code. The Context given to the constructor must therefore implement
 * that interface, or a click throws ClassCastException.
 */
package com.zalbetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetia.database.model.Contact;
import com.zalbetia.util.Utils;
import com.imchat.R;

import java.util.List;

public class RequestReceivedAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Contact> contacts;

	private class RequestViewHolder {
		ImageView avatarView;
		TextView nameView;
		View acceptButton;
		View refuseButton;
	}

	public interface RequestActionListener {

		/**
		 * The first argument is the row position. The second carries the action code.
		 */
		public void onAction(int index, int position);

	}

	public RequestReceivedAdapter(Context context, List<Contact> contacts) {
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contacts = contacts;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int index) {
		return contacts.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int index, View rowView, ViewGroup parent) {
		final RequestViewHolder vh;

		// A holder is created and tagged only for a newly inflated row. Recycled rows read it back
		// from the tag.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.row_request_recv, null);
			vh = new RequestViewHolder();
			vh.avatarView = (ImageView) rowView.findViewById(R.id.im_avatar);
			vh.nameView = (TextView) rowView.findViewById(R.id.tv_name);
			vh.acceptButton = rowView.findViewById(R.id.btn_accept);
			vh.refuseButton = rowView.findViewById(R.id.btn_refuse);

			rowView.setTag(vh);
		} else {
			vh = (RequestViewHolder) rowView.getTag();
		}

		// index is final so the listeners below capture this bind's position. Each bind installs
		// new listeners, so recycled rows report their current position.
		final Contact contact = contacts.get(index);

		String name = contact.getName();
		vh.nameView.setText(name);
		if (contact.getAvatarSmall() != null) {
			Utils.loadContactAvatar(context, contact, vh.avatarView);
		}

		// 1 accepts the request, 0 refuses it
		vh.acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RequestActionListener) context).onAction(index, 1);
			}
		});

		vh.refuseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RequestActionListener) context).onAction(index, 0);
			}
		});

		return rowView;
	}
}
