/*
 * Drives the ad library end to end under Robolectric, against StubServer running as the HTTP
 * proxy. Each test first sets up the state it needs: the static VDO.isInitialized flag, a playlist
 * stored through store, or the AdUtil timing values. It then opens VDOActivity through open or
 * adds a VDOView to a host activity. Finally it waits with until, which sleeps in real time and
 * idles the main looper, for files, views or tracker requests to appear in StubServer.requests().
 * The plist, ad and trackers helpers build the XML text that store parses, and column reads one
 * column back from AdDataStore.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.StubServer;

/** The VDO library's jobs, run as a host app runs them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class VDOTest {

	/**
	 * The page the web-view test opens; the WebView shadow's last loaded URL must equal it.
	 */
	static final String PROMO = "http://ads.elmelia.example/promo/autumn.html";
	/**
	 * A fragment added to an ad's dict; the tests expect every landing-page intent to carry this
	 * string's URL, so the library reads its landing page from the cu key.
	 */
	static final String CU = "<key>cu</key><string>http://shop.elmelia.example/landing</string>";

	/**
	 * The Robolectric application, passed to the store, the parser and the AdUtil file helpers.
	 */
	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Every request the library makes goes through the stub server, so tests can await it by
		// its "GET host/path?query" text.
		StubServer.startAsProxy();
		// Most tests never call VDO.initialize, so the flag is set directly; the tests that need
		// the uninitialized state clear it themselves.
		VDO.isInitialized = true;
		// Every media source reports a 3000 ms duration and no preparation delay. A video
		// therefore ends once the main looper's clock has moved three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Test
	public void initializeSyncsThePlaylistDownloadsItsFilesAndCleansExpiredAds() throws Exception {
		// Cleared so that initialize starts from the uninitialized state, as a fresh host app
		// would.
		VDO.isInitialized = false;
		System.setProperty(AdUtil.PLAYLIST_URL_PROPERTY, "http://ads.elmelia.example/playlist.plist");
		// Seconds, the unit of the playlist and ad times passed to the store below.
		long now = System.currentTimeMillis() / 1000;
		AdDataStore store = new AdDataStore(app).open();
		// An ad whose two times, now-120 and now-60, both lie in the past, so the cleanup step is
		// expected to remove its file.
		store.insertAd(store.insertPlaylist(now - 60), "c0", "old", "banner", "http://ads.elmelia.example/old.png", null,
				"http://shop.elmelia.example/old", now - 120, now - 60, "vdo_old.png", "-", 0);
		store.close();
		// Creates the expired ad's file, so its removal can be observed.
		AdUtil.openOutputStream(app, "vdo_old.png").close();

		VDO.initialize("sync key", app);
		// Passes once all three synced ads have files on disk and the old ad's file is gone,
		// failing after 10 s.
		until(() -> column("localFile").stream().filter(file -> AdUtil.fileExists(app, file)).count() == 3
				&& !AdUtil.fileExists(app, "vdo_old.png"), 10000);

		assertEquals(Arrays.asList("blue", "orange", "clip"), column("adid"));
		// The API key is URL-encoded in the query, with the space becoming %20.
		assertTrue(StubServer.requests().contains("GET ads.elmelia.example/playlist.plist?apiKey=sync%20key"));
		// After the sync, the skip delay holds 2, the value the synced playlist sets.
		assertEquals(2, AdUtil.skipDelaySeconds.get());
	}

	@Test
	public void videoAdPlaysPausesWithTheScreenAndEndsWithItsTracker() throws Exception {
		store(app, plist("600", "", ad("c-end", "preapp", "http://ads.elmelia.example/end.mp4",
				CU + trackers("tae", "http://track.elmelia.example/end?pos={pos}"))));
		// A pre-app video; the activity's helper is a VideoAd, whose player is driven directly
		// below.
		ActivityController<VDOActivity> video = open(VDO.AD_TYPE_PRE_APP_VIDEO);
		VideoAd ad = (VideoAd) video.get().helper;
		// Playback starts only once a surface exists, which Robolectric never creates by itself.
		createSurface(ad.videoView);
		assertTrue(ad.videoView.isPlaying());

		// Pausing and stopping the activity pauses the player; restarting and resuming it plays
		// again.
		video.pause().stop();
		assertFalse(ad.videoView.isPlaying());
		video.restart().resume();
		assertTrue(ad.videoView.isPlaying());

		// Moves the looper clock by the 3000 ms duration set in setUp, so the video completes and
		// the activity finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		until(() -> video.get().isFinishing(), 3000);
		// The {pos} placeholder of the ad's own tracker is filled with 3, the seconds played.
		awaitRequest("track.elmelia.example/end?pos=3");
		// The tae event goes through the base tracker template, giving the event name as the path
		// and ci=c-end as the first query parameter.
		awaitRequest("track.elmelia.example/tae?ci=c-end");
	}

	@Test
	public void videoAdSkipsAfterTheDelayTogglesOnTapAndLearnMoreOpensTheLandingPage() throws Exception {
		// A one-second skip delay keeps the wait short.
		AdUtil.skipDelaySeconds.set(1);
		store(app, plist("600", "", ad("c-skip", "inapp", "http://ads.elmelia.example/skip.mp4",
				CU + trackers("tsk", "http://track.elmelia.example/skip?pos={pos}"))));
		// Wall-clock time before opening, to show that the skip delay runs in real time rather
		// than looper time.
		long shown = System.currentTimeMillis();
		ActivityController<VDOActivity> video = open(VDO.AD_TYPE_IN_APP_VIDEO);
		VideoAd ad = (VideoAd) video.get().helper;
		createSurface(ad.videoView);
		// views maps view names to the ad's widgets.
		Button skip = (Button) ad.views.get("bSkip");
		until(() -> skip.isClickable(), 3000);
		// At least 1000 ms of real time passed before the button became clickable, matching the
		// one-second delay.
		assertTrue(System.currentTimeMillis() - shown >= 1000);
		assertEquals("Skip", skip.getText().toString());

		long t = android.os.SystemClock.uptimeMillis();
		// Each touch-down toggles playback: the first one pauses the player and the second resumes
		// it.
		ad.videoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(ad.videoView.isPlaying());
		ad.videoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(ad.videoView.isPlaying());

		// The tap starts an activity for the cu URL and fires the tcl event through the base
		// tracker.
		ad.views.get("bLearnMore").performClick();
		Intent landing = shadowOf(video.get()).getNextStartedActivity();
		assertEquals("http://shop.elmelia.example/landing", landing.getDataString());
		awaitRequest("track.elmelia.example/tcl?ci=c-skip");

		// Skipping finishes the activity at once. The skip tracker reports pos=0 because the
		// looper clock never advanced in this test.
		skip.performClick();
		assertTrue(video.get().isFinishing());
		awaitRequest("track.elmelia.example/skip?pos=0");
	}

	@Test
	public void webAdBackWalksItsHistoryThenCloses() {
		// A web-view ad opened with PROMO as its URL extra.
		ActivityController<VDOActivity> web = open(VDO.AD_TYPE_WEB_VIEW, PROMO);
		ViewGroup content = web.get().findViewById(android.R.id.content);
		// The WebView is the first child of the first view inside the content frame.
		WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(PROMO, shadowOf(page).getLastLoadedUrl());
		// The shadow WebView keeps no history of its own, so each load is pushed by hand, which
		// leaves two entries after the link below.
		shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
		// The library's client loads the link in the same WebView, so it becomes the last loaded
		// URL.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.adnet.example/next");
		shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
		assertEquals("http://www.adnet.example/next", shadowOf(page).getLastLoadedUrl());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed by going back one history entry. With one entry left,
		// the second back press finishes the activity.
		assertTrue(web.get().onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(web.get().isFinishing());
		web.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(web.get().isFinishing());
	}

	@Test
	public void bannerShowsAdsInTurnWithViewTrackerAndTapOpensTheLandingPage() throws Exception {
		// One second per banner, so the rotation happens within the wait below.
		AdUtil.bannerSec.set(1);
		// Two ads with the same ci but different files, so rotation gives a different currentAd.
		store(app, plist("600", "", ad("c-banner", "banner", "http://ads.elmelia.example/b1.png", CU),
				ad("c-banner", "banner", "http://ads.elmelia.example/b2.png", CU)));
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		VDOView banner = new VDOView(host.get());
		host.get().setContentView(banner);
		// Waits until the banner has added a child and made it visible.
		until(() -> banner.getChildCount() > 0 && banner.getChildAt(0).getVisibility() == View.VISIBLE, 3000);
		AdInfo first = banner.currentAd;
		// Showing an ad fires the tvi event through the base tracker.
		awaitRequest("track.elmelia.example/tvi?ci=c-banner");
		// Rotation replaces currentAd with another object; the comparison is by reference.
		until(() -> banner.currentAd != first, 3000);

		long t = android.os.SystemClock.uptimeMillis();
		// A touch-up on the banner opens the landing page and fires tcl.
		banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("http://shop.elmelia.example/landing", shadowOf(host.get()).getNextStartedActivity().getDataString());
		awaitRequest("track.elmelia.example/tcl?ci=c-banner");
		host.pause().stop().destroy();
	}

	@Test
	public void bannerPassesOverAnAdWhoseImageCannotBeReadAndShowsTheNext() throws Exception {
		while (AdPool.acquire(app) != null) {
			// empties the pool that earlier tests' views left
		}
		// Puts an ad built by VDORulesTest.adWith into the pool ahead of the stored one. Per the
		// test's name its image cannot be read, so the view is expected to pass over it and show
		// c-next.
		AdPool.release(VDORulesTest.adWith("http://track.elmelia.example/unread/view", null));
		store(app, plist("600", "", ad("c-next", "banner", "http://ads.elmelia.example/next.png", CU)));
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		VDOView banner = new VDOView(host.get());
		host.get().setContentView(banner);
		until(() -> banner.getChildCount() > 0, 4000);
		awaitRequest("track.elmelia.example/tvi?ci=c-next");
		host.pause().stop().destroy();
		// Removes the PNG files this test stored.
		for (String file : column("localFile"))
			AdUtil.deleteFile(app, file);
		while (AdPool.acquire(app) != null) {
			// empties the pool the view gave its ad back to
		}
	}

	@Test
	public void beforeInitializeOrWithAnUnknownTypeNothingShows() {
		VDO.isInitialized = false;
		// Before initialization the activity finishes in onCreate, and a new VDOView hides itself.
		assertTrue(open(VDO.AD_TYPE_PRE_APP_VIDEO).get().isFinishing());
		assertEquals(View.GONE, new VDOView(app).getVisibility());
		VDO.isInitialized = true;
		// An ad type the activity does not handle also finishes it in onCreate.
		assertTrue(open(0x1234).get().isFinishing());
	}

	/** Starts VDOActivity; as on Android, one that finishes in onCreate goes no further. */
	static ActivityController<VDOActivity> open(int adType, String... url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VDOActivity.class)
				.putExtra(VDO.INTENT_EXTRA_KEY_AD_TYPE, adType).putExtra(VDO.INTENT_EXTRA_KEY_URL, url.length > 0 ? url[0] : null);
		ActivityController<VDOActivity> controller = Robolectric.buildActivity(VDOActivity.class, intent).create();
		// A controller whose activity finished during create is returned without start, resume or
		// visible.
		return controller.get().isFinishing() ? controller : controller.start().resume().visible();
	}

	/** Robolectric makes no surface: report one as Android would, then let the player prepare. */
	static void createSurface(VideoPlayer player) {
		// The player is a SurfaceView as Robolectric sees it, so its shadow holds the fake holder
		// whose callbacks the player registered.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(player)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// Runs what the callbacks posted, such as preparing and starting playback.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String plist(String valid, String more, String... ads) {
		// The base tracker template uses placeholders the library fills. For example, ev=tcl and
		// ci=c-skip produce a request beginning with the tcl path and ?ci=c-skip. The &amp;
		// entities keep the XML valid.
		return "<plist version=\"1.0\"><dict><key>valid</key><string>" + valid + "</string><key>basetracker</key>"
				+ "<string>http://track.elmelia.example/{ev}?ci={ci}&amp;ai={ai}&amp;at={at}&amp;key={apiKey}&amp;p={pos}</string>"
				+ more + "<key>ads</key><array>" + String.join("", ads) + "</array></dict></plist>";
	}

	static String ad(String ci, String at, String fu, String more) {
		// ai is "a " followed by the file URL's hash code, so ads that share a ci but have
		// different files get different ai values.
		return "<dict><key>ci</key><string>" + ci + "</string><key>ai</key><string>a " + fu.hashCode()
				+ "</string><key>at</key><string>" + at + "</string><key>fu</key><string>" + fu + "</string>" + more + "</dict>";
	}

	static String trackers(String event, String url) {
		// A per-ad tracker list: the event name as the key and a single URL in the array.
		return "<key>" + event + "</key><array><string>" + url + "</string></array>";
	}

	/** Stores a playlist as the syncer does, with the file of each of its ads downloaded. */
	static PlistParser store(Application app, String plist) throws Exception {
		// Constructing the parser already stores the playlist, so localFile can be listed right
		// after.
		PlistParser parser = new PlistParser(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)), app);
		for (String file : column("localFile"))
			try (OutputStream out = AdUtil.openOutputStream(app, file)) {
				// Each file gets a real 320×48 PNG, so the banner can decode it.
				Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		return parser;
	}

	static List<String> column(String name) {
		// A fresh store is opened and closed on each call, along with its cursor; the values come
		// in getAllAds order.
		AdDataStore store = new AdDataStore(RuntimeEnvironment.getApplication()).open();
		Cursor ads = store.getAllAds();
		List<String> values = new ArrayList<String>();
		while (ads.moveToNext())
			values.add(ads.getString(ads.getColumnIndexOrThrow(name)));
		ads.close();
		store.close();
		return values;
	}

	static void awaitRequest(String start) throws InterruptedException {
		// Matches on the start of the request line, so extra query parameters after the prefix do
		// not matter.
		until(() -> StubServer.requests().stream().anyMatch(r -> r.startsWith("GET " + start)), 5000);
	}

	/** Lets real time pass for the library's timers and threads, running what they post to the UI thread. */
	static void until(BooleanSupplier done, long ms) throws InterruptedException {
		// Checks the condition before each 20 ms step, so a condition that is already true returns
		// at once. Only the sleeps are counted, so the real wait can exceed ms.
		for (long waited = 0; !done.getAsBoolean(); waited += 20) {
			assertTrue("timed out", waited < ms);
			settle(20);
		}
	}

	static void settle(long ms) throws InterruptedException {
		// The sleep gives background threads real time, and idle then runs what they posted to the
		// UI thread.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
