/*
 * Pauses the ad's video only when a view exists and is playing; any exception is logged.
 */
package com.elmelia.client.android;

final class PauseRunnable implements Runnable {

	private VideoAd owner ;
	
	PauseRunnable(VideoAd videoAd)
	{
		owner = videoAd ;
	}
	
	@Override
	public final void run() {
		try {
			if ((owner.videoView != null) && (owner.videoView.isPlaying())) {
				owner.videoView.pause();
			}
		} catch (Exception e) {
			Logger.info(this, "Caught exception trying to resume video - " + e);
		}
	}

}
