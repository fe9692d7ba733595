/*
 * Handles a tap on the enabled skip button: fires the tsk trackers at the current position, then
 * finishes the activity, reaching the ad through the runnable's task owner.
 */
package com.elmelia.client.android;

import android.view.View;

import com.elmelia.client.android.AdUtil.TrackEvent;

final class SkipClickListener implements View.OnClickListener {

	private SkipEnableRunnable runnable;

	SkipClickListener(SkipEnableRunnable skipEnableRunnable) {
		runnable = skipEnableRunnable;
	}

	@Override
	public final void onClick(View v) {
		VideoAd.trackEvents(runnable.task.owner.adInfo,
				runnable.task.owner.videoView, TrackEvent.tsk);
		runnable.task.owner.activity.finish();
	}
}
