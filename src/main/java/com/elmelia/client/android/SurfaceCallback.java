/*
 * Links the video surface lifecycle to the player: creation stores the holder and opens the video,
 * while destruction clears the holder and releases the player.
 */
package com.elmelia.client.android;

import android.view.SurfaceHolder;

final class SurfaceCallback implements SurfaceHolder.Callback {

	private VideoPlayer owner;

	SurfaceCallback(VideoPlayer videoPlayer) {
		owner = videoPlayer;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int w,
			int h) {
		owner.surfaceWidth = w;
		owner.surfaceHeight = h;
		boolean isValidState = (owner.currentState == 3);
		// Playback starts here only when a player exists, currentState is 3 and the surface
		// matches the video size; a pending seek is applied before start.
		boolean hasValidSize = (owner.videoWidth == w && owner.videoHeight == h);
		if (owner.mediaPlayer != null && isValidState && hasValidSize) {
			if (owner.seekPosition != 0) {
				owner.seekTo(owner.seekPosition);
			}
			owner.start();

		}
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		owner.surfaceHolder = holder;
		owner.openVideo();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		owner.surfaceHolder = null;
		owner.release(true);
	}
};
