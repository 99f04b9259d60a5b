/*
 * Shows chat background themes as thumbnail rows and reports the tapped theme. Position 0 always
 * uses a bundled drawable, while other positions load their theme string through AppController
 * with memory and disk caching. Tapping a row passes that theme string to the listener, then
 * stores the position as selected and redraws, so the chosen row gets the highlighted background.
 */
package com.seldenia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.seldenia.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.seldenia.util.AppController;

import java.util.ArrayList;
import java.util.List;

public final class ThemeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<String> themes;
	private ThemeSelectListener listener;
	/**
	 * Starts at 0, so the first theme is highlighted until another one is picked.
	 */
	private int selectedPosition;
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.cacheOnDisk(true).build();
	
	public interface ThemeSelectListener {
		void onThemeSelected(String theme);
	}
	
	public ThemeAdapter(Context context, List<String> themes, ThemeSelectListener listener) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast requires an ArrayList; any other List type throws ClassCastException here.
		this.themes = (ArrayList<String>) themes;
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return themes.size();
	}

	@Override
	public Object getItem(int position) {
		return themes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}
	
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}
	
	private static final class ViewHolder {
		ImageView imageView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = (View) inflater.inflate(R.layout.seldenia_theme_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.imageView = (ImageView) convertView.findViewById(R.id.imv_theme);
		final String theme = themes.get(position);
		// Position 0 ignores its string and shows the bundled small background.
		if (position == 0)
			holder.imageView.setImageResource(R.drawable.seldenia_bg_chat_0_small);
		else {
			AppController.getInstance().displayImage(theme, holder.imageView, imageOptions);
		}
		if (selectedPosition == position)
			convertView.findViewById(R.id.v_theme_item).setBackgroundResource(R.drawable.seldenia_shape_background_items_threadlist);
		else 
			convertView.findViewById(R.id.v_theme_item).setBackgroundResource(R.drawable.seldenia_shape_background);
		// A new listener is attached on each getView call, capturing this row's theme and
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The listener runs before the selection changes; setSelectedPosition then calls
				// notifyDataSetChanged, which rebinds every row so the highlight moves.
				listener.onThemeSelected(theme);
				setSelectedPosition(position);
			}
		});
		return convertView;
	}

}
