/*
 * Checks three Utils helpers that need no Android runtime: splitting a URL into six parts,
 * splitting a string at each occurrence of one character, and parsing HTTP dates, with 0 for any
 * other text.
 */
package com.sysatro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void parseUrlSplitsSchemeHostPathAppQueryAndFragment() {
		assertArrayEquals(new String[] { "http", "www.widgets.sysatro.example:8080", "/data/live", "feed.json", "team=1", "top" },
				Utils.parseUrl("http://www.widgets.sysatro.example:8080/data/live/feed.json?team=1#top"));
		// The path keeps its slash even when it is just "/", and parts that are absent come back
		// as null.
		assertArrayEquals(new String[] { "http", "host", "/", "feed.json", null, null }, Utils.parseUrl("http://host/feed.json"));
		// With no path at all the directory part is null and the last part holds "/".
		assertArrayEquals(new String[] { "http", "host", null, "/", null, null }, Utils.parseUrl("http://host"));
	}

	@Test
	public void splitCutsAtEveryDelimiterIncludingALeadingOne() {
		assertArrayEquals(new String[] { "a", "", "b" }, Utils.split("a,,b", ','));
		assertArrayEquals(new String[] { "", "a", "b" }, Utils.split(",a,b", ','));
		assertArrayEquals(new String[] { "a=b" }, Utils.split("a=b", ','));
	}

	@Test
	public void parseDateReadsHttpDatesAndGivesZeroForOtherText() {
		assertEquals(1812536294L, Utils.parseDate("Wed, 09 Jun 2027 10:18:14 GMT") / 1000);
		// The older form with dashes and a two-digit year is accepted too.
		assertEquals(1825490977L, Utils.parseDate("Sat, 06-Nov-27 08:49:37 GMT") / 1000);
		assertEquals(0, Utils.parseDate("tomorrow"));
		assertEquals(0, Utils.parseDate(null));
	}
}
