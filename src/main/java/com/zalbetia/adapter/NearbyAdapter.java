/*
 * Binds nearby contacts to rows showing an avatar, a name, a status line, a gender icon with a
 * label, and the bio. getView inflates a row and tags it with a holder only when none is recycled.
 * It then reads the holder back from the tag in every case and refills it from the contact at that
 * position.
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

public class NearbyAdapter extends BaseAdapter {

	private List<Contact> contacts;
	private LayoutInflater inflater;
	private Context context;

	public NearbyAdapter(Context context, List<Contact> contactlist) {
		this.contacts = contactlist;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

	private class NearbyViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView statusView;
		ImageView sexIcon;
		TextView sexView;
		TextView distanceView;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int index, View rowView, ViewGroup parent) {
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.row_nearby, null);
			NearbyViewHolder vh = new NearbyViewHolder();
			vh.avatarView = (ImageView) rowView.findViewById(R.id.im_avatar);
			vh.nameView = (TextView) rowView.findViewById(R.id.tv_name);
			vh.statusView = (TextView) rowView.findViewById(R.id.tv_status);
			vh.sexIcon = (ImageView) rowView.findViewById(R.id.im_sex);
			vh.sexView = (TextView) rowView.findViewById(R.id.tv_sex);
			vh.distanceView = (TextView) rowView.findViewById(R.id.tv_distance);

			rowView.setTag(vh);
		}

		NearbyViewHolder vh = (NearbyViewHolder) rowView.getTag();

		Contact contact = contacts.get(index);
		// Only gender 2 shows the male icon and label. Every other value, including 0, shows
		// female.
		if (contact.getGender() == 2) {
			vh.sexIcon.setImageResource(R.drawable.ic_gender_male);
			vh.sexView.setText(R.string.male);
		} else {
			vh.sexIcon.setImageResource(R.drawable.ic_gender_female);
			vh.sexView.setText(R.string.female);
		}

		String name = contact.getName();
		if (name != null) {
			vh.nameView.setText(name);
		}
		// The avatar loader runs only when a small avatar URL exists.
		if (contact.getAvatarSmall() != null) {
			Utils.loadContactAvatar(context, contact, vh.avatarView);
		}

		String status = contact.getTitle();
		// A null or empty title falls back to the default hint. The view is made visible in both
		// branches.
		if (status != null && status.length() > 0) {
			vh.statusView.setText(status);
			vh.statusView.setVisibility(View.VISIBLE);
		} else {
			vh.statusView.setText(R.string.status_friend_hint);
			vh.statusView.setVisibility(View.VISIBLE);
		}

		String bio = contact.getBio();
		// The bio goes into the distance view. A null bio leaves that view's text as it was.
		if (bio != null) {
			vh.distanceView.setText(bio);
		}

		return rowView;
	}
}
