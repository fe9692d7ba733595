/*
 * Tests the AdKit banner through AdKitHost. launch resets the singletons and the request log, then
 * waits for the initial banner. showAd goes further: it gives a location fix, waits for a city,
 * calls getAd and waits for the listings banner. The tests then check the shown view, the delegate
 * callbacks in sEvents, the host's saved preferences and the requests made since launch. flip
 * moves the looper eight seconds, one listing's display time, so the expected names follow the
 * order of the served results.
 */
package com.mividor.mobile.adkit;

import static com.mividor.mobile.adkit.AdKitHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.ImageView;

import com.mividor.mobile.adkit.ui.AdBannerView;
import com.mividor.mobile.adkit.ui.AdBasicView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The banner's jobs, run through a host as the example runs them. */
@RunWith(RobolectricTestRunner.class)
public class AdKitTest
{
	/**
	 * The saved tracking entry: the impression URL, then ";false;", then the shown listing IDs
	 * joined by underscores.
	 */
	private static final String TRACKED = "http://track.listings.example/impressions?rid=req-7f3a;false;";

	@Test
	public void initialBannerShowsTheLogoAndASloganOfTheSlotsConfig() throws Exception
	{
		AdKitHost host = launch();
		AdKitHelper.InitialBanner banner = (AdKitHelper.InitialBanner) shown(host);
		// The first request is the config fetch. Removing its four-character "GET " prefix leaves
		// host/path, which is read from under stubs/data to get the served config.
		String config = new String(Files.readAllBytes(Path.of("stubs/data", requests().get(0).substring(4))));
		assertNotNull(((ImageView) banner.getLogo()).getDrawable());
		assertTrue(config.contains("\"slogan\": \"" + banner.getCaption().getText() + "\""));
	}

	@Test
	public void getAdWithoutAFixFailsAndFetchesNothing() throws Exception
	{
		AdKitHost host = launch();
		// With no fix the call fails at once, before any fetch.
		host.mAdKit.getAdWithNotification();
		assertEquals("[failed]", sEvents.toString());
		// Gives a background fetch time to show up, if one had been started.
		Thread.sleep(200);
		assertFalse(requested("listings?"));
		assertTrue(shown(host) instanceof AdKitHelper.InitialBanner);
	}

	@Test
	public void getAdShowsAListingTheStandInServed() throws Exception
	{
		AdKitHost host = launch();
		fix(39.799, -89.644);
		host.mAdKit.getAdWithNotification();
		waitFor(() -> sEvents.contains("succeeded"));
		// no device id here: the visitor id is the synthesized one, kept for the next run
		String visitor = saved(host, "AdKit.DeviceId");
		assertTrue(visitor.matches("VISITOR\\d+"));
		// The search query carries the site ID, the visitor ID, the fix as latitude:longitude, the
		// JSON format and a term.
		assertTrue(requested("appid=test-site&visitorid=" + visitor + "&searchloc=39.799:-89.644&format=json&term="));
		assertEquals("Mario's Corner Kitchen", shownName(host));
	}

	@Test
	public void bannerCyclesThroughTheListingsRecordingEachDisplay() throws Exception
	{
		AdKitHost host = showAd();
		assertTrue(caption(host).endsWith(" Near Springfield"));
		flip();
		assertEquals("Lakeside Grill & Deli", shownName(host));
		flip();
		assertEquals("Union Station Diner", shownName(host));
		flip();
		// no rating and no tagline: the row that showed Lakeside's tagline shows none
		assertEquals("Mt Adams Wine Bar", shownName(host));
		assertFalse(((AdBasicView) ((AdBannerView) shown(host)).getFlipper().getCurrentView()).getAltRatingString().isShown());
		flip();
		assertEquals("Mario's Corner Kitchen", shownName(host));
		// Pausing persists the impressions. Each listing counts once, so Mario's second display
		// adds nothing to 1001_1002_1003_1004.
		host.mAdKit.pause();
		assertEquals(TRACKED + "1001_1002_1003_1004", saved(host, "adkit.tracking.info"));
	}

