/*
 * Keeps the VideoPlayer's stored video size, and its surface holder's fixed size, in step with
 * size changes reported by the MediaPlayer.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;

final class VideoSizeListener implements
                             MediaPlayer.OnVideoSizeChangedListener {

    private VideoPlayer videoView;

    VideoSizeListener(VideoPlayer videoPlayer) {
        videoView = videoPlayer;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int width,
                                         int height) {

        videoView.videoWidth = mp.getVideoWidth();
        videoView.videoHeight = mp.getVideoHeight();
        // A zero width or height means the size is not yet known, so the surface is left
        // unchanged.
        if (videoView.videoWidth != 0 && videoView.videoHeight != 0) {
            videoView.getHolder().setFixedSize(videoView.videoWidth,
                                               videoView.videoHeight);
        }
    }
}
