/*
 * Hands the opened stream to the video view on the UI thread, using the file descriptor when a
 * stream is given and the low-quality URL otherwise, then fires the tvi trackers. Errors are
 * logged and not rethrown.
 */
package com.elmelia.client.android;

import android.net.Uri;

import com.elmelia.client.android.AdUtil.TrackEvent;

import java.io.FileInputStream;

final class VideoStartRunnable implements Runnable {

	final private FileInputStream stream;
	private VideoAd owner;
	private final String url;
	VideoStartRunnable(VideoAd videoAd,FileInputStream fileStream, String lowQualityUrl) {

		owner = videoAd;
		stream = fileStream;
		url = lowQualityUrl;

	}

	@Override
	public final void run() {
		// Setup the server and kick off playback
		try {
			if(stream != null)
			{
				Logger.info(this, "requested file=" + owner.activity.getFilesDir()
				.getAbsolutePath() + "/" + owner.adInfo.fileName);
				// The descriptor stays valid only while the stream is open; VideoAd.destroy closes
				// it.
				owner.videoView.setDataSource(stream.getFD());
			}
			else
			{
				Logger.info(this, "requested url=" + url);
				owner.videoView.setVideoUri(Uri.parse(url));
			}	

			VideoAd.trackEvents(owner.adInfo, owner.videoView,
					TrackEvent.tvi);
		} catch (Exception e) {
			Logger.info(this, e.toString());
		}

	}

}
