/*
 * Shows a strip of avatars for contacts already chosen, recycling rows through a ViewHolder tag.
 * Tapping an avatar calls back the adapter's context, which must implement SelectListener, with
 * the contact's state value and position. The overlay marks the item at selectedPosition, which
 * callers set directly before redrawing.
 */
package com.seldenia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.seldenia.R;
import com.seldenia.database.model.AzContact;
import com.seldenia.util.SeldeNiaUtils;

import java.util.List;

public final class SelectedContactAdapter extends BaseAdapter {
	private Context context;
	private List<AzContact> contacts;
	private LayoutInflater inflater;
	/**
	 * -1 marks no avatar; public so the host can set it, for example after onItemSelected, and
	 * then redraw.
	 */
	public int selectedPosition  = -1 ;

	public SelectedContactAdapter(Context cont, List<AzContact> selectedContacts) {
		context = cont;
		contacts = selectedContacts;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final int getCount() {
		return contacts.size();
	}

	@Override
	public final Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if(convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.seldenia_selected_contact_row, null);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.im_avatar);
			holder.overlayView = (ImageView) convertView.findViewById(R.id.im_overlay);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		final AzContact contact = contacts.get(position);

		// load avatar
		SeldeNiaUtils.loadContactAvatar(context, contact, holder.avatarView);

		// The listener is rebuilt on each bind so the captured contact and position match the
		// row's current item; the cast in onClick throws ClassCastException if the context does
		// not implement SelectListener.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View view) {
				((SelectListener)context).onItemSelected(contact.getState(), position);
			}
		});
		
		// The explicit else hides the overlay on a recycled row that was showing it for an earlier
		// position.
		if(selectedPosition == position)
			holder.overlayView.setVisibility(View.VISIBLE);
		else
			holder.overlayView.setVisibility(View.GONE);

		return convertView;
	}

	private final class ViewHolder {
		ImageView avatarView, overlayView;
	}

	public interface SelectListener{
		void onItemSelected(int tokenIndex, int pos);
	}
}
