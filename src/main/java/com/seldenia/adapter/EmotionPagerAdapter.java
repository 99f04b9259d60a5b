/*
 * Pages a map of sticker lists into a ViewPager, one page per map entry. Each page is a grid
 * backed by its own StickerAdapter, which passes clicks to the shared listener. appendGroups
 * replaces the whole map and asks the pager to redraw.
 */
package com.seldenia.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.seldenia.R;
import com.seldenia.database.model.SortKeyItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EmotionPagerAdapter extends PagerAdapter {
	private StickerAdapter.StickerClickListener listener; 
	/**
	 * Keyed by page position: instantiateItem looks up pages.get(position), so the keys are
	 * expected to run from 0 to size minus 1.
	 */
	private Map<Integer, List<SortKeyItem>> pages = new HashMap<Integer, List<SortKeyItem>>(); 
	
	private Context mContext;
	public EmotionPagerAdapter(Context context, Map<Integer, List<SortKeyItem>> list, StickerAdapter.StickerClickListener listener) {
		mContext = context;
		this.listener = listener;
		this.pages = list;
	}
	
	/**
	 * Takes the sticker pages again after a pack was added or removed.
	 */
	public void appendGroups(Map<Integer, List<SortKeyItem>> list) {
		this.pages = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(View collection, final int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.seldenia_emotions_grid, null);
		GridView mGridView = (GridView) view.findViewById(R.id.emotions_grid);
		StickerAdapter emoAdapter = new StickerAdapter(mContext, pages.get(position), listener);
		mGridView.setAdapter(emoAdapter);
		((ViewPager) collection).addView(view);
		return view;
	}

	/**
	 * Removes the page view that instantiateItem returned as its key.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
