/*
 * Error callback for the VideoPlayer's MediaPlayer: it logs both error codes, sets the player's
 * current and target state to -1, and passes the error to the player's own error listener if one
 * is set.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Error listener
 *
 */
final class VideoErrorListener implements
                               MediaPlayer.OnErrorListener {

    private VideoPlayer videoView;

    VideoErrorListener(VideoPlayer videoPlayer) {
        videoView = videoPlayer;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int framework_err,
                                 int impl_err) {
        Log.e(videoView.TAG, "Error: " + framework_err + "," + impl_err);
        videoView.currentState = -1;
        videoView.targetState = -1;

        if (videoView.onErrorListener != null) {
            if (videoView.onErrorListener.onError(videoView.mediaPlayer, framework_err,
                                                  impl_err)) {
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
