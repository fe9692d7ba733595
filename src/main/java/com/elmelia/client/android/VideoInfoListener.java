/*
 * Logs each MediaPlayer info event for the VideoPlayer at error level and takes no other action.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;
import android.util.Log;

final class VideoInfoListener implements
                              MediaPlayer.OnInfoListener {

    private VideoPlayer videoView;

    VideoInfoListener(VideoPlayer videoPlayer) {
        videoView = videoPlayer;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.e(videoView.TAG, "MP Info: " + what + "," + extra);
        // Returning false reports the info as not handled.
        return false;
    }
}
