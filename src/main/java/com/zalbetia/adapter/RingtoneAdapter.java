/*
 * Shows each ringtone as a row with its name and a check box that mirrors the ringtone's checked
 * flag. Every getView call inflates a new row, so the check box always reflects the model at bind
 * time and never a reused view. Nothing here writes a changed check state back to the model.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalbetia.database.model.Ringtone;
import com.imchat.R;

import java.util.List;

public class RingtoneAdapter extends BaseAdapter {

	private List<Ringtone> ringtones;
	private LayoutInflater inflater;

	public RingtoneAdapter(Context context, List<Ringtone> ringtones) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.ringtones = ringtones;
	}

	private class RingtoneViewHolder {
		CheckBox checkBox;
		TextView titleView;
	}

	@Override
	public int getCount() {
		return ringtones.size();
	}

	@Override
	public Object getItem(int position) {
		return ringtones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on each call. The holder is tagged but never read back within
		// this adapter.
		convertView = inflater.inflate(R.layout.ringtone_row, null);
		final RingtoneViewHolder holder = new RingtoneViewHolder();
		holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_ringtone);
		holder.titleView = (TextView) convertView.findViewById(R.id.tv_ringtone);
		holder.titleView.setText(ringtones.get(position).getName());
		// The checked state is read from the model on each bind.
		holder.checkBox.setChecked(ringtones.get(position).isChecked());
		convertView.setTag(holder);
		return convertView;
	}
	
}
