/*
 * Loads one animation resource once and lets callers chain setInterpolator and setFillAfter on
 * that instance before starting it on a view.
 */
package com.zalrevio.ydgcxt.picture;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * 动画工具: loads an animation resource and starts it on a view, with chained settings.
 */
public class AnimationUtil {

	private final Animation animation;

	public AnimationUtil(Context context, int animRes) {
		// loadAnimation throws Resources.NotFoundException when the id cannot be loaded.
		animation = AnimationUtils.loadAnimation(context, animRes);
	}

	public AnimationUtil setInterpolator(Interpolator interpolator) {
		animation.setInterpolator(interpolator);
		return this;
	}

	public AnimationUtil setFillAfter(boolean fillAfter) {
		animation.setFillAfter(fillAfter);
		return this;
	}

	public void startAnimation(View view) {
		// Each start reuses the same Animation object, so its settings apply on every view it is
		// started on.
		view.startAnimation(animation);
	}
}
