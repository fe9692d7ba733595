package com.mividor.mobile.adkit.ui;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Builds the banner and listing animations. Each call returns a new Animation; callers set
 * durations and offsets.
 */
public class AnimationFactory
{
	/** Card flip, first half: the old view collapses in height about its middle. */
	public static Animation verticalFlipOut()
	{
		return verticalFlipOut(0.5f, 0.5f);
	}

	/** Card flip, second half: the new view grows back to full height about its middle. */
	public static Animation verticalFlipIn()
	{
		return verticalFlipIn(0.5f, 0.5f);
	}

	/** Collapses the view in height; the pivot is given as fractions of the view's size. */
	public static Animation verticalFlipOut(float pivotX, float pivotY)
	{
		return new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
	}

	/** Grows the view from no height to full height; the pivot is given as fractions of the view's size. */
	public static Animation verticalFlipIn(float pivotX, float pivotY)
	{
		return new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
	}

	/** The new row slides up from below into place. */
	public static Animation pushUpIn()
	{
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
	}

	/** The old row slides up and out. */
	public static Animation pushUpOut()
	{
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
	}
}
