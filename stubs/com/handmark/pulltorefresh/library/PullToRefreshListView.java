// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library.PullToRefreshListView),
// which is not served as a jar or AAR: a ListView with pull to refresh. As in the library, the
// list's first row is the refresh header (so item positions count it), which reads "Pull to
// refresh" or "Refreshing…".
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private TextView header;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.setId(android.R.id.list);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("Pull to refresh");
		header.setVisibility(View.GONE);
		listView.addHeaderView(header, null, false);
		return listView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		if (list.getCount() == 0 || list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected void onRefreshingChanged(boolean refreshing) {
		header.setText(refreshing ? "Refreshing\u2026" : "Pull to refresh");
		// The header row stays GONE except while refreshing, so it takes no room. In the library
		// the header comes into view as the list is pulled.
		header.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}
}
