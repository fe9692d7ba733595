/*
 * Records the player's latest buffering percentage on the owning VideoPlayer and logs it at
 * verbose level.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;
import android.util.Log;

final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {

	private VideoPlayer owner;

	BufferingListener(VideoPlayer videoPlayer) {
		owner = videoPlayer;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		this.owner.bufferPercent = percent;
		Log.v(this.owner.TAG, "MP Buffer:" + percent);

	}
}
