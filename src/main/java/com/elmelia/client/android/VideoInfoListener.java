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
    public final boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
        Log.e(videoView.TAG, "MP Info: " + arg1 + "," + arg2);
        // Only logs; returning false tells MediaPlayer the info event was not handled.
        return false;
    }
}
