/*
 * Shows and hides a view with the slide animations from R.anim, pairing each animation with the
 * visibility change it needs.
 */
package com.seldenia.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.seldenia.R;

public final class AnimationHelper {

    public static void showSlideFromTop(View view, Context context){
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.seldenia_slide_from_top));
	}

    public static void hideSlideToBottom(final View view, Context context){
		Animation hideAnimation = AnimationUtils.loadAnimation(context, R.anim.seldenia_slide_from_bottom);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is set only when the animation ends, so the view stays visible while it
				// slides out.
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(hideAnimation);
	}
	
}
