package com.sysatro.service;

/**
 * Describes the result of <code>Cache.getCache()</code> method.
 */
public class CacheResult {
    /** Here the data is stored */
    public BufferedInputStream is;

    /**
     * From <code>Last-Modified</code> header, specifies date the object was
     * last modified, measured in milliseconds from epoch
     */
    public long                lastModified;

    /**
     * From <code>Expires</code> header, specifies date the object should be treated
     * as stale, measured in milliseconds from epoch
     */
    public long                expires;
}