	@Test
	public void autoRefreshMovesToTheNextCategoryAndReportsImpressions() throws Exception
	{
		AdKitHost host = showAd();
		String first = caption(host);
		host.mAdKit.startAdAutoRefresh();
		// Flips at most eight times, with real-time pauses for the new fetch, and stops as soon as
		// the caption changes.
		for (int i = 0; i < 8 && caption(host).equals(first); i++)
		{
			flip();
			Thread.sleep(200);
		}
		String next = caption(host).replace(" Near Springfield", "");
		assertNotEquals(first, caption(host));
		// The new category is sent as the term, with spaces encoded as +.
		assertTrue(requested("&term=" + next.replace(" ", "+") + "&"));
		// Refreshing also reports the impressions recorded so far for the first request's ID.
		assertTrue(requested("impressions?rid=req-7f3a&ypid=1001_1002_1003"));
	}

	@Test
	public void getAdWithNotificationWhileAListingShowsSucceedsWithTheNextResults() throws Exception
	{
		AdKitHost host = showAd();
		host.mAdKit.getAdWithNotification();
		waitFor(() -> !sEvents.isEmpty());
		assertEquals("[succeeded]", sEvents.toString());
	}

	@Test
	public void locationUpdatesStopOnPauseAndStartAgainOnResume() throws Exception
	{
		AdKitHost host = launch();
		LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
		host.mAdKit.pause();
		// Pausing removes the helper as a location listener, and resuming registers it again.
		assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(AdKitHelper.getInstance()));
		host.mAdKit.resume();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(AdKitHelper.getInstance()));
	}

	@Test
	public void cityIsLookedUpOnConfigAndWhenTheFixMoves() throws Exception
	{
		launch();
		// Without a fix, the city lookup after the config runs with coordinates 0,0.
		waitFor(() -> requested("syndication.geo.example/v1/locations?lat=0.0&lon=0.0"));
		fix(1.25, -2.5);
		// A new fix triggers another lookup with its coordinates, and the served city becomes
		// current.
		waitFor(() -> requested("locations?lat=1.25&lon=-2.5"));
		waitFor(() -> "Springfield".equals(AdKitHelper.getInstance().getCurrentCity()));
	}

	@Test
	public void impressionsAreKeptAcrossPauseAndResume() throws Exception
	{
		AdKitHost host = showAd();
		host.mAdKit.pause();
		assertEquals(TRACKED + "1001", saved(host, "adkit.tracking.info"));
		// Empties the in-memory impressions, so the resume must reload them from preferences for
		// the next pause to save the same entry.
		forgetImpressions();
		host.mAdKit.resume();
		host.mAdKit.pause();
		assertEquals(TRACKED + "1001", saved(host, "adkit.tracking.info"));
	}

	@Test
	public void defaultsServeWhenTheConfigCannotBeHad() throws Exception
	{
		// Resets before the proxy port changes, since reset restarts the stub server.
		reset();
		String port = System.getProperty("http.proxyPort");
		AdKitHost host;
		try (ServerSocket down = new ServerSocket(0))
		{
			// The proxy now points at a socket that accepts one connection and closes it, so the
			// config fetch fails.
			System.setProperty("http.proxyPort", String.valueOf(down.getLocalPort()));
			host = Robolectric.buildActivity(AdKitHost.class).setup().get();
			// the config host accepts, then fails, once the banner is laid out
			down.accept().close();
		}
		finally
		{
			// Restored in finally, so later requests reach the stub server even if the setup
			// throws.
			System.setProperty("http.proxyPort", port);
		}
		waitFor(() -> shown(host) != null);
		// With no config, the caption is one of the built-in slogans.
		assertTrue(List.of("Hungry for Pizza?", "Hungry For Something Tasty?", "Get Your Coffee On", "Bad Hair Day?", "Needs some wheels?",
				"Pimp Your ride").contains(((AdKitHelper.InitialBanner) shown(host)).getCaption().getText().toString()));
		fix(1.25, -2.5);
		waitFor(() -> requested("syndication.geo.example/v1/locations?lat=1.25&lon=-2.5"));
		host.mAdKit.getAd();
		waitFor(() -> shown(host) instanceof AdBannerView);
		// Listings are still fetched for the site ID once a fix gives a city.
		assertTrue(requested("pubapi.listings.example/search-api/search/v1/listings?appid=test-site"));
	}
}
