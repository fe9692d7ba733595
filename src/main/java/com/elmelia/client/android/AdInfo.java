/*
 * Holds one ad and, in its second constructor, builds it from a server dictionary and writes it to
 * the ad store. Parsing reads identifiers, URLs, size, type and a validity window given in seconds
 * relative to now. It then expands tracker URL templates per event and derives a local file name
 * from the file URL. Finally, inside one transaction, it replaces any stored ad with the same key,
 * zone and type. The first constructor only copies ready values and touches no store.
 */
package com.elmelia.client.android;

import com.elmelia.client.android.AdUtil.TrackEvent;
import com.elmelia.client.android.PlistParser.PlistException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class AdInfo {

	protected String fileName;
	protected String lowQualityUrl;
	/**
	 * After the parsing constructor, every tracking event has an entry here, which may be an empty
	 * list.
	 */
	protected HashMap<TrackEvent, List<String>> trackers;
	protected String canvasUrl;
	private String zoneId;
	private String apiKey;

	/**
	 * Absolute epoch seconds, computed from the relative offsets at parse time.
	 */
	private long validFrom;
	private long validTo;
	private String fileUrl;
	private String md5;
	private long fileSize;
	private long adId;
	private AdType adType;

	// If a ad is stored in the DB
	protected boolean stored = false;
	
	protected long remainingMs = AdUtil.getRefreshInterval();

	/**
	 * A Constructor that assigns the needed values to a newly initializing Ad
	 */
	AdInfo(PlistParser parser , String localFile, String backupUrl, HashMap trackerUrls,
			String landingUrl) {
		fileName = localFile;
		lowQualityUrl = backupUrl;
		trackers = trackerUrls;
		canvasUrl = landingUrl;
	}

	AdInfo(PlistParser parser, Map dict, long playlistId, String baseTracker,
			AdDataStore adDb) throws PlistException {

		Logger.debug(this, dict.toString());

		// Process the information received from the server
		apiKey = parser.getString(dict, PlistParser.CI_KEY, true, null);
		zoneId = parser.getString(dict, PlistParser.AI_KEY, true, null);
		canvasUrl = parser.getString(dict, PlistParser.CU_KEY, true, null);
		fileUrl = parser.getString(dict, PlistParser.FU_KEY, true, null);
		lowQualityUrl = parser.getString(dict, PlistParser.FU_LOW_KEY, false,
				null);
		md5 = parser.getString(dict, PlistParser.MD_KEY, false, "fakeMD5");

		String fileSizeStr = parser.getString(dict, PlistParser.SZ_KEY, false,
				"0");
		// The size is checked against 0 to 5,242,880 bytes (5 MiB), with 0 supplied as the
		// default.
		fileSize = parser.parseLongInRange(fileSizeStr, 0, 5 * 1024 * 1024,
				true, 0l);

		String adTypeStr = parser.getString(dict, PlistParser.AT_KEY, true,
				null);

		try {
			// valueOf needs the exact enum constant name; any other spelling, including a
			// difference in case, becomes a PlistException.
			adType = AdType.valueOf(adTypeStr);
		} catch (IllegalArgumentException ex) {
			throw parser
					.new PlistException("Valid adType not found - " + adTypeStr
							+ ".");
		}

		// parse dates
		long validFromRel = parser
				.parseLongInRange(parser.getString(dict, PlistParser.VF_KEY,
						false, "0"), Long.MIN_VALUE, 7 * 24 * 60 * 60, true, 0);
		long validToRel = parser.parseLongInRange(parser.getString(dict,
				PlistParser.VT_KEY, false, Long.toString(10 * 60)), 0,
				Long.MAX_VALUE, true, 10 * 60);
		long nowInSecs = System.currentTimeMillis() / 1000;

		// Rejecting an empty or inverted window keeps validTo strictly after validFrom; for
		// example, offsets 0 and 600 with now at 1000 give the window 1000 to 1600.
		if (validToRel <= validFromRel) {
			throw parser.new PlistException("Ad invalid - validToRel <= "
					+ "validFromRel (" + validToRel + "," + validFromRel
					+ ").");
		}

		validFrom = nowInSecs + validFromRel;
		validTo = nowInSecs + validToRel;

		// Build the tracker URLs for each event: the base tracker (if any)
		// followed by the tracker tags of the creative.
		trackers = new HashMap<TrackEvent, List<String>>();
		Map<String, String> valueMap = AdUtil.buildParams(apiKey, zoneId,
				adType, "apiKey");

		for (TrackEvent event : TrackEvent.values()) {
			List<String> trackList = new LinkedList<String>();
			// valueMap is shared across events and refilled for each one before expansion, so each
			// event's URLs see that event's parameters.
			AdUtil.fillParams(valueMap, event);
			if (baseTracker != null) {
				trackList.add(AdUtil.expandMacros(baseTracker, valueMap));
			}

			if (dict.containsKey(event.toString())) {
				List<String> trList = (List<String>) parser.asList(dict.get(event.toString()),
						"Tracker:" + event.toString());

				for (String tr : trList) {
					trackList.add(AdUtil.expandMacros(tr, valueMap));
				}
			}

			trackers.put(event, trackList);
		}

		// Derive the local file name from the file URL
		String tail = "";
		try {
			// For a URL ending in "/clip.mp4" this yields ".mp4". If the last segment has no dot,
			// or the URL has no slash, lastIndexOf returns -1, substring throws, and the name
			// stays without an extension.
			String file = fileUrl.substring(fileUrl.lastIndexOf('/'));

			if (file != null) {
				tail = file.substring(file.lastIndexOf('.'));
			}
		} catch (Exception e) {
			// keep the name without an extension
		}
		// The name-based UUID depends only on the URL bytes, so the same file URL always maps to
		// the same local file name.
		fileName = AdUtil.FILE_PREFIX + UUID.nameUUIDFromBytes(fileUrl.getBytes())
				+ tail;

		
			// Now we can save since everything went well.
			adDb.beginTransaction();
			try
			{
				// Earlier ads with the same key, zone and type are cleared before the new one is
				// inserted in the same transaction.
				int numDel = adDb.deleteAd(apiKey, zoneId, adType.toString());

				Logger.debug(this, "Deleted " + numDel + " existing ads. Inserting "
						+ "ad type=" + adType.toString() + ", pl=" + playlistId);

				adId = adDb.insertAd(playlistId, apiKey, zoneId, adType.toString(),
						fileUrl, lowQualityUrl, canvasUrl, validFrom, validTo,
						fileName, md5, fileSize);

				// A negative id counts as a failed insert; throwing skips
				// setTransactionSuccessful, so the transaction is ended without being marked
				// successful.
				if (adId < 0) {
					throw new RuntimeException("Could not insert ad into database.");
				}

				for (TrackEvent event : trackers.keySet()) {
					for (String track : trackers.get(event)) {
						adDb.insertTrackingEvent(adId, event.toString(), track);
					}
				}
				
				Logger.debug(this, "Inserted " + adId + " into db for file - "
						+ fileName + ".");
				adDb.setTransactionSuccessful();
				// stored becomes true only after every insert succeeded; on a RuntimeException it
				// stays false and the error is only logged, not rethrown.
				stored = true;
				
			}catch (RuntimeException e) {
			    // exception was thrown
				Logger.warn(this, "Problem updating database - " + e);
			} 
			finally
			{
				adDb.endTransaction();
			}
	}

	@Override
	public final String toString() {
		return "canvasUrl:"+this.canvasUrl+"\t"+":fileName"+this.fileName+"fileUrlLq:"+this.lowQualityUrl;
	}
}
