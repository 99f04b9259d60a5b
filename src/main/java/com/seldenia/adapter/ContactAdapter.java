/*
 * Feeds a list view with one row per AzContact, showing only the contact's name and avatar.
 * getCount follows the shared contacts list, and getView builds a fresh row from the shared
 * contact row layout on every call, hides that layout's extra text lines and hands avatar loading
 * to SeldeNiaUtils. getItem and getItemId both return the position itself, not the contact.
 */
package com.seldenia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.SeldeNiaUtils;

import java.util.List;

public final class ContactAdapter  extends BaseAdapter{

	/**
	 * Public and read directly by getCount and getView, so callers that change this list must call
	 * notifyDataSetChanged for the rows to follow.
	 */
	public List<AzContact> contacts;
	
	private Context context;
	private LayoutInflater inflater;
	
	public ContactAdapter(Context activity, List<AzContact> contacts) {
		this.context = activity;
		this.contacts = contacts;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final int getCount() {
		return this.contacts.size();
	}

	@Override
	public final Object getItem(int position) {

		return position;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}	
	
	@Override
	public final void notifyDataSetChanged() {
	    
		super.notifyDataSetChanged();
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();
		
		AzContact contact = contacts.get(position);

		// The view passed in is never reused, so every call inflates a new row; the holder stored
		// as its tag is not read back here.
		view = this.inflater.inflate(R.layout.seldenia_row_contact, null);
		// name
		holder.nameView = (TextView) view.findViewById(R.id.contactName);	
		holder.mindView = (TextView) view.findViewById(R.id.tv_mind);	
		holder.headerView = (TextView) view.findViewById(R.id.tv_header);	
		// image avatar contact
		holder.avatarView = (ImageView) view.findViewById(R.id.im_avatar);
		holder.rowView = view.findViewById(R.id.v_contact_row);
		view.setTag(holder);
		holder.rowView.setVisibility(View.VISIBLE);
		// The row layout is shared with the selectable list; the member label and section header
		// are hidden because this list shows names only.
		holder.mindView.setVisibility(View.GONE);
		holder.headerView.setVisibility(View.GONE);
		holder.nameView.setText(contact.getName());
		// load avatar
		SeldeNiaUtils.loadContactAvatar(this.context, contact, holder.avatarView);
		return view;
	}
	
	private static final class ViewHolder{
		TextView nameView, mindView, headerView;
		View rowView;
		ImageView avatarView;
	}
	
}
