/*
 * Tests the time-slot rules for the banner config. atHour moves the default time zone so that the
 * current local hour falls in a chosen slot. launch then fetches that slot's file, and the cached
 * Properties text records its expiry time. The second test edits that cached text to show when a
 * launch reuses it and when it fetches again.
 */
package com.mividor.mobile.adkit;

import static com.mividor.mobile.adkit.AdKitHost.*;
import static org.junit.Assert.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The configuration's rules: which file each time slot fetches, and how long it is kept. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest
{
	private static final String KEY = "adkit.config.info";
	/**
	 * The zone found before the test, restored after each test because atHour changes the default
	 * for the whole JVM.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(mZone);
	}

	/** Moves the default time zone so that the local hour now is the given one. */
	private static void atHour(int hour)
	{
		// Offset from UTC to reach the wanted hour, kept in 0..23. For example, hour 5 at 22 UTC
		// gives (5-22)%24 = -17, then +24 = 7, giving GMT+07:00. Offsets above 12 become negative,
		// so 13 gives GMT-11:00.
		int offset = ((hour - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
	}

	private static Properties cached(AdKitHost host) throws Exception
	{
		Properties cached = new Properties();
		// The cached config is stored in preferences as Properties text.
		cached.load(new StringReader(saved(host, KEY)));
		return cached;
	}

	@Test
	public void eachSlotFetchesItsFileAndKeepsItUntilTheSlotEnds() throws Exception
	{
		// Each entry holds a start hour, a slot name and the hour the slot ends. "2 evening 5"
		// checks that the evening slot runs past midnight.
		for (String slot : new String[] { "5 morning 11", "11 afternoon 19", "19 evening 5", "2 evening 5" })
		{
			String[] hourNameEnd = slot.split(" ");
			atHour(Integer.parseInt(hourNameEnd[0]));
			AdKitHost host = launch();
			assertEquals("GET config.banners.example/adkitconfig-" + hourNameEnd[1] + ".json", requests().get(0));
			Calendar expiry = Calendar.getInstance();
			expiry.setTimeInMillis(Long.parseLong(cached(host).getProperty("CacheExpirationTime")));
			// The cache expires on the hour the slot ends, at minute zero, within the next day.
			assertEquals(slot, Integer.parseInt(hourNameEnd[2]), expiry.get(Calendar.HOUR_OF_DAY));
			assertEquals(0, expiry.get(Calendar.MINUTE));
			assertTrue(expiry.getTimeInMillis() - System.currentTimeMillis() < 24 * 3600 * 1000L);
			// Clearing the preferences makes the next launch fetch again.
			host.getPreferences(MODE_PRIVATE).edit().clear().commit();
		}
	}

	@Test
	public void theCachedConfigIsReusedUntilItExpires() throws Exception
	{
		AdKitHost host = launch();
		Properties cached = cached(host);
		launch();
		// The second launch reads the cached config and requests nothing.
		assertFalse(requested("config.banners.example"));
		fix(39.799, -89.644);
		waitFor(() -> requested("syndication.geo.example/v1/locations?lat=39.799&lon=-89.644"));
		// Both an expiry time already passed and a value that cannot be parsed make the next
		// launch fetch the config.
		for (String expiry : new String[] { String.valueOf(System.currentTimeMillis() - 1), "soon" })
		{
			cached.setProperty("CacheExpirationTime", expiry);
			StringWriter text = new StringWriter();
			cached.store(text, null);
			host.getPreferences(MODE_PRIVATE).edit().putString(KEY, text.toString()).commit();
			launch();
			assertTrue(expiry, requested("config.banners.example"));
		}
	}
}
