/*
 * Shows AzRoom entries in the group item layout, with the room name as title and its description
 * in the member-count slot. Each getView inflates a new row, hides the group icon and has
 * SeldeNiaUtils load the room avatar with its flag set to true. getItem and getItemId return the
 * position.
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
import com.seldenia.database.model.AzRoom;
import com.seldenia.util.SeldeNiaUtils;

import java.util.List;

public final class RoomAdapter extends BaseAdapter{

	/**
	 * Public and read directly, so callers that change it must call notifyDataSetChanged before
	 * the list follows.
	 */
	public List<AzRoom> rooms;
	
	private Context context;
	private LayoutInflater inflater;
	
	public RoomAdapter(Context activity, List<AzRoom> rooms) {
		this.context = activity;
		this.rooms = rooms;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final int getCount() {
		return this.rooms.size();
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
	public final View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();

		AzRoom room = rooms.get(position);
		// The recycled view is ignored, so a new row is inflated each call and its tagged holder
		// is not read back.
		view = this.inflater.inflate(R.layout.seldenia_item_group, null);
		holder.nameView = (TextView) view.findViewById(R.id.contactName);
		holder.membersView = (TextView) view.findViewById(R.id.tv_num_member);
		holder.avatarView = (ImageView) view.findViewById(R.id.im_avatar);
		holder.iconView	= (ImageView) view.findViewById(R.id.imv_icon_group);
		holder.rowView = view.findViewById(R.id.v_contact_row);
		view.setTag(holder);
		holder.rowView.setVisibility(View.VISIBLE);
		// The layout is shared with the group list; its group icon is hidden because rooms show
		// only their avatar.
		holder.iconView.setVisibility(View.GONE);
		holder.membersView.setText(room.description);
		holder.nameView.setText(room.name);
		// load avatar
		SeldeNiaUtils.loadRoomAvatar(this.context, room, holder.avatarView, true);
		return view;
	}

	
	private static final class ViewHolder{
		TextView nameView, membersView;
		View rowView;
		ImageView avatarView,iconView;
	}
	


}
