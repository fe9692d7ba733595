package com.elmelia.client.android;

import android.content.Context;

import java.util.Vector;

// Keeps an in-memory pool of ads for reuse and sends their trackers.
final class AdPool {
    /**
     * Guarded by lock. Index 0 holds the earliest released ad.
     */
    private static Vector<AdInfo> pool = new Vector<AdInfo>();

    private final static Object lock = new Object();

    /**
     * Reuses the earliest pooled ad, or else asks PlistParser for a random banner ad.
     */
    static AdInfo acquire(Context context) {
        synchronized(lock) {
            if (pool.size() != 0) {
                return pool.remove(0);
            } else {
                return PlistParser.findRandomAd(context, AdType.banner, false);
            }
        }
    }

    static void release(AdInfo adInfo) {
        synchronized(lock) {
            // Ads with remainingMs of 0 or less are dropped.
            if (adInfo.remainingMs > 0) {
                pool.add(adInfo);
            }
        }
    }

    // send all trackers for a given event if the data is not too old
    static void sendTrackers(AdInfo adInfo, AdUtil.TrackEvent event) {
        if (adInfo.trackers.get(event) == null) {
            return;
        }

        // Events other than tvi are always sent. tvi is sent only when remainingMs is at least
        // getMaxAge().
        if (adInfo.remainingMs >= AdUtil.getMaxAge()
                || event != AdUtil.TrackEvent.tvi)
        {
            for (String url : adInfo.trackers.get(event)) {
                url = AdUtil.appendQuery(url,
                        AdUtil.paramFor(-1));
                url = AdUtil.encodeUrl(url);
                new TrackerClient().execute(new String[] {url});
            }
        }

    }

}
