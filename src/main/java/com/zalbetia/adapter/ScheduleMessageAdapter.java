/*
 * Lists scheduled messages. Each row shows a destination name, the message text, a date string, an
 * hour string, a status icon and an avatar. The destination is the message's location, falling
 * back to its local path. Two fixed service names get the service placeholder avatar through the
 * image loader. Any other destination is wrapped in a temporary Contact so the shared avatar
 * helper can load it. Rows are inflated fresh on every call.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalbetia.util.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.IMMessage;
import com.imchat.R;

import java.util.List;

public class ScheduleMessageAdapter extends BaseAdapter {

	private List<IMMessage> messages;
	private Context context;
	private LayoutInflater inflater;
	
	public ScheduleMessageAdapter(Context context, List<IMMessage> messages) {
		this.messages = messages;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private DisplayImageOptions contactOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_contact_picture)
			.showImageForEmptyUri(R.drawable.ic_contact_picture)
			.showImageOnFail(R.drawable.ic_contact_picture).cacheInMemory(true)
			.cacheOnDisk(true).build();
	/**
	 * The service drawable stands in while loading, for an empty URI and when loading fails.
	 * Loaded images are cached in memory and on disk.
	 */
	private DisplayImageOptions serviceOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.service_avatar)
			.showImageForEmptyUri(R.drawable.service_avatar)
			.showImageOnFail(R.drawable.service_avatar).cacheInMemory(true)
			.cacheOnDisk(true).build();
	
	private class MessageViewHolder {
		TextView nameView;
		TextView messageView;
		ImageView checkIcon;
		ImageView avatar;
		TextView dateView;
		TextView hourView;
	}
	
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, and the holder is only tagged, never read back.
		convertView = inflater.inflate(R.layout.schedule_message_row, null);
		MessageViewHolder holder = new MessageViewHolder();
		holder.nameView = (TextView) convertView.findViewById(R.id.et_name);
		holder.messageView = (TextView) convertView.findViewById(R.id.tv_message);
		holder.checkIcon = (ImageView) convertView.findViewById(R.id.im_check);
		holder.avatar = (ImageView) convertView.findViewById(R.id.im_avatar);
		holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
		holder.hourView = (TextView) convertView.findViewById(R.id.tv_hour);
		convertView.setTag(holder);

		final IMMessage message = messages.get(position);
		String destination = message.getLocation();
		// A null location falls back to the local path. For example, a null location with local
		// path "IMService" takes the service branch below.
		if (destination == null) {
			destination = message.getLocalPath();
		}
		// The comparison is exact and case-sensitive, so only these two strings use the service
		// avatar.
		if (destination.equals("IMService") || destination.equals("test.service")) {
			// The message address is used as the image URI for the service avatar.
			ImageLoader.getInstance().displayImage(message.getAddress(), holder.avatar, serviceOptions);
		} else {
			// This throwaway contact exists only to reuse the avatar helper. Its name is the raw
			// location, not the fallback destination, and its small avatar is the message address.
			Contact contact = new Contact();
			contact.setName(message.getLocation());
			contact.setAvatarSmall(message.getAddress());
			Utils.loadContactAvatar(context, contact, holder.avatar);
		}

		holder.nameView.setText(destination);
		holder.messageView.setText(message.getContent());
		// The tag line fills the date column and the description fills the hour column.
		holder.dateView.setText(message.getTagLine());
		holder.hourView.setText(message.getDescription());
		// Read messages show the accept icon and unread ones show the timer icon.
		if (message.isRead()) {
			holder.checkIcon.setImageResource(R.drawable.btn_accept_n);
		} else {
			holder.checkIcon.setImageResource(R.drawable.timer);
		}
		
		return convertView;
	}

}
