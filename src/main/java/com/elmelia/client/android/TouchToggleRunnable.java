/*
 * Flips the ad's video between playing and paused on each touch; exceptions are only logged.
 */
package com.elmelia.client.android;

final class TouchToggleRunnable implements Runnable {


	private VideoAd owner ;
	
	TouchToggleRunnable(VideoAd videoAd)
	{
		owner =  videoAd ;
	}
	
	@Override
	public final void run() {
		try {
			if (owner.videoView.isPlaying()) {
				owner.videoView.pause();
			} else {
				owner.videoView.start();
			}
		} catch (Exception e) {
			Logger.verbose(this, "Caught exception trying to respond to touch - " + e);
		}
		
	}

}
