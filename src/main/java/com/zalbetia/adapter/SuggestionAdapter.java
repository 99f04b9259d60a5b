/*
 * Shows suggested contacts, each with a button that either sends a friend request or cancels one.
 * A per-user state map decides which. The constructor sets every listed user id to state 0.
 * setState changes an entry, and getView reads it to choose the row's look: 0 shows add, 1 hides
 * the button behind a progress view, 2 shows cancel. Clicks call back into the hosting context,
 * which must implement SuggestionActionListener. Rows are recycled through a tagged holder.
 */
package com.zalbetia.adapter;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuggestionAdapter extends BaseAdapter {
	public interface SuggestionActionListener {
		public void onAddFriend(int userId, String description);
		public void onCancelFriend(int userId);
	}
	
	private Context context;
	private List<Contact> contacts;
	private LayoutInflater inflater;
	/**
	 * Keys are user ids, filled only in the constructor, so users added to the list later have no
	 * entry.
	 */
	private Map<Integer, Integer> states = new HashMap<Integer, Integer>();	// 0: add | 1: loading | 2: cancel request
	
	public SuggestionAdapter(Context context, List<Contact> contacts) {
		this.context = context;
		this.contacts = contacts;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null or empty list leaves the state map empty.
		if (contacts != null && contacts.size() > 0) {
			for (int i = 0; i < contacts.size(); i++) {
				states.put(contacts.get(i).getUserId(), 0);
			}
		}
	}
	
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Stores the state under the given key. getView looks states up by the contact's user id, so
	 * the key must be that id for the row to change.
	 */
	public void setState(int userIndex, int state) {
		states.put(userIndex, state);
	}
	
	private class SuggestionViewHolder {
		ImageView avatar;
		TextView nameView;
		View addButton;
		TextView addText;
		View progress;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SuggestionViewHolder holder;
		// With nothing to recycle, the row is inflated and its views are cached in the tag.
		// Otherwise the cached holder is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_suggestion, null);
			holder = new SuggestionViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.im_avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.addButton = convertView.findViewById(R.id.btn_add);
			holder.addText = (TextView) convertView.findViewById(R.id.tv_add);
			holder.progress = convertView.findViewById(R.id.pr_loading);
			convertView.setTag(holder);
		} else {
			holder = (SuggestionViewHolder) convertView.getTag();
		}
		
		final Contact contact = contacts.get(position);
		// Only the account name is shown here, not the nickname. A null name skips setText, so the
		// text view keeps whatever it last showed.
		String name = contact.getName();
		if (name != null) {
			holder.nameView.setText(name);
		}
		if (contact.getAvatarSmall() != null) {
			Utils.loadContactAvatar(context, contact, holder.avatar);
		}
		// The stored Integer is unboxed here. For example, after setState(userId, 1) this row
		// shows only the progress view.
		int state = states.get(contact.getUserId());
		if (state == 0) {
			holder.addButton.setVisibility(View.VISIBLE);
			holder.progress.setVisibility(View.GONE);
			holder.addText.setText(R.string.add);
			// The listener is replaced on every bind so a recycled view acts for its current
			// contact.
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The add callback runs only for role 0 and passes an empty description. Taps
					// for other roles do nothing.
					if (contact.getRole() == 0) {
						((SuggestionActionListener)context).onAddFriend(contact.getUserId(), "");
					}
				}
			});
		} else if (state == 1) {
			// In the loading state only the progress view is visible. The button keeps its old
			// listener but is hidden.
			holder.addButton.setVisibility(View.GONE);
			holder.progress.setVisibility(View.VISIBLE);
		} else if (state == 2) {
			holder.addButton.setVisibility(View.VISIBLE);
			holder.progress.setVisibility(View.GONE);
			// The cancel state reuses the same button with the cancel label, and the callback
			// below fires only for role 1.
			holder.addText.setText(R.string.cancel);
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (contact.getRole() == 1) {
						((SuggestionActionListener)context).onCancelFriend(contact.getUserId());
					}
				}
			});
		}
		// Any state other than 0, 1 or 2 changes neither visibility nor label, so the row keeps
		// its previous look.
		return convertView;
	}

}
