/*
 * Writes log lines at four levels under one tag, each prefixed with a description of the passed
 * object, and also offers a small access-ordered cache whose synchronized get and put share one
 * LinkedHashMap that evicts its least recently used entry.
 */
package com.elmelia.client.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

class Logger<K, V> {
	private int capacity;
	private LinkedHashMap<K, V> cache;

	Logger() {
	}

	static void warn(Object object, String msg) {
		Log.w("VDO", AdUtil.describe(object) + ":" + msg);
	}

	static void info(Object object, String msg) {
		Log.i("VDO", AdUtil.describe(object) + ":" + msg);
	}

	static void debug(Object object, String msg) {
		Log.d("VDO", AdUtil.describe(object) + ":" + msg);
	}

	static void verbose(Object object, String msg) {
		Log.v("VDO", AdUtil.describe(object) + ":" + msg);
	}


	public Logger(int capacity) {
        // the requested capacity is not used; the cache always holds 10 entries
        this.capacity = 10;
        // Sizing the table as ceil(10 / 0.75) + 1 = 15 lets it hold the 10 entries without a
        // resize.
        int maxSize = (int) Math.ceil(this.capacity / 0.75f) + 1;
        final Logger<K, V> outer = this;
        this.cache = new LinkedHashMap<K, V>(maxSize, 0.75f, true) { // load
                                                                        // factor=0.75;
                                                                        // order
                                                                        // by
                                                                        // accessed
            private static final long serialVersionUID = 1;

            @Override
            protected final boolean removeEldestEntry(final Map.Entry<K, V> e) {
                // Runs after each put; with access order on, the eldest entry is the least
                // recently read or written, so adding an 11th key evicts it.
                return this.size() > outer.capacity; // limit the cache size
            }
        };
    }

	/**
	 * A get moves the entry in access order and so changes the map, which is why it is
	 * synchronized like put.
	 */
	public final synchronized V get(K key) {
        return cache.get(key);
    }

    public final synchronized void put(K key, V value) {
        cache.put(key, value);
    }
}
