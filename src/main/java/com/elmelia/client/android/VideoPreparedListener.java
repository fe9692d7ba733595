package com.elmelia.client.android;

import android.media.MediaPlayer;

/**
 * Called when the media file is ready for playback.
 *
 */
final class VideoPreparedListener implements
                                 MediaPlayer.OnPreparedListener {

    private VideoPlayer videoView;

    VideoPreparedListener(VideoPlayer videoPlayer) {
        this.videoView = videoPlayer;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // State is updated before the user callback runs, so that listener already sees the new
        // value.
        videoView.currentState = 2;

        videoView.setMediaController(true);
        videoView.getMetadata(true);
        videoView.getMetadata(true);

        if (videoView.onPreparedListener != null) {
            videoView.onPreparedListener.onPrepared(videoView.mediaPlayer);
        }

        int seekToPosition;
        videoView.videoWidth = mp.getVideoWidth();
        videoView.videoHeight = mp.getVideoHeight();
        // A seekPosition of 0 means no pending seek; any seek is issued before playback can
        // start below.
        seekToPosition = videoView.seekPosition;

        if (seekToPosition != 0) {
            videoView.seekTo(seekToPosition);
        }
        if (videoView.videoWidth != 0 && videoView.videoHeight != 0) {
            videoView.getHolder().setFixedSize(videoView.videoWidth, videoView.videoHeight);
            // Playback starts here only when the surface already matches the video size; otherwise
            // this method does not start it.
            if (videoView.surfaceWidth == videoView.videoWidth
                            && videoView.surfaceHeight == videoView.videoHeight) {
                if (videoView.targetState == 3) {
                    videoView.start();
                } else if (!videoView.isPlaying() && (seekToPosition != 0
                                                      || videoView.getCurrentPosition() > 0)) {
                }
            }
        } else {
            // We don't know the video size yet, but should start anyway.
            // The video size might be reported to us later.
            if (videoView.targetState == 3) {
                videoView.start();
            }
        }
    }
}
