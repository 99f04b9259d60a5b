/*
 * Builds one list row per AzContact for a member list, showing the name, the avatar, the im_admin
 * view and a status line. The caller supplies the contact list and an owner id. setContacts swaps
 * the list and triggers a redraw, and getView reads the shared list by position on every call. The
 * row layout is chosen from ServerConfig.TYPE_AUTO, and the status text depends on the contact's
 * state and index fields.
 */
package com.seldenia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.ServerConfig;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.SeldeNiaUtils;

import java.util.List;

public final class ContactMemberAdapter extends BaseAdapter {
	/**
	 * This field is public and is replaced wholesale by setContacts; getCount and getView read it
	 * directly, so it must not be null.
	 */
	public List<AzContact> contacts;
	private Context mContext;
	private int ownerId;
	private LayoutInflater inflater;
	private static final class ViewHolder {
		TextView nameView;
		ImageView avatarView;
		View adminView;
		TextView statusView;
	}
	
	public ContactMemberAdapter(Context context, List<AzContact> contacts, int ownerId) {
		mContext = context;
		this.contacts = contacts;
		this.ownerId = ownerId;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the contact, so a caller that needs the AzContact must
		// read contacts.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setContacts(List<AzContact> contacts) {
		this.contacts = contacts;
		notifyDataSetChanged();
	}
	
	@SuppressLint({ "ViewHolder", "InflateParams" }) 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// When TYPE_AUTO is 0 or 1, a new row is inflated on every call and any recycled
		// convertView is dropped, so the holder tag set below is never read back here.
		ViewHolder holder = new ViewHolder();
		AzContact contact = contacts.get(position);
		if (ServerConfig.TYPE_AUTO == 0){	
			convertView = inflater.inflate(R.layout.seldenia_row_group_member, null);
		} else if (ServerConfig.TYPE_AUTO == 1){
			convertView = inflater.inflate(R.layout.emma_row_group_member, null);
		}
		holder.nameView = (TextView) convertView.findViewById(R.id.contactName);
		holder.avatarView = (ImageView) convertView.findViewById(R.id.im_avatar);
		holder.adminView = convertView.findViewById(R.id.im_admin);
		holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
		convertView.setTag(holder);
		holder.nameView.setText(contact.getName());
		
		// The im_admin view is shown only when the contact's state equals the ownerId given to the
		// constructor.
		if (contact.getState() == this.ownerId) {
			holder.adminView.setVisibility(View.VISIBLE) ;
		} else {
			holder.adminView.setVisibility(View.GONE);
		}
		
		SeldeNiaUtils.loadContactAvatar(mContext, contact, holder.avatarView);
		int index = contact.getIndex();
		// State -1 wins and shows the online text. Otherwise index 0 means offline, with a
		// last-online time, and any other index shows online. For example, state 5, index 0 and a
		// nonzero timestamp gives the last-online string, a space, then the formatted time ago.
		if(contact.getState() == -1) {
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setText(mContext.getString(R.string.seldenia_online));
			holder.statusView.setTextColor(mContext.getResources().getColor(R.color.seldenia_app_color));
		} else if (index == 0) {
			long timestamp = contact.getTimestamp();
			// With a zero timestamp no text is set, and the status view keeps the visibility the
			// layout gave it.
			if (timestamp != 0) {
				holder.statusView.setVisibility(View.VISIBLE);
				String date = SeldeNiaUtils.formatTimeAgo(timestamp, mContext);
				holder.statusView.setText(mContext.getString(R.string.seldenia_last_online) + " " + date);
			}
		} else {
			holder.statusView.setVisibility(View.VISIBLE);
			holder.statusView.setText(mContext.getString(R.string.seldenia_online));
			holder.statusView.setTextColor(mContext.getResources().getColor(R.color.seldenia_app_color));
		}
		
		return convertView;
	}
}
