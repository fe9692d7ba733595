/*
 * Timer task that ends the ad: it hops to the UI thread, fires the tae trackers at the current
 * playback position, then finishes the activity.
 */
package com.elmelia.client.android;

import com.elmelia.client.android.AdUtil.TrackEvent;

import java.util.TimerTask;

final class CompletionTask extends TimerTask {

	private final VideoAd owner;

	CompletionTask(VideoAd videoAd) {
		owner = videoAd;
	}

	@Override
	public final void run() {
		try {
			owner.activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					VideoAd.trackEvents(owner.adInfo, owner.videoView,
							TrackEvent.tae);

					owner.activity.finish();
				}
			});
		} catch (Exception e) {
			Logger.info(this, "caught expception:" + e.toString());
		}

	}
}
