/*
 * Robolectric tests that build playlists with VDOTest's helpers, store them through PlistParser,
 * and check which ads are kept, how AdPool hands them out, and which tracker requests reach the
 * StubServer proxy. Each test starts from the Robolectric application, a running proxy and the API
 * key "pub key". AdUtil and AdType keep settings in static fields and the pool keeps ads across
 * tests, so tests that rely on a clean state clear or reset it first.
 */
package com.elmelia.client.android;

import static com.elmelia.client.android.VDOTest.CU;
import static com.elmelia.client.android.VDOTest.ad;
import static com.elmelia.client.android.VDOTest.awaitRequest;
import static com.elmelia.client.android.VDOTest.column;
import static com.elmelia.client.android.VDOTest.plist;
import static com.elmelia.client.android.VDOTest.store;
import static com.elmelia.client.android.VDOTest.trackers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.elmelia.client.android.AdUtil.TrackEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** The rules the VDO jobs rest on: playlist parsing and validation, ad choice and expiry, tracker URLs. */
@RunWith(RobolectricTestRunner.class)
public class VDORulesTest {

	/**
	 * Its hashCode goes into the expected ai parameter of generated tracker URLs.
	 */
	static final String FU = "http://ads.elmelia.example/rules/";

	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StubServer.startAsProxy();
		// The space makes the key show up as "pub%20key" in expected tracker URLs.
		VDO.apiKey = "pub key";
	}

	@Test
	public void playlistStoresValidAdsWithExpandedTrackersAndRejectsBadAdsAlone() throws Exception {
		// Of four ads only c-ok survives: c-nocu is built without CU, c-type has type video, and
		// c-window has vf equal to vt; rejecting them does not stop c-ok from being stored.
		PlistParser parser = store(app, plist("120", "",
				ad("c-ok", "banner", FU + "ok.png", CU + trackers("tcl", "http://track.elmelia.example/own/{ev}/{ci}")),
				ad("c-nocu", "banner", FU + "nocu.png", ""),
				ad("c-type", "video", FU + "type.png", CU),
				ad("c-window", "banner", FU + "window.png", CU + "<key>vf</key><string>60</string><key>vt</key><string>60</string>")));

		assertEquals(120, parser.getValidSeconds());
		assertEquals(Arrays.asList("c-ok"), column("cid"));
		AdInfo ad = PlistParser.findRandomAd(app, AdType.banner, false);
		// The doubled %% survive String.format as %20, %s becomes the event name, and {pos} is
		// left unexpanded.
		String base = "http://track.elmelia.example/%s?ci=c-ok&ai=a%%20" + (FU + "ok.png").hashCode() + "&at=banner&key=pub%%20key&p={pos}";
		assertEquals(Arrays.asList(String.format(base, "tvi")), ad.trackers.get(TrackEvent.tvi));
		// Compared as sets, since the order of the generated and the ad's own tcl tracker is not
		// asserted; the own tracker gets {ev}=tcl and {ci}=c-ok.
		assertEquals(new HashSet<String>(Arrays.asList(String.format(base, "tcl"), "http://track.elmelia.example/own/tcl/c-ok")),
				new HashSet<String>(ad.trackers.get(TrackEvent.tcl)));
	}

	@Test
	public void brokenPlaylistsThrowAndOnesWithoutAGoodAdGetNoValidity() throws Exception {
		assertThrows(PlistParser.PlistException.class, () -> store(app, "<dict></dict>"));
		assertThrows(PlistParser.PlistException.class, () -> store(app, "<plist version=\"1.0\"><dict></dict></plist>"));
		// A playlist whose only ad is rejected gets validity 0, while a negative "-5" comes back
		// as 600.
		assertEquals(0, store(app, plist("120", "", ad("c-bad", "banner", FU + "bad.png", ""))).getValidSeconds());
		assertEquals(600, store(app, plist("-5", "", ad("c-good", "banner", FU + "good.png", CU))).getValidSeconds());
	}

	@Test
	public void anAdThatFailsToBuildRollsThePlaylistBackAndLeavesTheStoreUsable() throws Exception {
		// The integer inside tcl makes building c-cast throw, and c-first from the same playlist
		// is not kept either, as the next store shows only c-after.
		assertThrows(ClassCastException.class, () -> store(app, plist("120", "", ad("c-first", "banner", FU + "first.png", CU),
				ad("c-cast", "banner", FU + "cast.png", CU + "<key>tcl</key><array><integer>7</integer></array>"))));
		assertEquals(120, store(app, plist("120", "", ad("c-after", "banner", FU + "after.png", CU))).getValidSeconds());
		assertEquals(Arrays.asList("c-after"), column("cid"));
	}

	@Test
	public void channelSettingsApplyAtOnceAndAreReadBackOnInitialize() throws Exception {
		store(app, plist("120", "<key>chsettings</key><dict><key>skipsec</key><integer>4</integer><key>chid</key><integer>9</integer>"
				+ "<key>maxcached</key><dict><key>preapp</key><integer>3</integer></dict></dict>",
				ad("c-ch", "preapp", FU + "ch.mp4", CU)));
		assertEquals(4, AdUtil.skipDelaySeconds.get());

		// Zeroing the statics (and setting weight 2 instead of 3) means the asserts after
		// initialize only pass if the values are read back from what store saved.
		AdUtil.skipDelaySeconds.set(0);
		AdUtil.chId.set(0);
		AdType.preapp.weight.set(2);
		AdUtil.initialize(app);
		assertEquals(4, AdUtil.skipDelaySeconds.get());
		assertEquals(9, AdUtil.chId.get());
		assertEquals(3, AdType.preapp.weight.get());
	}

	@Test
	public void poolHandsBackReleasedAdsFirstElseACurrentReadyBanner() throws Exception {
		while (AdPool.acquire(app) != null) {
			// empties the pool that earlier tests' views left
		}
		// c-later's window begins 600 s ahead and c-over's has ended, so only c-now qualifies, and
		// five acquires in a row all return it.
		store(app, plist("600", "",
				ad("c-later", "banner", FU + "later.png", CU + "<key>vf</key><string>600</string><key>vt</key><string>1200</string>"),
				ad("c-over", "banner", FU + "over.png", CU + "<key>vf</key><string>-60</string><key>vt</key><string>0</string>"),
				ad("c-now", "banner", FU + "now.png", "<key>cu</key><string>http://shop.elmelia.example/now</string>")));
		for (int i = 0; i < 5; i++)
			assertEquals("http://shop.elmelia.example/now", AdPool.acquire(app).canvasUrl);

		AdInfo kept = AdPool.acquire(app);
		AdInfo spent = AdPool.acquire(app);
		// With no time left the released ad is not handed back; kept comes back first, and the
		// next acquire builds a new object from the store.
		spent.remainingMs = 0;
		AdPool.release(spent);
		AdPool.release(kept);
		assertSame(kept, AdPool.acquire(app));
		AdInfo fromStore = AdPool.acquire(app);
		assertFalse(fromStore == spent || fromStore == kept);

		// Once the only current banner's file is gone, the pool has nothing to hand out.
		AdUtil.deleteFile(app, fromStore.fileName);
		assertNull(AdPool.acquire(app));
	}

	@Test
	public void viewTrackersGoOnlyForAFirstShowingClickTrackersAlways() throws Exception {
		// Lowering remainingMs by one marks the ad as already shown, so its view tracker is
		// skipped while its click tracker is still sent.
		AdInfo shownBefore = adWith("http://track.elmelia.example/pool/again", "http://track.elmelia.example/pool/click");
		shownBefore.remainingMs -= 1;
		AdPool.sendTrackers(shownBefore, TrackEvent.tvi);
		AdPool.sendTrackers(shownBefore, TrackEvent.tcl);
		AdPool.sendTrackers(adWith("http://track.elmelia.example/pool/first {x}", null), TrackEvent.tvi);

		awaitRequest("track.elmelia.example/pool/click?pos=-1");
		// The space and braces of the first-showing tracker are percent-encoded and "?pos=-1" is
		// appended.
		awaitRequest("track.elmelia.example/pool/first%20%7Bx%7D?pos=-1");
		// Checked only after the later requests have arrived, so a sent "again" request would
		// already be recorded.
		assertFalse(StubServer.requests().stream().anyMatch(r -> r.contains("pool/again")));
	}

	static AdInfo adWith(String view, String click) {
		HashMap<TrackEvent, List<String>> trackers = new HashMap<TrackEvent, List<String>>();
		trackers.put(TrackEvent.tvi, Arrays.asList(view));
		trackers.put(TrackEvent.tcl, Arrays.asList(click));
		return new AdInfo(new PlistParser(), "unused.png", null, trackers, "http://shop.elmelia.example/");
	}
}
