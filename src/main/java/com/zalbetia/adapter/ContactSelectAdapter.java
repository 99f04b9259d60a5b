/*
 * Binds contacts to rows that show an optional header, a name, an avatar and, depending on mode, a
 * checkbox or an online status. Mode 2 sets the checkbox from checkedContacts and labels group
 * members. Mode 0 sets an online icon and a status line. Other modes set neither. removeContact
 * edits the displayed list without refreshing it, while setContacts swaps the list and refreshes.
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

public class ContactSelectAdapter extends BaseAdapter {
	private Context context;
	private List<Contact> contacts;
	private LayoutInflater inflater;

	private int mode = 0;
	private int highlightPosition = -1;

	/**
	 * Both maps are keyed by contact user id, so entries with the same id share one slot, and
	 * LinkedHashMap keeps insertion order.
	 */
	private Map<Integer, Contact> checkedContacts = new LinkedHashMap<Integer, Contact>();
	private Map<Integer, Contact> groupMemberContacts = new LinkedHashMap<Integer, Contact>();

	public ContactSelectAdapter(Context context, List<Contact> contacts,
			int mode) {
		this.context = context;
		this.contacts = contacts;
		this.mode = mode;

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
		// Returns the position itself, not the contact. getContact gives the element.
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	public Contact getContact(int index) {
		return contacts.get(index);
	}

	public void removeContact(int pos) {
		// Also drop the section header above when this entry was its only one
		if ((pos == contacts.size() - 1 && pos > 0)
				&& (contacts.get(pos - 1)).getStatus() == 1
				|| ((pos > 0 && pos < contacts.size() - 1
						&& (contacts.get(pos + 1)).getStatus() == 1 && (contacts
						.get(pos - 1)).getStatus() == 1))) {
			// Example: with [header, A, header, B] and pos 1, both neighbours are headers, so
			// index 0 is removed and pos becomes 0, leaving [header, B]. For the last entry only
			// the previous item is checked. At pos 0 no header is removed.
			contacts.remove(pos - 1);
			pos--;
		}

		contacts.remove(pos);
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
		this.notifyDataSetChanged();
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	private static class ContactSelectViewHolder {
		TextView nameView;
		TextView statusView;
		ImageView avatarView;
		TextView headerView;
		View rowView;
		CheckBox selectBox;
		ImageView statusIcon;
		ImageView useAppIcon;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(final int index, View rowView, ViewGroup parent) {

		// This fresh holder is used only when a row is inflated. For a recycled row the tag's
		// holder replaces it.
		ContactSelectViewHolder vh = new ContactSelectViewHolder();

		final Contact contact = contacts.get(index);

		if (rowView == null) {
			rowView = inflater.inflate(R.layout.row_contact, null);
			vh.nameView = (TextView) rowView.findViewById(R.id.contactName);
			vh.statusView = (TextView) rowView.findViewById(R.id.tv_mind);
			vh.avatarView = (ImageView) rowView.findViewById(R.id.im_avatar);
			vh.headerView = (TextView) rowView.findViewById(R.id.tv_header);
			vh.rowView = rowView.findViewById(R.id.v_contact_row);
			vh.selectBox = (CheckBox) rowView.findViewById(R.id.cb_select);
			vh.statusIcon = (ImageView) rowView.findViewById(R.id.im_status);
			vh.useAppIcon = (ImageView) rowView.findViewById(R.id.im_use_app);
			rowView.setTag(vh);
		} else {
			vh = (ContactSelectViewHolder) rowView.getTag();
		}

		// A non-empty nickname wins. Otherwise the name is shown.
		String name = contact.getNickname();
		if (name == null || name.length() == 0) {
			name = contact.getName();
		}

		if (contact.isFavorite()) {
			vh.headerView.setVisibility(View.VISIBLE);
			vh.headerView.setText(contact.getOriginalName());
		} else {
			// INVISIBLE keeps the header's layout space, unlike GONE.
			vh.headerView.setVisibility(View.INVISIBLE);
		}

		vh.rowView.setVisibility(View.VISIBLE);
		vh.nameView.setText(name);
		Utils.loadContactAvatar(context, contact, vh.avatarView);

		if (mode == 2) {
			vh.selectBox.setVisibility(View.VISIBLE);
			// A contact counts as checked when its user id has an entry in checkedContacts.
			if (checkedContacts.get(contact.getUserId()) != null) {
				vh.selectBox.setChecked(true);
			} else {
				vh.selectBox.setChecked(false);
			}

			// Group members get a highlighted label, and the checkbox made visible just above is
			// hidden again.
			if (groupMemberContacts.containsKey(contact.getUserId())) {
				vh.statusView.setVisibility(View.VISIBLE);
				vh.statusView.setText(R.string.member_of_group);
				vh.statusView.setTextColor(context.getResources().getColor(
						R.color.status_highlight));
				vh.selectBox.setVisibility(View.GONE);
			} else {
				vh.statusView.setVisibility(View.GONE);
				vh.statusView.setText("");
				vh.selectBox.setVisibility(View.VISIBLE);
			}
		} else if (mode == 0) {
			// Positive ids show the online icon when getAge is non-zero, plus the title or a
			// default hint. Id 0 hides both icons and shows the real name. Negative ids change
			// nothing here.
			if (contact.getUserId() > 0) {
				int online = contact.getAge();
				if (online != 0)
					vh.statusIcon.setImageResource(R.drawable.shap_status_online);
				else
					vh.statusIcon
							.setImageResource(R.drawable.shap_status_offline);
				String status = contact.getTitle();
				if (status != null && status.length() > 0)
					vh.statusView.setText(status);
				else
					vh.statusView
							.setText(R.string.status_friend_hint);

				vh.statusIcon.setVisibility(View.VISIBLE);
				vh.useAppIcon.setVisibility(View.VISIBLE);
			} else if (contact.getUserId() == 0) {
				vh.useAppIcon.setVisibility(View.GONE);
				vh.statusIcon.setVisibility(View.GONE);
				vh.statusView.setText(contact.getRealName());
			}
		}

		// The drawable is cast to TransitionDrawable and fades over 5000 ms. Other rows get the
		// white selector, which clears a highlight left on a recycled row.
		if (index == highlightPosition) {
			vh.rowView.setBackgroundResource(R.drawable.highlight_row);
			((TransitionDrawable) vh.rowView.getBackground())
					.startTransition(5000);
		} else {
			vh.rowView.setBackgroundResource(R.drawable.btn_white_selector);
		}

		return rowView;
	}
}
