/*
 * Binds a flat contact list in which entries with status 1 act as section headers and the others
 * as contacts. One row layout serves both kinds by switching between the header view and the
 * contact view. Checked state lives in a map keyed by user id: toggleChecked changes it, isChecked
 * and getCheckedContacts read it, and in mode 2 each contact row's checkbox mirrors it.
 * setHighlight marks one position for a fading background and refreshes the list.
 */
package com.zalbetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetia.database.model.Contact;
import com.zalbetia.util.Utils;
import com.imchat.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SectionedContactAdapter extends BaseAdapter {
	private Context context;
	private List<Contact> contacts;
	private LayoutInflater inflater;

	private int mode = 0;
	private int highlightPosition = -1;

	/**
	 * Keyed by user id, so entries sharing an id share one checked state. LinkedHashMap keeps the
	 * order in which contacts were checked.
	 */
	private Map<Integer, Contact> checkedContacts = new LinkedHashMap<Integer, Contact>();

	public SectionedContactAdapter(Context context, List<Contact> contacts) {
		this.context = context;
		this.contacts = contacts;

		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int index) {
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	public Contact getContact(int index) {
		return contacts.get(index);
	}

	public void setHighlight(int position) {
		highlightPosition = position;
		this.notifyDataSetChanged();
	}

	/**
	 * Unlike setHighlight, this does not refresh the list, so the change appears on the next
	 * redraw.
	 */
	public void clearHighlight() {
		highlightPosition = -1;
	}

	public void toggleChecked(int index) {
		// Negative indexes are ignored. An index past the end throws from List.get.
		if (index < 0) {
			return;
		}

		Contact contact = this.getContact(index);

		// Section header rows cannot be checked
		if (contact.getStatus() != 1) {
			// A missing entry adds the contact and an existing one removes it, so two calls
			// restore the original state.
			if (checkedContacts.get(contact.getUserId()) == null) {
				checkedContacts.put(contact.getUserId(), contact);
			} else {
				checkedContacts.remove(contact.getUserId());
			}
			this.notifyDataSetChanged();
		}
	}

	public boolean isChecked(int index) {
		if (index < 0) {
			return false;
		}

		Contact contact = this.getContact(index);

		if (checkedContacts.get(contact.getUserId()) != null) {
			return true;
		}

		return false;
	}

	public Map<Integer, Contact> getCheckedContacts() {
		// Returns the field itself, so callers see later toggles and their own changes reach the
		// adapter.
		return checkedContacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
		this.notifyDataSetChanged();
	}

	private static class SectionedContactViewHolder {
		TextView nameView;
		TextView mindView;
		ImageView avatarView;
		TextView headerView;
		CheckBox selectBox;
		View headerRowView;
		View rowView;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int index, View rowView, ViewGroup parent) {
		// This holder is used only when a row is inflated. For a recycled row the tag's holder
		// replaces it.
		SectionedContactViewHolder vh = new SectionedContactViewHolder();

		final Contact contact = contacts.get(index);
		int status = contact.getStatus();

		if (rowView == null) {
			rowView = inflater.inflate(R.layout.row_contact, null);

			vh.nameView = (TextView) rowView.findViewById(R.id.contactName);
			vh.mindView = (TextView) rowView.findViewById(R.id.tv_mind);
			vh.avatarView = (ImageView) rowView.findViewById(R.id.im_avatar);
			vh.headerView = (TextView) rowView.findViewById(R.id.tv_header);
			vh.rowView = rowView.findViewById(R.id.v_contact_row);
			vh.headerRowView = rowView.findViewById(R.id.v_header);
			vh.selectBox = (CheckBox) rowView.findViewById(R.id.cb_select);

			rowView.setTag(vh);
		} else {
			vh = (SectionedContactViewHolder) rowView.getTag();
		}

		// A contact directly under a header shows that header's nickname. Otherwise the header
		// view is hidden but keeps its space. For example, with [header "A", Ann, Bob], Ann shows
		// "A" and Bob's header is hidden. Index 0 skips this block.
		if (index > 0 && contacts.get(index - 1) != null) {
			Contact lastContact = contacts.get(index - 1);

			if (lastContact.getStatus() == 1) {
				vh.headerView.setVisibility(View.VISIBLE);
				vh.headerView.setText(lastContact.getNickname());
			} else {
				vh.headerView.setVisibility(View.INVISIBLE);
				vh.headerView.setText("");
			}
		}

		String name = contact.getNickname();
		if (name == null || name.length() == 0) {
			name = contact.getName();
		}

		// A status of 1 marks a section header row
		if (status == 1) {
			vh.headerRowView.setVisibility(View.VISIBLE);
			vh.rowView.setVisibility(View.GONE);
			// A header row shows its own name here, overriding any text set from the previous
			// entry.
			vh.headerView.setText(name);

		} else {
			vh.headerRowView.setVisibility(View.GONE);
			vh.rowView.setVisibility(View.VISIBLE);
			vh.nameView.setText(name);
			// The username fills the secondary line.
			String mobile = contact.getUsername();
			vh.mindView.setVisibility(View.VISIBLE);
			vh.mindView.setText(mobile);

			Utils.loadContactAvatar(context, contact, vh.avatarView);

			// Outside mode 2 the checkbox visibility is not touched here.
			if (mode == 2) {
				vh.selectBox.setVisibility(View.VISIBLE);
				if (checkedContacts.get(contact.getUserId()) != null) {
					vh.selectBox.setChecked(true);
				} else {
					vh.selectBox.setChecked(false);
				}
			}

			// The drawable is cast to TransitionDrawable and fades over 5000 ms. Other contact
			// rows get the white selector, which clears a highlight left on a recycled row.
			if (index == highlightPosition) {
				vh.rowView.setBackgroundResource(R.drawable.highlight_row);
				((TransitionDrawable) vh.rowView.getBackground())
						.startTransition(5000);
			} else {
				vh.rowView.setBackgroundResource(R.drawable.btn_white_selector);
			}
		}

		return rowView;
	}
}
