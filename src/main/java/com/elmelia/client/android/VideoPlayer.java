/*
 * Wraps a MediaPlayer drawn on this SurfaceView. setDataSource and setVideoUri store one source,
 * clear the other and any pending seek, then call openVideo, which builds a fresh player and
 * starts preparing it only once surfaceHolder is also set. currentState follows the player itself,
 * while targetState records what start or pause last asked for, so a request made before
 * preparation is kept and not lost; seekTo likewise parks its position in seekPosition. Playback
 * calls touch the player only in states 2 through 5.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;

/**
 * Plays a video file or URL on its surface. The player opens once both the source and the surface
 * exist. States: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed.
 */
final class VideoPlayer extends SurfaceView {

	final String TAG = "VideoPlayer";

	MediaPlayer mediaPlayer;
	SurfaceHolder surfaceHolder;
	MediaPlayer.OnPreparedListener onPreparedListener;
	MediaPlayer.OnCompletionListener onCompletionListener;
	MediaPlayer.OnErrorListener onErrorListener;
	int currentState = 0;
	int targetState = 0;
	int videoWidth;
	int videoHeight;
	int surfaceWidth;
	int surfaceHeight;
	int bufferPercent;
	/** A seek asked for before the player was prepared; 0 for none. */
	int seekPosition;
	private FileDescriptor fileDescriptor;
	private Uri uri;

	VideoPlayer(Context context) {
		super(context);
		getHolder().addCallback(new SurfaceCallback(this));
		// Focusable in touch mode as well, so a tap can give the view focus and not only key
		// navigation.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		onErrorListener = listener;
	}

	void setDataSource(FileDescriptor fd) {
		fileDescriptor = fd;
		uri = null;
		seekPosition = 0;
		openVideo();
	}

	void setVideoUri(Uri videoUri) {
		uri = videoUri;
		fileDescriptor = null;
		seekPosition = 0;
		openVideo();
	}

	void openVideo() {
		// With no source or no surface nothing happens, and a later call has to find both before a
		// player is built.
		if ((fileDescriptor == null && uri == null) || surfaceHolder == null) {
			return;
		}
		// Any previous player is freed first, but targetState is kept, so a start asked for
		// earlier still holds for the new source.
		release(false);
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));
			mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));
			mediaPlayer.setOnCompletionListener(new VideoCompletionListener(this));
			mediaPlayer.setOnErrorListener(new VideoErrorListener(this));
			mediaPlayer.setOnBufferingUpdateListener(new BufferingListener(this));
			mediaPlayer.setOnInfoListener(new VideoInfoListener(this));
			// The buffer percentage belongs to the old source, so it restarts at 0.
			bufferPercent = 0;
			if (fileDescriptor != null) {
				mediaPlayer.setDataSource(fileDescriptor);
			} else {
				mediaPlayer.setDataSource(getContext(), uri);
			}
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();
			// prepareAsync returns at once; until the player reports itself prepared the state
			// stays 1, so start, pause and seekTo only record intent.
			currentState = 1;
		} catch (Exception e) {
			Logger.warn(this, "Unable to open video - " + e);
			// A failure in any step goes through the same error listener the player would call,
			// with MEDIA_ERROR_UNKNOWN; mediaPlayer is null here if the constructor itself threw.
			new VideoErrorListener(this).onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/** Frees the player; with clearTarget the wish to play is dropped too. */
	void release(boolean clearTarget) {
		if (mediaPlayer != null) {
			// reset returns the player to idle before release frees it, and the field is nulled so
			// isInPlaybackState reads false afterwards.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = 0;
			// Without clearTarget a start or pause asked for earlier survives, as openVideo needs
			// when it swaps players.
			if (clearTarget) {
				targetState = 0;
			}
		}
	}

	/** There is no controller bar: the ad's own buttons and taps drive playback, so only input is enabled. */
	void setMediaController(boolean enabled) {
		setEnabled(enabled);
	}

	/** The duration in ms of the prepared video, or -1. */
	int getMetadata(boolean prepared) {
		// getDuration gives ms, e.g. 15000 for a 15 s ad; before preparation, or when prepared is
		// false, the answer is -1.
		return prepared && isInPlaybackState() ? mediaPlayer.getDuration() : -1;
	}

	private boolean isInPlaybackState() {
		// True only for states 2, 3, 4 and 5 with a live player.
		return mediaPlayer != null && currentState != -1 && currentState != 0 && currentState != 1;
	}

	void start() {
		if (isInPlaybackState()) {
			mediaPlayer.start();
			currentState = 3;
		}
		// targetState is set even when the player can't start yet, e.g. while preparing in state
		// 1.
		targetState = 3;
	}

	void pause() {
		// Pausing a player that isn't playing leaves currentState alone but still records the wish
		// to pause.
		if (isInPlaybackState() && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			currentState = 4;
		}
		targetState = 4;
	}

	void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		// release(true) also drops targetState, so a start asked for before the stop won't resume
		// playback.
		release(true);
	}

	boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	int getCurrentPosition() {
		// 0 before preparation or after release, never an error.
		return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
	}

	void seekTo(int msec) {
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
			// A seek done on a prepared player clears any stored one so it won't be applied a
			// second time.
			seekPosition = 0;
		} else {
			seekPosition = msec;
		}
	}
}
