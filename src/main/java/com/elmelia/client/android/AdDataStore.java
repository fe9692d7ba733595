package com.elmelia.client.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Database abstraction layer for the SDK
 * 
 * 
 */

final class AdDataStore {

    private static final String[] playlistColumns = new String[] {"_id", "validTo"};
    private static final String[] adColumns = new String[] {"_id", "plid", "cid", "adid",
                                              "adType", "fileUrl", "fileUrlLq", "campaignUrl",
                                              "validFrom", "validTo", "localFile", "md5",
                                              "adBytes"};
    private static final String[] trackingColumns = new String[] {"_id", "adId", "url", "type"};

    // the database handles
    private AdDatabaseHelper dbHelper;
    /**
     * Null until open() is called; every query and update below needs open() first.
     */
    private SQLiteDatabase db;

    // initialize vars
    private final Context context;

    /**
     * Constructor to instantiate the context object
     */
    AdDataStore(Context context) {
        this.context = context;
    }

    /**
     * Opens the database using the given context
     *
     * @return instance of the current data store
     * @throws SQLException if database could not be opened
     */
    final AdDataStore open() throws SQLException {
        dbHelper = new AdDatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the database.
     */
    final void close() {
        // Closing the helper also closes db; call open() again before further use.
        dbHelper.close();
    }

    /**
     * 
     * @param id
     *            The ID of the ad to which the event belongs to
     * @param type
     *            Whether a pageview or click
     * @param url
     *            The URL to fetch
     */
    final long insertTrackingEvent(long id, String type,
                                   String url) {
        ContentValues values = new ContentValues();
        values.put("adId", id);
        values.put("url", url);
        values.put("type", type);
        // insert returns the new row id, or -1 if the row could not be written.
        return db.insert("trs", null, values);
    }

    /**
     * Retrieves the URL of all tracking events
     */
    final Cursor getAllTrackingEvents() {
        return db.query("trs", trackingColumns, null, null,
                                null, null, null);
    }

    /**
     *
     * @param id
     *            the ID of the ad
     */
    final Cursor getTrackingEventsForAd(long id) {
        // Rows come back sorted by type.
        return db.query("trs", trackingColumns, "adId=" + id,
                                null, null, null, "type");
    }

    /**
     * Deletes the tracking event if it has been succesfully tracked
     *
     * @param id the ID of the tracking event
     */
    final int deleteTrackingEvent(long id) {
        return db.delete("trs", "_id=" + id, null);
    }

    /**
     *
     *
     * @param validTo
     *            the time at which the current playlist expires
     */
    final long insertPlaylist(long validTo) {
        ContentValues values = new ContentValues();
        values.put("validTo", validTo);
        return db.insert("pls", null, values);
    }

    /**
     * Gets the latest valid playlist.
     *
     * @param timeStamp
     *            The time to check whether the list has expired.
     */
    final Cursor getValidPlaylists(long timeStamp) {
        // At most one row: the playlist that expires last. validTo must use the same unit as
        // timeStamp; getCurrentAd passes seconds.
        return db.query("pls", playlistColumns, "validTo>"
                                + timeStamp, null, null, null,
                                "validTo desc", " 1 ");
    }

    /**
     * Deletes all expired playlists.
     *
     * @param timeStamp Time used for checking when the playlist has expired
     */
    final int deleteExpiredPlaylists(long timeStamp) {
        // Strictly less than: with timeStamp 1000, a playlist with validTo 1000 is neither deleted
        // here nor returned by getValidPlaylists.
        return db.delete("pls", "validTo<" + timeStamp, null);
    }

    /**
     * This methods inserts a new ad entry to the database
     */
    final long insertAd(long plid, String cid, String adid,
                        String type, String url, String fileUrlLq,
                        String campaignUrl, long validFrom, long validTo,
                        String filePath, String md5, long size) {

        ContentValues values = new ContentValues();
        values.put("cid", cid);
        values.put("adid", adid);
        values.put("adType", type);
        values.put("plid", plid);
        values.put("fileUrl", url);
        values.put("fileUrlLq", fileUrlLq);
        values.put("campaignUrl", campaignUrl);

        values.put("validFrom", validFrom);
        values.put("validTo", validTo);

        values.put("localFile", filePath);
        values.put("md5", md5);
        values.put("adBytes", size);

        return db.insert("ads", null, values);
    }

    /**
     * returns all ads
     */
    final Cursor getAllAds() {
        return db.query("ads", adColumns, null, null, null,
                                  null, null);
    }

    /**
     * returns current non-expired ads of the latest valid playlist
     *
     * @param adType The type of the ad
     * @param randomOrder Whether to return the ads in random order.
     */
    final Cursor getCurrentAd(AdType adType, boolean randomOrder) {
        Cursor cursor = null;
        Cursor adCursor;
        try {
            // Seconds, not milliseconds: 1234567 ms gives 1234.
            long now = (System.currentTimeMillis() / 1000);
            cursor = getValidPlaylists(now);
            if (cursor.moveToFirst()) {
                long plid = cursor.getLong(getColumnIndexMap(
                                                   cursor, new String[] {"_id"}).
                                               get("_id"));
                // Ads must belong to the latest valid playlist and satisfy validFrom <= now <
                // validTo. With randomOrder set, rows come in random order, otherwise
                // in no defined order.
                adCursor = db.query("ads", adColumns, "adType='"
                                  + adType.toString() + "' AND plid=" + plid
                                  + " AND validFrom<=" + now
                                  + " AND validTo>" + now, null,
                                  null, null, randomOrder
                                  ? "RANDOM()" : null);
            } else {
                adCursor = null;
            }
        } catch (Exception e) {
            Logger.info(this, "Exception while fetching current ads "
                              + e);
            adCursor = null;
        }
        // The playlist cursor is always closed here; the returned ad cursor stays open and the
        // caller must close it. Null means no valid playlist or a failed query.
        if (cursor != null) {
            cursor.close();
        }
        return adCursor;

    }

    /**
     * delete for the specified cid, adid and type
     *
     * @param cid the creative ID of the ad to be deleted
     * @param adid the ad ID of the ad to be deleted
     * @param type the type of the ad which is to be deleted
     * @return number of ads deleted
     */
    final int deleteAd(String cid, String adid, String type) {

        // String.valueOf turns a null argument into the text "null", so it matches only rows
        // holding that text.
        return db.delete("ads", "cid=? AND adid=? AND adType=?",
                         new String[] {String.valueOf(cid), String.valueOf(adid),
                                       String.valueOf(type)});
    }

    /**
     * delete expired ads
     *
     * @param now current time
     * @return number of ads deleted
     */
    final int deleteExpiredAds(long now) {
        return db.delete("ads", "validTo<" + now, null);
    }

    /**
     * retrieve channel ad setting
     *
     * @param key settings key
     * @return val
     */
    final String getChannelSetting(String key) {
        String val = null;
        Cursor cursor = null;

        try {
            // A null key is sent as the text "null" by String.valueOf.
            cursor = db.query("ch", new String[] {"val"}, "key=?",
                              new String[] {String.valueOf(key)}, null, null, null);

            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("val");
                if (index >= 0) {
                    val = cursor.getString(index);
                }
            }

        } catch (Throwable e) {
            Logger.info(this, "Exception while trying to retreive value from ch. " + e);
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        // Null when the key is absent or the query fails.
        return val;
    }

    /**
     * Saves the channel ad setting. The settings is a key, val pair, persisted
     * as a String
     *
     * @param key key
     * @param val value
     */
    final void setChannelSetting(String key, String val) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("val", val);
        // replace deletes any row with the same key before inserting, so each key holds one value;
        // -1 means the write failed.
        long numRows = db.replace("ch", null, values);
        if (numRows < 0) {
            Logger.info(this, "The update to the channel settings table was not applied - ("
                              + key + "," + val + ")");
        }

    }

    /**
     * Convenience methods that wrap db methods for easier access
     */
    final void beginTransaction() {
        // Use as begin, then setTransactionSuccessful, then endTransaction in a finally block;
        // endTransaction without setTransactionSuccessful rolls back.
        db.beginTransaction();
    }

    final void endTransaction() {
        db.endTransaction();
    }

    final void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    /**
     * Converts column names to their int indices for cursor.columnIndex
     *
     * @param cursor The cursor object to be used for processing.
     * @param cols The column names that need to be mapped to index.
     * @return map of column name to column index
     */
    static Map<String, Integer> getColumnIndexMap(Cursor cursor,
            String[] cols) {
        Map<String, Integer> colIndices = new HashMap<String, Integer>();
        if (cursor != null) {
            for (String col : cols) {
                // Throws IllegalArgumentException when a column is missing; a null cursor gives an
                // empty map, so a later get returns null.
                colIndices.put(col, cursor.getColumnIndexOrThrow(col));
            }
            return colIndices;
        }
        return colIndices;
    }

}
