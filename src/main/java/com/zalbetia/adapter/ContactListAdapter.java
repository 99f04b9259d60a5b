/*
 * Backs a list of contacts whose rows show a name, an avatar, a block-state note and a button that
 * asks the SDK to unblock that contact. getView reuses rows through a holder kept in the view tag
 * and refills every field from the contact at that position. A tap swaps the button for a progress
 * view and calls the SDK. When the callback's int result is 0, a broadcast carries the contact's
 * user id.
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

import com.seldenia.SeldeNiaSdk;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalbetia.database.model.Contact;
import com.zalbetia.service.BroadcastSender;
import com.zalbetia.util.Utils;
import com.imchat.R;

import java.util.List;

public class ContactListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Contact> contacts;
	/**
	 * Built once and used only for the two service names below. The service avatar drawable shows
	 * while loading, for an empty URI and on failure, and images are cached in memory and on disk.
	 */
	private DisplayImageOptions avatarOptions;

	public ContactListAdapter(Context context, List<Contact> contacts) {
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contacts = contacts;

		avatarOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.service_avatar)
		.showImageForEmptyUri(R.drawable.service_avatar)
		.showImageOnFail(R.drawable.service_avatar)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int index) {
		return contacts.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Ids are positions, so they shift whenever the list changes.
		return index;
	}

	private class ContactListViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView descriptionView;
		View changeButton;
		View loadingView;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int index, View rowView, ViewGroup parent) {
		final ContactListViewHolder vh;

		// With no view to recycle, a row is inflated and its child lookups are stored in the tag,
		// so later binds skip findViewById.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.row_block_user, null);
			vh = new ContactListViewHolder();
			vh.avatarView = (ImageView) rowView.findViewById(R.id.im_avatar);
			vh.nameView = (TextView) rowView.findViewById(R.id.tv_name);
			vh.descriptionView = (TextView) rowView
					.findViewById(R.id.tv_description);
			vh.changeButton = rowView.findViewById(R.id.btn_change);
			vh.loadingView = rowView.findViewById(R.id.pr_loading);

			rowView.setTag(vh);
		} else {
			vh = (ContactListViewHolder) rowView.getTag();
		}

		final Contact contact = contacts.get(index);
		String name = contact.getName();
		vh.nameView.setText(name);

		// Service accounts use the service avatar placeholder
		if(name.equals("IMService")|| name.equals("test.service")) {
			String avatar = contact.getAvatarSmall();
            ImageLoader.getInstance().displayImage(avatar, vh.avatarView, avatarOptions);

		} else {
			if (contact.getAvatarSmall() != null) {
				Utils.loadContactAvatar(context, contact, vh.avatarView);
			}
		}

		String description = "";
		// Only a block state of 3 shows the block message. Any other state sets empty text, which
		// also clears text a recycled row carried.
		if (contact.getBlockState() == 3) {
			description = context.getString(R.string.block_message);
		}
		vh.descriptionView.setText(description);
		// Both are reset on each bind because a recycled row may still show the progress view from
		// an earlier tap.
		vh.changeButton.setVisibility(View.VISIBLE);
		vh.loadingView.setVisibility(View.GONE);

		// Each bind replaces the listener, so a recycled row acts on the contact now at this
		// position, captured through the final vh and contact.
		vh.changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vh.changeButton.setVisibility(View.GONE);
				vh.loadingView.setVisibility(View.VISIBLE);
				SeldeNiaSdk.getInstance().setUserBlocked(contact.getUserId() + "",
						false,new com.seldenia.callback.NameFlagCountCallback() {
							@Override
							public void onNameFlagCount(String n, boolean f, int c) {
								// The row keeps its progress view until it is bound again,
								// whatever the result.
								if (c == 0) {
									BroadcastSender.sendUnblockUser(contact.getUserId());
								}
							}
						});
			}
		});

		return rowView;
	}
}
