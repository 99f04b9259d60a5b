/*
 * Lists the friend requests the user has sent, one row per contact with a name, an avatar and a
 * cancel button. Rows are recycled through a holder stored in the view's tag. Tapping cancel opens
 * a confirmation dialog whose text includes the shown name. Confirming calls back into the hosting
 * context, which must implement RequestCancelListener or the cast fails when the user confirms.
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
import com.zalbetia.view.dialog.ConfirmDialog;
import com.imchat.R;

import java.util.List;

/**
 * InflateParams is suppressed because rows are inflated with a null parent.
 */
@SuppressLint("InflateParams")
public class RequestSentAdapter extends BaseAdapter {
	
	private Context context;
	private List<Contact> contacts;
	private LayoutInflater inflater;
	
	/**
	 * The hosting context implements this callback to act on a confirmed cancel.
	 */
	public interface RequestCancelListener {
		public void onRequestCancel(int userId);
	}
	
	public RequestSentAdapter(Context context, List<Contact> contacts) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contacts = contacts;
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
	
	private class RequestViewHolder {
		ImageView avatar;
		TextView nameView;
		View cancelButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RequestViewHolder holder;
		// With nothing to recycle, the row is inflated and its child views are looked up once and
		// stored in the tag. Otherwise the stored holder is reused, which skips the lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_request_sent, null);
			holder = new RequestViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.im_avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.cancelButton = convertView.findViewById(R.id.btn_cancel);
			convertView.setTag(holder);
		} else {
			holder = (RequestViewHolder) convertView.getTag();
		}
		final Contact contact = contacts.get(position);
		String name = contact.getNickname();
		if (name == null || name.length() == 0) {
			name = contact.getName();
		}
		holder.nameView.setText(name);
		// The avatar helper is called only when a small avatar is set.
		if (contact.getAvatarSmall() != null) {
			Utils.loadContactAvatar(context, contact, holder.avatar);
		}
		// The name is copied into a final local so the anonymous click listener can read it.
		final String finalName = name;
		// A new listener is set on every bind and replaces the one from whatever row this view
		// showed before. A recycled view therefore acts for its current position.
		holder.cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConfirmDialog dialog = new ConfirmDialog(v.getContext());
				dialog.setContent(context.getString(R.string.cancel_friend_request, finalName));
				dialog.setNegativeButton(context.getString(R.string.cancel), null);
				// On confirm, the row position is passed as the argument to onRequestCancel.
				dialog.setPositiveButton(context.getString(R.string.ok), new ConfirmDialog.OnMessageButtonListener() {
					
					@Override
					public void onConfirm() {
						((RequestCancelListener)context).onRequestCancel(position);
					}
				});
				dialog.show();
			}
		});
		return convertView;
	}

}
