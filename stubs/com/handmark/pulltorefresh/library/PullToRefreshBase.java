// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library.PullToRefreshBase), which
// is not served as a jar or AAR: a vertical layout around a refreshable view. Pulling down past a
// threshold while the view is at its top and letting go (or setRefreshing) calls the refresh
// listener once; onRefreshComplete ends the refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float PULL_THRESHOLD_DP = 64f;

	private final T refreshableView;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its very top, so a pull down means refresh. */
	protected abstract boolean isReadyForPullStart();

	/** Called when a refresh starts or ends, to show or hide the refreshing state. */
	protected abstract void onRefreshingChanged(boolean refreshing);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void setRefreshing() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		onRefreshingChanged(true);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
	}

	public final void onRefreshComplete() {
		if (refreshing) {
			refreshing = false;
			onRefreshingChanged(false);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = isReadyForPullStart() ? event.getY() : -1;
			return false;
		case MotionEvent.ACTION_MOVE:
			return downY >= 0 && event.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop();
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = isReadyForPullStart() ? event.getY() : -1;
			return downY >= 0;
		case MotionEvent.ACTION_MOVE:
			// During a drag this stub moves nothing and shows no header; it only claims the
			// gesture. The library scrolls its loading header down with the finger as the list is
			// pulled.
			return downY >= 0;
		case MotionEvent.ACTION_UP:
			boolean pulled = downY >= 0
					&& event.getY() - downY > PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
			downY = -1;
			if (pulled) {
				setRefreshing();
			}
			return pulled;
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			return false;
		default:
			return false;
		}
	}
}
