/*
 * Starts the ad's video unless it is missing, already playing or still being prepared; the
 * preparing check keeps start from running before onPrepared.
 */
package com.elmelia.client.android;

final class ResumeRunnable implements Runnable {

	private VideoAd owner;

	ResumeRunnable (VideoAd videoAd)
	{
		owner = videoAd;

	}

	@Override
	public final void run() {

		try { 
			// catch errors as video has been played already.
			if (owner.videoView != null && !owner.videoView.isPlaying()&& !owner.preparing.get() ) {
				owner.videoView.start();
			}

		} catch (Exception e) {
			Logger.verbose(this, "Caught exception trying to resume video - " + e);
		}

	}
}
