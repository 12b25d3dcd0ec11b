package com.brarivo.blackbird.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows the view's height from 0 to height when show is set, otherwise shrinks it to 0.
 */
public class DropDownAnimation extends Animation {
	private final View view;
	private final boolean show;
	private final int height;

	public DropDownAnimation(View view, boolean show, int height) {
		this.view = view;
		this.show = show;
		this.height = height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float part = show ? interpolatedTime : 1 - interpolatedTime;
		view.getLayoutParams().height = (int) (height * part);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
