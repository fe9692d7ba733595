package com.elmelia.client.android;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends trackers in the background: a GET of each URL, whose reply is only logged.
 */
final class TrackerClient extends BackgroundTask<String, Void, Void> {

	@Override
	public Void runInBackground(String... urls) {
		for (String url : urls) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				Logger.verbose(this, url + " - " + connection.getResponseCode());
				connection.disconnect();
			} catch (Exception e) {
				Logger.info(this, "Tracker not sent - " + url + " - " + e);
			}
		}
		return null;
	}
}
