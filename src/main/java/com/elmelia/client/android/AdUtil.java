package com.elmelia.client.android;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared settings, tracker URL building and the files of the ad folder.
 */
final class AdUtil {

	/** The tracked events. The names are the plist keys and the values stored in the trs table. */
	enum TrackEvent {
		tvi, tcl, tae, tsk
	}

	/** Starts every local ad file name. */
	static final String FILE_PREFIX = "vdo_";

	/** Keys of the channel settings, in the plist's chsettings dict and in the ch table. */
	static final String SKIP_SECS_KEY = "skipsec";
	static final String CH_ID_KEY = "chid";
	static final String MAX_CACHED_KEY = "maxcached";

	/** The system property holding the playlist server's URL; the API key is added as a query. */
	static final String PLAYLIST_URL_PROPERTY = "elmelia.playlist.url";

	/** The macro in a tracker URL, and the query name, that carry the play position in seconds. */
	static final String POSITION = "pos";

	/** Seconds before a video ad can be skipped. */
	static final AtomicInteger skipDelaySeconds = new AtomicInteger(5);
	static final AtomicInteger chId = new AtomicInteger(0);
	/** Seconds each banner shows. */
	static final AtomicInteger bannerSec = new AtomicInteger(30);

	private AdUtil() {
	}

	/** Makes the ad folder and reads back the channel settings saved by an earlier playlist. */
	static void initialize(Context context) {
		getAdDirectory(context);
		AdDataStore dataStore = new AdDataStore(context).open();
		try {
			restore(dataStore, SKIP_SECS_KEY, skipDelaySeconds);
			restore(dataStore, CH_ID_KEY, chId);
			for (AdType adType : AdType.values()) {
				restore(dataStore, getMaxCachedKey(adType), adType.weight);
			}
		} finally {
			dataStore.close();
		}
	}

	private static void restore(AdDataStore dataStore, String key, AtomicInteger setting) {
		String value = dataStore.getChannelSetting(key);
		if (value != null) {
			setting.set((int) Long.parseLong(value));
		}
	}

	static String getMaxCachedKey(AdType adType) {
		return MAX_CACHED_KEY + "_" + adType;
	}

	/** Names an object in log lines: a String as it is, else its class without the package. */
	static String describe(Object object) {
		return object instanceof String ? (String) object
				: object.getClass().getName().replaceFirst("^.*\\.", "");
	}

	/** A banner's display time in ms; it is also the remaining time a new ad starts with. */
	static long getRefreshInterval() {
		return bannerSec.get() * 1000L;
	}

	/** A view is counted only for an ad with its whole display time left, i.e. shown the first time. */
	static long getMaxAge() {
		return getRefreshInterval();
	}

	static String buildPlaylistUrl(String apiKey) {
		return encodeUrl(appendQuery(System.getProperty(PLAYLIST_URL_PROPERTY), "apiKey=" + Uri.encode(apiKey)));
	}

	/** The tracker values of one ad, keyed by macro name; the publisher's API key goes under name. */
	static Map<String, String> buildParams(String apiKey, String zoneId, AdType adType, String name) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PlistParser.CI_KEY, apiKey);
		params.put(PlistParser.AI_KEY, zoneId);
		params.put(PlistParser.AT_KEY, adType.toString());
		params.put(name, VDO.apiKey);
		return params;
	}

	static void fillParams(Map<String, String> params, TrackEvent event) {
		params.put("ev", event.toString());
	}

	/** Replaces each {name} of the template by its encoded value; unknown macros stay. */
	static String expandMacros(String template, Map<String, String> params) {
		for (Map.Entry<String, String> param : params.entrySet()) {
			template = template.replace("{" + param.getKey() + "}", Uri.encode(String.valueOf(param.getValue())));
		}
		return template;
	}

	static String replaceMacro(String url, String value) {
		return url.replace("{" + POSITION + "}", value);
	}

	static String formatSeconds(int seconds) {
		return Integer.toString(seconds);
	}

	static String paramFor(int seconds) {
		return POSITION + "=" + formatSeconds(seconds);
	}

	static String appendQuery(String url, String param) {
		return url + (url.indexOf('?') < 0 ? "?" : "&") + param;
	}

	/** Encodes the characters a URL can't hold (spaces, braces, ...), keeping its structure and escapes. */
	static String encodeUrl(String url) {
		return Uri.encode(url, ":/?#[]@!$&'()*+,;=%");
	}

	/** The ad folder: holds only ad files, as the syncer deletes every file no ad names. */
	static File getAdDirectory(Context context) {
		return context.getDir("vdo", Context.MODE_PRIVATE);
	}

	static boolean fileExists(Context context, String name) {
		return new File(getAdDirectory(context), name).isFile();
	}

	static FileInputStream openFile(Context context, String name) throws FileNotFoundException {
		return new FileInputStream(new File(getAdDirectory(context), name));
	}

	static FileOutputStream openOutputStream(Context context, String name) throws IOException {
		return new FileOutputStream(new File(getAdDirectory(context), name));
	}

	static boolean deleteFile(Context context, String name) {
		return new File(getAdDirectory(context), name).delete();
	}

	static boolean renameFile(Context context, String from, String to) {
		return new File(getAdDirectory(context), from).renameTo(new File(getAdDirectory(context), to));
	}
}
