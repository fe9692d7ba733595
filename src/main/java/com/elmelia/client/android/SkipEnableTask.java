/*
 * Fires on the skip timer's thread and only forwards the work to the UI thread, where the button
 * and video view are changed.
 */
package com.elmelia.client.android;

import android.view.View;

import java.util.TimerTask;

final class SkipEnableTask extends TimerTask {

	private final View.OnTouchListener touchListener;
	final VideoAd owner ;
	SkipEnableTask(VideoAd videoAd,View.OnTouchListener onTouchListener) {
		owner = videoAd;
		touchListener = onTouchListener;
	}

	@Override
	public final void run() {
		try {
			owner.activity.runOnUiThread(new SkipEnableRunnable(this,touchListener));
		} catch (Exception e) {
			Logger.info(this, "caught expception:" + e.toString());
		}

	}
}
