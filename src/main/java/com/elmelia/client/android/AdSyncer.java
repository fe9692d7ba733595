package com.elmelia.client.android;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Background loop that keeps the playlist current, removes stale data and downloads ad files.
 * There is one shared instance, and it is woken through the static lock.
 */
final class AdSyncer implements Runnable {

	private static AdSyncer instance = null;

	/**
	 * Each call overwrites the API key. If the worker thread has terminated, it starts a new
	 * one with the given context.
	 */
	static AdSyncer getInstance(Context context, String apiKey) {
		if (instance == null) {
			instance = new AdSyncer(context, apiKey);
		}

		// The key is set before the wake-up below, so the woken loop uses the new value.
		instance.apiKey = apiKey;
		if (instance.thread == null
				|| instance.thread.getState() == Thread.State.TERMINATED) {
			instance.context = context;
			instance.thread = new Thread(instance);
			instance.thread.start();
		}

		// wake up the background thread
		synchronized (lock) {
			// Ends any pending lock.wait in run or maybePause early, so the next pass starts
			// without waiting out its delay.
			lock.notifyAll();
		}

		return instance;
	}

	Context context;
	private Thread thread;

	private String apiKey;

	private static final Object lock = new Object();
	private long nextPlistDownload;

	/**
	 * Starts the first worker itself. getInstance starts another only once this one has
	 * terminated.
	 */
	private AdSyncer(Context context, String apiKey) {
		this.context = context;
		this.apiKey = apiKey;
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * Never returns. Each pass opens the store, refreshes the playlist, cleans up after a new one,
	 * downloads missing files, then sleeps.
	 */
	@Override
	public final void run() {
		Logger.debug(this, "run method called on thread:" + thread.getId());

		long errorCount = 0;

		while (true) {
			// Reset so a value from an earlier pass is never reused. Both successful return paths
			// of fetchPlaylist set it again.
			nextPlistDownload = 0;
			AdDataStore dataStore = null;
			try {
				dataStore = new AdDataStore(context).open();

				boolean fetchedPlistIntoAdDb = fetchPlaylist(dataStore);

				if (fetchedPlistIntoAdDb) {
					// short pause to make sure playlist becomes valid
					try {
						synchronized (lock) {
							// Waits one millisecond, and a notifyAll from getInstance can end it
							// sooner.
							lock.wait(1);
						}
					} catch (InterruptedException ie) {
					}
					cleanupOldAds(dataStore);
				}

				// fetchAdFiles and cleanupOldAds catch their own exceptions, so only opening the
				// store or fetchPlaylist can raise errorCount.
				fetchAdFiles(dataStore);

				errorCount = 0; // success; reset the error counter
			} catch (Exception e) {
				// abort this iteration.
				++errorCount;
				Logger.debug(this,
						"Exception in background thread: " + AdUtil.describe(e)
								+ e);
			} finally {

				if (dataStore != null) {
					dataStore.close();
				}
				long delay = nextPlistDownload;
				// The backoff in seconds replaces the playlist delay. One error gives 2 s, five
				// give 32 s, and ten or more are capped at 600 s.
				if (errorCount > 0) {
					// exp backoff.. max wait of 600s
					delay = Math.min((long) Math.pow(2, errorCount), 600);
				}

				maybePause(delay);
			}
		}

	}

	/**
	 * Sleeps for a number of seconds. Values of 1 or less, including 0 and negatives, become 1.
	 * The wait ends early on notifyAll, and interrupts are ignored.
	 */
	private void maybePause(long sleeptSeconds) {
		if (sleeptSeconds <= 1) {
			sleeptSeconds = 1;
		}
		try {
			synchronized (lock) {
				lock.wait(sleeptSeconds * 1000);
			}
		} catch (InterruptedException ie) {
		}
	}

	// returns true if we ended up fetching and saving a plist. false otherwise.
	private boolean fetchPlaylist(AdDataStore dataStore) throws Exception {
		if (dataStore == null) {
			throw new Exception(" No dbhelper");
		}

		Cursor c = null;

		try {
			long latestPlistValidTo = -1;
			// Seconds since the epoch, the same unit as validTo and as the delays passed to
			// maybePause.
			long now = System.currentTimeMillis() / 1000;

			// do we need to fetch a new plist?
			c = dataStore.getValidPlaylists(now);
			// Only the first row is read and taken as the latest playlist. An empty cursor or an
			// expired validTo falls through to a download.
			if (c.moveToFirst()) {
				int validToColumnIdx = c
						.getColumnIndex("validTo");
				if (validToColumnIdx >= 0) {
					latestPlistValidTo = c.getLong(validToColumnIdx);
				} else {
					throw new Exception(
							" No valid_to col in play-list result. Possible db corruption");
				}

				if (now < latestPlistValidTo) { // current plist is still valid
					// we need to come back when the current plist expires.
					nextPlistDownload = latestPlistValidTo - now;
					return false;
				}
			}

			Logger.debug(this, "Starting plist download");
			// okay, we need to fetch a new plist
			String urlStr = AdUtil.buildPlaylistUrl(apiKey);
			Logger.verbose(this, "PL url = " + urlStr);

			URL url = new URL(urlStr);

			URLConnection uc = url.openConnection();
			InputStream is = uc.getInputStream();

			PlistParser parser = new PlistParser(is, context);

			// A non-positive validity is thrown as an error, so the loop backs off exponentially
			// instead of retrying every second.
			if (parser.getValidSeconds() > 0) {
				nextPlistDownload = parser.getValidSeconds();
			} else {
				throw new Exception("Playlist with non-positive duration.");
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		return true;
	}

	/**
	 * Tops up each ad type to its weight in files. A file counts only when download() returns
	 * true, and failures are logged, not thrown.
	 */
	private void fetchAdFiles(AdDataStore dataStore) {
		Cursor c = null;
		try {
			if (dataStore == null) {
				throw new Exception(
						"Can't proceed because we can't open db.");
			}

			// figure out what we have already got..
			Map<AdType, List<File>> curFiles = buildFileMap(dataStore);

			// now for each ad type, attempt to download as many files as
			// needed.
			for (AdType type : AdType.values()) {
				// Example: weight 4 with 1 file on disk needs 3. buildFileMap puts a list for
				// every type, so get never returns null here.
				int need = type.weight.get() - curFiles.get(type).size();
				if (c != null) {
					c.close();
					c = null;
				}
				c = dataStore.getCurrentAd(type, true);
				// When need is 0 or less, the cursor rows are skipped entirely.
				if (c != null && c.moveToFirst() && need > 0) {
					Map<String, Integer> colMap = AdDataStore
							.getColumnIndexMap(c, new String[] {
									"fileUrl",
									"localFile",
									"adType",
									"md5" });
					do {
						String fileUrl = c.getString(colMap
								.get("fileUrl"));
						String fileLocal = c.getString(colMap
								.get("localFile"));
						String fileMd5 = c.getString(colMap
								.get("md5"));

						FileDownloader fd = new FileDownloader(this, fileUrl,
								fileMd5, fileLocal);
						if (fd.download()) {
							--need;
						}
					} while (c.moveToNext() == true && need > 0);
				}
			}
		} catch (Exception e) {
			Logger.info(this,
					"finished maybeFetchAdFiles with exception: "
							+ AdUtil.describe(e) + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Maps each type to the files on disk named by that type's current ads. As a side effect, it
	 * deletes every other file in the ad directory.
	 */
	private Map<AdType, List<File>> buildFileMap(AdDataStore dataStore) {
		Cursor c = null;
		Map<AdType, List<File>> curFiles = new HashMap<AdType, List<File>>();
		Map<AdType, Set<String>> newFiles = new HashMap<AdType, Set<String>>();
		for (AdType type : AdType.values()) {
			curFiles.put(type, new LinkedList<File>());
			newFiles.put(type, new HashSet<String>());
		}
		try {
			for (AdType type : AdType.values()) {
				if (c != null) {
					c.close();
					c = null;
				}
				c = dataStore.getCurrentAd(type, false);
				if (c != null && c.moveToFirst()) {
					int fileColIdx = c
							.getColumnIndex("localFile");
					if (fileColIdx >= 0) {
						do {
							String filename = c.getString(fileColIdx);
							newFiles.get(type).add(filename);
						} while (c.moveToNext() == true);
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged. Types read so far keep their names, later types stay empty, and
			// the directory pass below still runs.
			Logger.info(this, "Ignoring exception while creating file map: "
					+ e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// look at existing files in the directory
		File[] files = AdUtil.getAdDirectory(context).listFiles();
		// listFiles gives null when the directory is missing or unreadable, and then nothing is
		// sorted or deleted.
		if (files != null) {
			for (File f : files) {
				boolean categorized = false;
				for (AdType type : AdType.values()) {
					// A name referenced by several types is added to each of their lists.
					if (newFiles.get(type).contains(f.getName())) {
						curFiles.get(type).add(f);
						categorized = true;
					}
				}
				if (!categorized) {
					try {
						Logger.verbose(this, "Deleting uncategorized file: "
								+ f.getName());
						f.delete();
					} catch (Exception e) {
					}

				}
			}
		}

		return curFiles;
	}

	// delete expired playlists, ads, trackers and files.
	private void cleanupOldAds(AdDataStore dataStore) {
		if (dataStore == null) {
			Logger.warn(this,
					"Can't proceed with cleanup because we can't open db.");
			return;
		}

		try {
			int count = dataStore.deleteExpiredPlaylists(System
					.currentTimeMillis() / 1000);
			Logger.debug(this, "playlists deleted = " + count);
		} catch (Exception e) {
			Logger.info(this, "Exception while deleting playlists: " + e);
		}

		Cursor c1 = null;
		Cursor c2 = null;

		try {
			int count = dataStore.deleteExpiredAds(System.currentTimeMillis() / 1000);
			Logger.debug(this, "ads deleted = " + count);
		} catch (Exception e) {
			Logger.info(this, "Exception while deleting ads: " + e);
		}

		// now delete all trackers whose ad is no longer in db.
		// gather tracker ids with their ad ids
		try {
			Map<Long, Long> trackerAdIds = new HashMap<Long, Long>(); // tracker
																			// id,
																			// ad
																			// id
			c1 = dataStore.getAllTrackingEvents();
			if (c1.moveToFirst()) {
				Map<String, Integer> colMap = AdDataStore.getColumnIndexMap(c1,
						new String[] { "_id",
								"adId" });
				do {
					trackerAdIds
							.put(new Long(c1.getLong(colMap
									.get("_id"))), new Long(c1
									.getLong(colMap.get("adId"))));
				} while (c1.moveToNext() == true);
			}

			Set<Long> adIds = new HashSet<Long>();
			c2 = dataStore.getAllAds();
			if (c2.moveToFirst()) {
				Map<String, Integer> colMap = AdDataStore.getColumnIndexMap(c2,
						new String[] { "_id" });
				do {
					adIds.add(new Long(c2.getLong(colMap
							.get("_id"))));
				} while (c2.moveToNext() == true);
			}
			int tcount = 0; // tracker delete count
			// look over the tracker-ad map, and see if the ad id is present
			// in the open set. if not, remove.
			for (Long trackerId : trackerAdIds.keySet()) {
				Long adId = trackerAdIds.get(trackerId);
				// Trackers whose adId is not among the remaining ad ids are deleted. tcount sums
				// the returned counts.
				if (!adIds.contains(adId)) { // need to delete tracker
														// as
														// ad is gone..
					tcount += dataStore.deleteTrackingEvent(trackerId);
				}
			}

			Logger.debug(this, "trackers deleted = " + tcount);
		} catch (Exception e) {
			Logger.info(this, "Exception while deleting old trackers: " + e);
		} finally {
			if (c1 != null) {
				c1.close();
				c1 = null;
			}
			if (c2 != null) {
				c2.close();
				c2 = null;
			}
		}

		// now delete unused files for each ad type
		try {
			// collect active file names first
			Set<String> activeFiles = new HashSet<String>();
			// Names from every type go into one set, so a file counts as active if any type still
			// references it.
			for (AdType type : AdType.values()) {
				if (c1 != null) {
					c1.close();
					c1 = null;
				}
				c1 = dataStore.getCurrentAd(type, false);
				if (c1.moveToFirst()) {
					Map<String, Integer> colMap = AdDataStore
							.getColumnIndexMap(c1,
									new String[] { "localFile" });
					do {
						activeFiles
								.add(c1.getString(colMap
										.get("localFile")));
					} while (c1.moveToNext() == true);

				}
			}

			// buildFileMap also removes files no current ad names, before the counts are taken.
			Map<AdType, List<File>> curFiles = buildFileMap(dataStore);
			for (AdType type : AdType.values()) {
				// Example: weight 3 with 5 files gives 2 deletions.
				int toDelete = curFiles.get(type).size() - type.weight.get();
				if (toDelete > 0) { // more files..
					List<File> current = new ArrayList<File>(curFiles.get(type).size());// files
																					// of
																					// current
																					// ads
					List<File> old = new ArrayList<File>(curFiles.get(type).size());// files
																					// no
																					// longer
																					// referenced
					for (File f : curFiles.get(type)) {
						if (activeFiles.contains(f.getName())) {
							current.add(f);
						} else {
							old.add(f);
						}
					}

					// Unreferenced files go first, then referenced ones, each group in random
					// order. A failed delete does not count, so the next file is tried.
					Collections.shuffle(old);
					for (File f : old) {
						if (toDelete > 0) {
							Logger.debug(this,
									"Deleting old file: " + f.getName());
							if (f.delete()) {
								--toDelete;
							}
						} else {
							break;
						}
					}
					Collections.shuffle(current);
					for (File f : current) {
						if (toDelete > 0) {
							Logger.debug(this,
									"Deleting new file: " + f.getName());
							if (f.delete()) {
								--toDelete;
							}
						} else {
							break;
						}
					}

				}
			}

		} catch (Exception e) {
			Logger.info(this, "Exception while deleting old files: " + e);
		} finally {
			if (c1 != null) {
				c1.close();
				c1 = null;
			}
		}

	} // end of cleanupOldAds

}
