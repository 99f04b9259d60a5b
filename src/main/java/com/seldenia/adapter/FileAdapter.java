/*
 * Lists SettingEntry records as file rows. The key field is the shown name, updatedAt is a size,
 * dirty is the checkbox state, version picks the file-type icon and value is a path used for
 * thumbnails. setFiles swaps the list and redraws. getView inflates a new row each time and fills
 * it from the entry at that position.
 */
package com.seldenia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldenia.R;
import com.seldenia.database.model.SettingEntry;
import com.seldenia.util.SeldeNiaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public final class FileAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<SettingEntry> files;
	
	private final class ViewHolder {
		TextView nameView;
		TextView sizeView;
		ImageView typeIcon;
		CheckBox selectBox;
		ImageView thumbView;
	}
	
	public FileAdapter(Context mContext, List<SettingEntry> files) {
		this.mContext = mContext;		
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		this.files = files;
	}
	
	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setFiles(List<SettingEntry> files) {
		this.files = files;
		notifyDataSetChanged();
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so no state from an
		// earlier row carries over, such as the type icon hidden by case 4.
		convertView = inflater.inflate(R.layout.seldenia_row_cusfile, null);
		
		final ViewHolder holder = new ViewHolder();
		
		 holder.nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
		 holder.sizeView = (TextView) convertView.findViewById(R.id.tv_file_sum);
		 holder.typeIcon = (ImageView) convertView.findViewById(R.id.im_type_file);
		 holder.selectBox = (CheckBox) convertView.findViewById(R.id.cb_select);
		 holder.thumbView = (ImageView) convertView.findViewById(R.id.im_file);
		
		SettingEntry entry = files.get(position);
		holder.nameView.setText(entry.key);
		// Below 1024 the raw updatedAt value is printed with KB; otherwise it is divided by 1024
		// and printed with MB. For example, 512 gives 512.00KB and 2048 gives 2.00MB. Zero or a
		// negative value hides the size view.
		if (entry.updatedAt > 0) {
			String size = (entry.updatedAt / 1024 < 1) ? String.format("%.2f", (float)entry.updatedAt) + "KB" : String.format("%.2f", (float)(entry.updatedAt / 1024F)) + "MB";
			holder.sizeView.setText(size);
			holder.sizeView.setVisibility(View.VISIBLE);
		} else {
			holder.sizeView.setVisibility(View.GONE);
		}
		// The checkbox only mirrors dirty; no listener is set here, so toggling it does not change
		// the entry.
		holder.selectBox.setChecked(entry.dirty);
		// The version field picks the icon: -1 back, 1 folder, 2 document, 3 audio, 5 image, 6 zip
		// and anything else a generic icon. Version 4 hides the icon and shows a thumbnail
		// instead.
		switch(entry.version) {			
			case -1:
				holder.typeIcon.setImageResource(R.drawable.seldenia_type_back);
				break;
			case 1:
				holder.typeIcon.setImageResource(R.drawable.seldenia_type_folder);
				break;
			case 2:
				holder.typeIcon.setImageResource(R.drawable.seldenia_type_document);
				break;
			case 3:
				holder.typeIcon.setImageResource(R.drawable.seldenia_type_audio);
				break;
			case 4:
				// show a thumbnail of the file itself instead of a type icon
				holder.typeIcon.setVisibility(View.GONE);
				holder.thumbView.setVisibility(View.VISIBLE);
				// Loads the thumbnail through the shared ImageLoader singleton, using a file URI
				// built by prefixing entry.value.
				ImageLoader.getInstance().displayImage("file:///" + entry.value, holder.thumbView);
				break;
			case 5:
				holder.typeIcon.setImageResource(R.drawable.seldenia_type_image);
				break;
			case 6:
				holder.typeIcon.setImageResource(R.drawable.seldenia_type_zip);
				break;
			default:
				holder.typeIcon.setImageResource(R.drawable.seldenia_type_other);
				break;
		}
		
		return convertView;
	}

}
