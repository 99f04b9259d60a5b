/*
 * Feeds a grid of color swatches taken from ColorPalette.colors, one cell per color, each one
 * ninth of the screen width square. getView builds every cell and highlights the one whose color
 * equals selectedColor. A tap stores the new selection, reports it through the listener, then
 * calls notifyDataSetChanged so every cell is rebuilt and the highlight moves.
 */
package com.seldenia.extralibs.draw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.seldenia.R;
import com.seldenia.util.AppState;

import java.util.List;

@SuppressLint("ViewHolder")
public final class ColorAdapter extends BaseAdapter {

	/**
	 * The same list object as ColorPalette.colors, so changes to the palette list show up here.
	 */
	private List<Integer> colors;
	private Context context;
	private OnColorChangedListener listener;
	private int selectedColor;

	private int cellSize = 0;
	private RelativeLayout.LayoutParams cellLayoutParams;

	public ColorAdapter(Context context, OnColorChangedListener listener,
			int selectedColor) {
		super();

		colors = ColorPalette.colors;

		this.context = context;
		this.listener = listener;
		this.selectedColor = selectedColor;

		// Integer division, e.g. a 1080 px wide screen gives 120 px cells, matching the grid's
		// column width.
		cellSize = ((AppState.screenSize.x) / 9);
		this.cellLayoutParams = new RelativeLayout.LayoutParams(cellSize,
				cellSize);
	}

	@Override
	public int getCount() {
		return colors.size();
	}

	@Override
	public Object getItem(int position) {
		return colors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is never reused, which is why the
		// ViewHolder lint warning is suppressed.
		convertView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.seldenia_gun_draw_color_item, null);
		
		ImageView image = (ImageView) convertView
				.findViewById(R.id.im_color);
		
		image.setBackgroundColor(colors.get(position));

		RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) image
				.getLayoutParams();

		// swatch fills 90% of its cell
		imgParams.width = (cellLayoutParams.width * 9) / 10;
		imgParams.height = (cellLayoutParams.height * 9) / 10;

		image.setLayoutParams(imgParams);

		// selectedColor is an int, so the list's Integer is unboxed and compared by value, not by
		// identity.
		if (selectedColor == colors.get(position)) {

			convertView.setBackgroundResource(R.color.seldenia_app_color);
		} else {
			convertView.setBackgroundResource(R.color.seldenia_transparent);
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selection must change before notifyDataSetChanged, because the rebuilt cells
				// read it to choose their background.
				selectedColor = colors.get(position);
				listener.onColorChanged(colors.get(position));
				notifyDataSetChanged();
			}
		});

		return convertView;
	}
}
