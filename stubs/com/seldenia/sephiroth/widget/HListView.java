// Stand-in for HListView (horizontal ListView by sephiroth, repackaged here as
// com.seldenia.sephiroth.widget), which is not served: a horizontal list built on a
// HorizontalScrollView holding a row (LinearLayout) of the adapter's views, rebuilt whenever the
// adapter's data changes.
package com.seldenia.sephiroth.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends HorizontalScrollView {
	private final LinearLayout row;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};
	private ListAdapter adapter;

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		populate();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Scrolls at once so that the item at position is at the left edge. */
	public void setSelection(int position) {
		View child = childAt(position);
		if (child != null) {
			scrollTo(child.getLeft(), 0);
		}
	}

	/** Scrolls smoothly until the item at position is fully in view. */
	public void smoothScrollToPosition(int position) {
		View child = childAt(position);
		if (child == null) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int x = getScrollX();
		if (child.getLeft() < x) {
			x = child.getLeft();
		} else if (child.getRight() > x + width) {
			x = child.getRight() - width;
		}
		smoothScrollTo(x, 0);
	}

	private View childAt(int position) {
		if (row.getChildCount() == 0) {
			return null;
		}
		return row.getChildAt(Math.max(0, Math.min(position, row.getChildCount() - 1)));
	}

	private void populate() {
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < row.getChildCount(); i++) {
			old.add(row.getChildAt(i));
		}
		row.removeAllViews();
		if (adapter == null) {
			return;
		}
		// The stub builds a view for every item and keeps them all, handing back the old view at
		// the same index as convertView whatever its type. The library creates only the visible
		// views and recycles them by view type.
		for (int i = 0; i < adapter.getCount(); i++) {
			View convert = i < old.size() ? old.get(i) : null;
			View view = adapter.getView(i, convert, row);
			row.addView(view);
		}
	}
}
