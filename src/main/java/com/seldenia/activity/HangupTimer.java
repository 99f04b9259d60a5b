/*
 * Hides the video call's top and bottom control bars with slide-out animations four seconds after
 * start, then flags them hidden on the activity so a tap on the remote view can bring them back.
 */
package com.seldenia.activity;

import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.seldenia.R;

class HangupTimer extends CountDownTimer {

	final CallFromActivity activity;

	HangupTimer(CallFromActivity callFromActivity) {
		// Runs for 4000 ms with 1000 ms ticks; the ticks do nothing, and only onFinish acts.
		super(4000, 1000);
		this.activity=callFromActivity;
	}

	@Override
	public void onTick(long millisUntilFinished) {

	}

	@Override
	public void onFinish() {
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.seldenia_slide_close_from_top);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The top animation's end listener hides both bars, so the bottom bar stays until
				// the top slide ends.
				activity.topView.setVisibility(View.GONE);
				activity.bottomView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		activity.topView.startAnimation(anim);
		anim = AnimationUtils.loadAnimation(activity, R.anim.seldenia_slide_close_from_bottom);
		activity.bottomView.startAnimation(anim);
		// Set at once, before the animations finish, so a tap during the slide already counts as
		// reopening.
		activity.controlsHidden = true;
	}
}
