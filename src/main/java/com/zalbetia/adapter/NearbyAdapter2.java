/*
 * Fills a list with one row per contact, showing a display name, an optional status line, a gender
 * icon with its label, and the contact's avatar. Each getView call inflates a new row and ignores
 * the recycled view, so nothing from a previous row carries over. The distance area in the row
 * layout is always hidden.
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

import com.zalbetia.util.Utils;
import com.zalbetia.database.model.Contact;
import com.imchat.R;

import java.util.List;

public class NearbyAdapter2 extends BaseAdapter {

	/**
	 * This is the caller's list, held by reference. getCount and getView index into it directly.
	 */
	private List<Contact> contacts;
	private LayoutInflater inflater;
	private Context context;

	public NearbyAdapter2(Context context, List<Contact> contacts) {
		this.context = context;
		this.contacts = contacts;
		// The inflater is taken once from the context and reused for every row.
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static class NearbyViewHolder {
		ImageView avatar;
		TextView nameView;
		TextView statusView;
		ImageView sexIcon;
		TextView sexView;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the contact, so callers receive an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The suppression silences lint's warning about inflating rows without reusing convertView.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Contact contact = contacts.get(position);

		// A new row is inflated on every call, so the holder tagged below is never read back here.
		convertView = inflater.inflate(R.layout.row_nearby, null);
		final NearbyViewHolder holder = new NearbyViewHolder();
		holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
		holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
		holder.avatar = (ImageView) convertView.findViewById(R.id.im_avatar);
		holder.sexIcon = (ImageView) convertView.findViewById(R.id.im_sex);
		holder.sexView = (TextView) convertView.findViewById(R.id.tv_sex);
		View distanceView = convertView.findViewById(R.id.v_distance);
		distanceView.setVisibility(View.GONE);
		
		convertView.setTag(holder);

		// The nickname wins, and a null or empty nickname falls back to the account name. For
		// example, nickname "" and name "u42" shows "u42".
		String name = contact.getNickname();
		if (name == null || name.length() == 0) {
			name = contact.getName();
		}
		holder.nameView.setText(name);
		
		String status = contact.getTitle();
		// A title made only of spaces counts as empty, so "   " hides the status line instead of
		// showing a blank one.
		if (status!= null && status.trim().length() > 0) {
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setText(status);
		} else {
			holder.statusView.setVisibility(View.GONE);
		}
		
		// Only gender value 2 gets the male icon and label. Every other value, including 0, falls
		// through to female.
		if (contact.getGender() == 2) {
			holder.sexIcon.setImageResource(R.drawable.ic_gender_male);
			holder.sexView.setText(R.string.male);
		} else {
			holder.sexIcon.setImageResource(R.drawable.ic_gender_female);
			holder.sexView.setText(R.string.female);
		}
		
		Utils.loadContactAvatar(context, contact, holder.avatar);

		return convertView;
	}

}
