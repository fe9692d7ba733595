/*
 * Polls for an ad while the loading dialog is up. Each run looks up a random ad off the UI thread.
 * Then, on the UI thread, it either dismisses dialog 7 and shows the ad layout, or adds its delay
 * to the owner's elapsed time and schedules the next check.
 */
package com.elmelia.client.android;

import java.util.TimerTask;

final class AdCheckTask extends TimerTask {

	private final long delayMs;
	final VideoAd owner;
	
	AdCheckTask(VideoAd videoAd, long delay) {
		owner = videoAd;
		delayMs = delay;
	}

	@Override
	public final void run() {
		owner.adInfo = PlistParser.findRandomAd(owner.activity
				.getApplicationContext(), owner.adType, false);
		if (owner.adInfo != null) {
			try {
				owner.activity.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						// dismiss dialog and show ad
						owner.activity.dismissDialog(7);
						owner.showLayout();
					}
				});
			} catch (Exception e) {
				Logger.info(this, "caught expception:" + e.toString());
				owner.activity.finish();
			}

		} else {
			try {
				owner.activity.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						// With a 300 ms delay, the elapsed time goes 300, 600, … 2100; the seventh
						// miss passes 2000 and ends the activity, while the first six reschedule.
						owner.elapsedMs += delayMs;
						if (owner.elapsedMs > 2000) {
							owner.activity.dismissDialog(7);
							owner.activity.finish();
						} else {
							owner.scheduleAdCheck(delayMs);
						}
					}
				});
			}
			catch (Exception e) {
				Logger.info(this, "caught expception:" + e.toString());
				owner.activity.finish();
			}

		}
	}

}
