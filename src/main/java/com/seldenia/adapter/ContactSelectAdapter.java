/*
 * Drives a contact list that mixes section dividers (source 1) with contact rows and can pick
 * members. Picks live in the selected map keyed by each contact's state value; toggleSelection
 * flips one entry, setMembers seeds it with existing members, and getView ticks checkboxes from
 * it. The mode given at construction picks the row style: 2, 3 and 4 show checkboxes and label
 * current members, 0 shows a delivery icon or a time-ago status. Rows are recycled through a
 * ViewHolder tag, so each branch of getView resets what the others change.
 */
package com.seldenia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.SeldeNiaUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ContactSelectAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Read on every getView: 0 status line, 1 plain row, 2 group, 3 broadcast and 4 channel member
	 * picking, going by the labels it selects.
	 */
	public int mode = 0;
	private List<AzContact> contacts;
	/**
	 * Refreshed from the hosting activity's "action" intent extra, defaulting to 0, each time a
	 * contact row is drawn.
	 */
	private int action;
	/**
	 * -1 means no row; setHighlightedPosition stores a position and redraws so getView can start
	 * the highlight transition there.
	 */
	public int highlightedPosition = -1;
	private LayoutInflater inflater;
	/**
	 * Keyed by contact state value rather than list position, so picks stay attached to contacts
	 * when the list is replaced through setContacts.
	 */
	public Map<Integer, AzContact> selected = new LinkedHashMap<Integer, AzContact>();
	/**
	 * Contacts that already belong; their rows show a membership label instead of a checkbox.
	 */
	private Map<Integer, AzContact> currentMembers = new LinkedHashMap<Integer, AzContact>();

	public ContactSelectAdapter(Context activity, List<AzContact> con , int mode) {
		context = activity;
		contacts = con;
		this.mode = mode;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final int getCount() {
		return contacts.size();
	}

	@Override
	public final Object getItem(int position) {
		return position;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	public final AzContact getContact(int well) {
		return contacts.get(well);
	}
	
	public final void setHighlightedPosition(int position){
		highlightedPosition = position;
		notifyDataSetChanged();
	}

	/**
	 * Negative positions and divider entries change nothing. Otherwise the entry is flipped: a
	 * contact with state 7 absent from the map is added, a second call removes it, and the list
	 * redraws.
	 */
	public final void toggleSelection(int pos){
		if (pos >= 0) {
			AzContact addressEntry = getContact(pos);
			// type 1 marks a section divider
			if (addressEntry.getSource() != 1) {
				if (selected.get(addressEntry.getState()) == null) {
					selected.put(addressEntry.getState(), addressEntry);
				} else {
					selected.remove(addressEntry.getState());
				}
				notifyDataSetChanged();
			}

		}
	}
	
	/**
	 * Members are also copied into selected, so they count as picked; earlier entries of selected
	 * are kept, and no redraw is triggered.
	 */
	public final void setMembers(Map<Integer, AzContact> members){
		currentMembers = members;	
		selected.putAll(members);	
	}
	public final void setContacts(List<AzContact> cons) {
		contacts = cons;
		notifyDataSetChanged();
	}
	
	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Only a freshly inflated row keeps this holder; a recycled row replaces it with the one
		// stored in its tag.
		ViewHolder holder = new ViewHolder();
		AzContact contact = contacts.get(position);
		int id =contact.getSource();
		if(convertView == null){
			convertView = inflater.inflate(R.layout.seldenia_row_contact, null);
			// name
			holder.nameView = (TextView) convertView.findViewById(R.id.contactName);	
			holder.mindView = (TextView) convertView.findViewById(R.id.tv_mind);	
			// image avatar contact
			holder.avatarView = (ImageView) convertView.findViewById(R.id.im_avatar);
			holder.headerView = (TextView) convertView.findViewById(R.id.tv_header);
			holder.rowView = convertView.findViewById(R.id.v_contact_row);
			holder.headerRowView = convertView.findViewById(R.id.v_header);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
			holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
			holder.statusIconView = (ImageView) convertView.findViewById(R.id.im_status);
			holder.deliveryView = convertView.findViewById(R.id.v_dilivery);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// set Header
		if (position > 0 && contacts.get(position - 1) != null) {
			AzContact preFriend = contacts.get(position - 1);
			if (preFriend.getSource() == 1) {
				holder.headerView.setVisibility(View.VISIBLE);
				holder.headerView.setText(preFriend.getName());
			} else {
				holder.headerView.setVisibility(View.INVISIBLE);
				holder.headerView.setText("");
			}
		}
		String name = contact.getName();
		// Divider rows hide the contact row and delivery view and show their own name only through
		// the header text.
		if(id ==1){
			holder.headerRowView.setVisibility(View.GONE);
			holder.rowView.setVisibility(View.GONE);
			holder.headerView.setText(name);
			holder.deliveryView.setVisibility(View.GONE);
		}else{
			holder.deliveryView.setVisibility(View.VISIBLE);
			holder.headerRowView.setVisibility(View.GONE);
			holder.rowView.setVisibility(View.VISIBLE);
			holder.nameView.setText(name);
			// load avatar
			SeldeNiaUtils.loadContactAvatar(context, contact, holder.avatarView);
			// The cast requires the adapter's context to be an Activity.
			action = ((Activity)context).getIntent().getIntExtra("action",0);
			// modes 2, 3 and 4 pick members for a group, broadcast or channel
			if(mode == 2 || mode == 4 || mode == 3){
				holder.checkBox.setVisibility(View.VISIBLE);
				if (selected.get(contact.getState()) != null) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
				// with member
				if(currentMembers.containsKey(contact.getState())){
					holder.mindView.setVisibility(View.VISIBLE);
					if(mode	== 2){
						holder.mindView.setText( R.string.seldenia_member_of_group);
					}else if(mode == 3){
						holder.mindView.setText(R.string.seldenia_member_of_broadcast);;
						
					}else if(mode == 4){
						holder.mindView.setText(R.string.seldenia_member_of_channel);
					}
					holder.mindView.setTextColor(context.getResources().getColor(R.color.seldenia_status_highlight));
					holder.checkBox.setVisibility(View.GONE);
				}else{
					// Clears the label and brings the checkbox back, since a recycled row may
					// still carry a member's state.
					holder.mindView.setVisibility(View.GONE);
					holder.mindView.setText("");
					holder.checkBox.setVisibility(View.VISIBLE);
				}

			}else if(mode == 1){
				holder.mindView.setVisibility(View.GONE);
			}
			
			if(mode == 0 ){
				 // A nonzero index shows the status icon; zero shows the time since the contact's
				 // timestamp in the status text.
				 int dilivery = contact.getIndex();
				 if(dilivery!=0){
					holder.statusView.setVisibility(View.GONE);
					holder.statusIconView.setVisibility(View.VISIBLE);
				 }else{
					 holder.statusView.setText(SeldeNiaUtils.formatTimeAgo(contact.getTimestamp(), context));
					holder.statusView.setTextColor(context.getResources().getColor(R.color.seldenia_dark_light));			
					holder.statusView.setVisibility(View.VISIBLE);
					 holder.statusIconView.setVisibility(View.GONE);
				 }
			}
			// The highlight drawable is cast to TransitionDrawable and run over 5000 ms; other
			// rows get the normal selector back so a recycled row doesn't keep the highlight.
			if (position == highlightedPosition) {
				holder.rowView.setBackgroundResource(R.drawable.seldenia_highlight_row);
				TransitionDrawable drawable = (TransitionDrawable) holder.rowView.getBackground();
				drawable.startTransition(5000);
			} else {
				holder.rowView.setBackgroundResource(R.drawable.seldenia_btn_white_selector);
			}
		}		
		return convertView;
	}
	
	private static final class ViewHolder {
		TextView nameView, headerView, mindView, statusView;
		View rowView, deliveryView, headerRowView ;
		ImageView avatarView, statusIconView;
		CheckBox checkBox;
	}
}
