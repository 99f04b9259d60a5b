/*
 * Lists ContactGroup entries, inflating a fresh item row on every getView call with the group name
 * and a member-count line. setGroups swaps the backing list and redraws. The mode set at
 * construction picks the leading icon: 4 shows the channel icon, 2 loads the group avatar through
 * SeldeNiaUtils, and any other value leaves the layout's own visibility.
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
import com.seldenia.database.model.ContactGroup;
import com.seldenia.util.SeldeNiaUtils;

import java.util.List;

public class GroupAdapter extends BaseAdapter {
	private Context context;
	private List<ContactGroup> groups;
	private LayoutInflater inflater;
	private int mode  =0 ;
	public GroupAdapter(Context activity, List<ContactGroup> contactGroups ,int mode) {
		context = activity;
		groups = contactGroups;
		this.mode =mode;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * getItem returns the position, so callers use this to reach the group itself; an index
	 * outside the list throws from List.get.
	 */
	public ContactGroup getGroup(int well) {
		return groups.get(well);
	}

	public void setGroups(List<ContactGroup> cgs) {
		groups = cgs;
		notifyDataSetChanged();
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int index, View view, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		ContactGroup grp = groups.get(index);
		// The recycled view is ignored, so each call inflates a new row and the tagged holder is
		// not read back.
		view = inflater.inflate(R.layout.seldenia_item_group, null);
		holder.nameView = (TextView) view.findViewById(R.id.contactName);
		holder.membersView = (TextView) view.findViewById(R.id.tv_num_member);
		holder.channelView = (TextView) view.findViewById(R.id.tv_icon_channel);
		holder.avatarView = (ImageView) view.findViewById(R.id.im_avatar);
		holder.rowView = view.findViewById(R.id.v_contact_row);
		view.setTag(holder);
		String name = grp.getName();
		holder.rowView.setVisibility(View.VISIBLE);
		holder.nameView.setText(name);
		// Only counts above one take the plural label, so 0 and 1 both use the singular: 3 gives
		// "3 " plus the members string, 1 gives "1 " plus the member string.
		if(grp.getContactCount() > 1){
			holder.membersView.setText(grp.getContactCount() + " "+ context.getString(R.string.seldenia_members));	
		}else{
			holder.membersView.setText(grp.getContactCount() + " "+ context.getString(R.string.seldenia_member));	
		}
		// mode 4 shows the channel icon, mode 2 the group avatar
		if(mode == 4){
			holder.channelView.setVisibility(View.VISIBLE);
			holder.avatarView.setVisibility(View.GONE);
		}else if(mode == 2){
			holder.channelView.setVisibility(View.GONE);
			holder.avatarView.setVisibility(View.VISIBLE);
			SeldeNiaUtils.loadGroupAvatar(context, grp, holder.avatarView);	
		}
			
		return view;
	}

	private static final class ViewHolder {
		TextView nameView, membersView,channelView;
		View rowView ;
		ImageView avatarView;
	}

}
