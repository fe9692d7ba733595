/*
 * Exercises the persistent Cache and the Fetcher against a stub server running as a proxy, with
 * ServiceHost giving each test fresh static state. Closing the cache and calling getInstance again
 * reopens it from storage, which is how the tests see what survives compaction. asked() counts
 * only requests for the two feed URLs, so tile fetches made meanwhile do not skew the counts.
 */
package com.sysatro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	static final String SCORES = "http://www.widgets.sysatro.example/scores.json";
	static final String STANDINGS = "http://www.widgets.sysatro.example/standings.json";
	long now = System.currentTimeMillis();

	/** The requests for this test's data (the app's map may fetch tiles meanwhile). */
	static long asked() {
		// The filter matches both scores.json and standings.json, since both paths begin with "s"
		// after the host.
		return StubServer.requests().stream().filter(r -> r.contains("sysatro.example/s")).count();
	}

	@Before
	public void start() throws Exception {
		StubServer.startAsProxy();
		ServiceHost.start();
	}

	@Test
	public void compactionKeepsOnlyEntriesThatHaveNotExpired() throws Exception {
		Cache cache = Cache.getInstance();
		cache.setCache("http://a/fresh", 0, now + 60000, "fresh".getBytes());
		cache.setCache("http://a/stale", 0, now - 1, "stale".getBytes());
		// An expiry of 0 ends up treated like a past one: the entry is gone after the reopen
		// below.
		cache.setCache("http://a/undated", 0, 0, "undated".getBytes());
		// Before closeCache even an expired entry is still returned; the expired entries are only
		// dropped when the store is reopened.
		assertEquals("stale", new String(cache.getCache("http://a/stale").is.getBuffer()));
		cache.closeCache();
		cache = Cache.getInstance();
		assertEquals("fresh", new String(cache.getCache("http://a/fresh").is.getBuffer()));
		assertNull(cache.getCache("http://a/stale"));
		assertNull(cache.getCache("http://a/undated"));
	}

	@Test
	public void aBodyKeptWithAFutureExpiresIsReusedUntilForcedOrStale() throws Exception {
		long asked = asked();
		Fetcher.fetch(STANDINGS, null, null, false, false, false);
		assertEquals("{\"standings\": [\"Eagles\", \"Lions\", \"Bears\"]}\n",
				new String(Fetcher.fetch(STANDINGS, null, null, false, false, true).getBuffer()));
		// The second fetch was answered from the stored body, so only one request reached the
		// server.
		assertEquals(asked + 1, asked());
		// With the fourth argument true the stored body is bypassed and a new request is made.
		Fetcher.fetch(STANDINGS, null, null, true, false, true);
		assertEquals(asked + 2, asked());
		Cache.getInstance().setCache(SCORES, 0, now - 1, "stale".getBytes());
		// With the fifth argument true the expired stored body is returned without a request; with
		// it false, the next call goes to the server, making the third request.
		assertEquals("stale", new String(Fetcher.fetch(SCORES, null, null, false, true, true).getBuffer()));
		assertEquals('{', Fetcher.fetch(SCORES, null, null, false, false, true).getBuffer()[0]);
		assertEquals(asked + 3, asked());
	}

	@Test
	public void aCachedBodySkipsOnlyTheBytesItHas() throws Exception {
		Cache cache = Cache.getInstance();
		cache.setCache("http://a/fresh", 0, now + 60000, "fresh".getBytes());
		BufferedInputStream is = cache.getCache("http://a/fresh").is;
		// Skip is bounded by the buffered bytes: 2 of the 5 first, then only the remaining 3
		// although 10 were asked, after which read reports the end.
		assertEquals(2, is.skip(2));
		assertEquals(3, is.skip(10));
		assertEquals(-1, is.read());
	}

	@Test
	public void aCompactionThatStopsAtAnUnreadableRecordLeavesAWorkingCache() throws Exception {
		Cache cache = Cache.getInstance();
		cache.setCache("http://a/fresh", 0, now + 60000, "fresh".getBytes());
		cache.closeCache();
		// A one-byte record that is not a valid entry is appended to the store named cache.1, so
		// the next reopen runs into it; entries written before it must still be read, and the
		// cache must still accept and keep new ones.
		RecordStore.openRecordStore("cache.1", false).addRecord(new byte[] { 0 }, 0, 1);
		cache = Cache.getInstance();
		assertEquals("fresh", new String(cache.getCache("http://a/fresh").is.getBuffer()));
		cache.setCache("http://a/later", 0, now + 60000, "later".getBytes());
		assertEquals("later", new String(cache.getCache("http://a/later").is.getBuffer()));
		cache.closeCache();
		assertEquals("later", new String(Cache.getInstance().getCache("http://a/later").is.getBuffer()));
	}
}
