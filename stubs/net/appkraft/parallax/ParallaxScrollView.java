// Stand-in for AKParallax's ParallaxScrollView (net.appkraft.parallax), which is not served: a
// ScrollView that, when pulled down past its top, stretches the image view set with
// setImageViewToParallax (up to 1.4 times its height) and lets it spring back on release.
package net.appkraft.parallax;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

public class ParallaxScrollView extends ScrollView {
	private static final float ZOOM_RATIO = 1.4f;

	private ImageView imageView;
	private int imageHeight = -1;
	private int layoutHeight;

	public ParallaxScrollView(Context context) {
		super(context);
	}

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageViewToParallax(ImageView imageView) {
		this.imageView = imageView;
		this.imageHeight = -1;
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (imageView != null && isTouchEvent && deltaY < 0 && scrollY <= 0) {
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			if (imageHeight < 0 && params != null) {
				imageHeight = imageView.getHeight();
				layoutHeight = params.height;
			}
			if (params != null && imageHeight > 0) {
				int current = params.height > 0 && params.height != layoutHeight ? params.height : imageHeight;
				params.height = Math.min((int) (imageHeight * ZOOM_RATIO), current - deltaY / 2);
				imageView.setLayoutParams(params);
			}
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && imageView != null
				&& imageHeight > 0) {
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			if (params != null && params.height != layoutHeight) {
				// The stub sets the height back at once. The library animates the image back to
				// its old height.
				params.height = layoutHeight;
				imageView.setLayoutParams(params);
			}
		}
		return super.onTouchEvent(event);
	}
}
