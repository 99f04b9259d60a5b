package com.zalbetia.util;

import android.os.Handler;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

	boolean ready = true;
	private final int delayMs = 500;
	/**
	 * Handler() binds to the looper of the creating thread, so construct this listener on the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Implement this in your subclass instead of onClick
	 * 
	 * @param v
	 *            The view that was clicked
	 */
	public abstract void onDebouncedClick(View v);

	@Override
	public void onClick(final View v) {
		// Clicks within 500 ms of an accepted click are ignored. The delayed post reopens the
		// gate.
		if (ready) {
			ready = false;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ready = true;
				}
			}, delayMs);
			onDebouncedClick(v);
		}
	}
}
