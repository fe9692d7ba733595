package com.elmelia.client.android;

import android.media.MediaPlayer;

/**
 * Called when the end of a media source has been reached during playback.
 * 
 */
final class VideoCompletionListener implements
                                   MediaPlayer.OnCompletionListener {

    private VideoPlayer videoView;

    VideoCompletionListener(VideoPlayer videoPlayer) {
        videoView = videoPlayer;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Target state is reset too, so the targetState == 3 check in VideoPreparedListener does
        // not start playback again.
        videoView.currentState = 5;
        videoView.targetState = 5;
        if (videoView.onCompletionListener != null) {
            videoView.onCompletionListener.onCompletion(videoView.mediaPlayer);
        }
    }
}
