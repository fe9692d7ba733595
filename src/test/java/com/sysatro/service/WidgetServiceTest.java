/*
 * Robolectric tests that drive the widget service through its manager, each starting with the stub
 * HTTP server set as the JVM's proxy and a fresh service from ServiceHost. They install packages
 * from an asset, a URL, external storage and a content provider, then read them back with
 * loadFromUnpacked. They check records, stores and settings after ServiceHost.restart(), and the
 * service's XMLHttpRequest, including its messages to the page's WebView. The last tests read
 * device and location info and the logging flag. Files are checked under ServiceHost.file(...) and
 * install steps through ServiceHost.events.
 */
package com.sysatro.service;

import static com.sysatro.service.ServiceHost.events;
import static com.sysatro.service.ServiceHost.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sysatro.IMessage;
import com.sysatro.IWidget;
import com.sysatro.IWidgetManager;
import com.sysatro.IWidgetService;
import com.sysatro.IWidgetStore;
import com.sysatro.IWidgetStoreEnum;
import com.sysatro.IXMLHttpRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.DataProvider;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {
	static final String SITE = "http://www.widgets.sysatro.example/";
	/**
	 * The file StubServer serves for SITE + "widget.wgz", read here from the working directory; it
	 * holds the com.sysatro.scores widget.
	 */
	static final String WGZ = "stubs/data/www.widgets.sysatro.example/widget.wgz";
	IWidgetService ws;
	IWidgetManager wm;

	@Before
	public void start() throws Exception {
		// This must run before the service makes any request, so http.proxyHost/Port send the
		// fixed host to the stub; the server starts once per JVM and its request log is never
		// cleared, so tests check it with contains.
		StubServer.startAsProxy();
		ws = ServiceHost.start();
		wm = ws.getWidgetManager();
	}

	@Test
	public void installFromAssetUnpacksIntoContentAndLoadFromUnpackedReadsIt() throws Exception {
		wm.installFromAsset("widget.wgz");
		// Compared as the whole list, so both the step order and the absence of other entries are
		// fixed.
		assertEquals(Arrays.asList("start", "config.xml", "index.html"), events);
		IWidget w = wm.loadFromUnpacked();
		assertEquals("com.sysatro.widget", w.getPlusId());
		// The ids come back as a JSON array in a string.
		assertEquals("[\"com.sysatro.widget\"]", wm.listWidgetIds());
		assertEquals("Sysatro Widget", wm.getWidgetById("com.sysatro.widget").getName());
	}

	@Test
	public void installFromUrlExternalFileAndContentProviderUnpackThePackage() throws Exception {
		wm.installFromUrl(SITE + "widget.wgz");
		assertEquals("1.0", wm.loadFromUnpacked().getVerName());
		// Emptying content between installs makes each loadFromUnpacked read only the package just
		// installed.
		wipe(file("content"));
		File external = new File(Environment.getExternalStorageDirectory(), "w.wgz");
		// Files.copy throws if the target already exists, so this relies on external storage
		// starting empty in each test.
		Files.copy(new File(WGZ).toPath(), external.toPath());
		wm.installFromExternal(external.getPath());
		assertEquals("com.sysatro.scores", wm.loadFromUnpacked().getPlusId());
		wipe(file("content"));
		// Registered under the host's name as authority, so DataProvider reads from the same
		// stubs/data folder the stub server uses.
		Robolectric.setupContentProvider(DataProvider.class, "www.widgets.sysatro.example");
		wm.installFromContentProvider("www.widgets.sysatro.example");
		assertEquals("com.sysatro.scores", wm.loadFromUnpacked().getPlusId());
		wipe(file("content"));
		// A package the stub data doesn't hold leaves content empty, so loadFromUnpacked gives
		// null.
		wm.installFromUrl(SITE + "none.wgz");
		assertNull(wm.loadFromUnpacked());
	}

	@Test
	public void checkForUpdateDownloadsAfterTenSecondsAndInstallFromUpdateInstallsIt() throws Exception {
		wm.installFromUrl(SITE + "widget.wgz");
		wm.checkForUpdate(wm.loadFromUnpacked());
		// The check is delayed on the main looper: 9 s of virtual time downloads nothing, and the
		// tenth second fires it.
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertFalse(file("update.wgz").exists());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The query carries the installed widget's id and its version 1.0 split into major 1 and
		// minor 0.
		assertTrue(StubServer.requests().contains(
				"GET www.widgets.sysatro.example/update.wgz?platform=android&appid=com.sysatro.scores&vermajor=1&verminor=0"));
		wm.installFromUpdate();
		// Installing consumes update.wgz, and the minor version goes from 0 to 1.
		assertFalse(file("update.wgz").exists());
		assertEquals("1", wm.loadFromUnpacked().getVerMinor());
	}

	@Test
	public void theBootstrapWidgetIsServedFromTheAssets() throws Exception {
		IWidget w = wm.loadFromBootstrap();
		assertEquals("com.sysatro.bootstrap", w.getPlusId());
		assertEquals("file:///android_asset/bootstrapWidget/index.html", w.getContentUrl());
		assertEquals("file:///android_asset/bootstrapWidget", w.getBaseUrl());
		String content = new String(Files.readAllBytes(new File("src/main/assets/bootstrapWidget/index.html").toPath()));
		// The page is the asset's own HTML with a script tag loading widget_base.js put in front.
		assertTrue(w.getIndexHTML().endsWith("widget_base.js'></script>\n" + content));
	}

	@Test
	public void anUnpackedWidgetsPathsAndPageLieInContent() throws Exception {
		wm.installFromUrl(SITE + "widget.wgz");
		IWidget w = wm.loadFromUnpacked();
		assertEquals(file("content/icon.png").getPath(), w.getIcon());
		assertEquals(file("content/index.html").getPath(), w.getContentPath());
		// The page URL goes through the app's content provider, while icon and content paths are
		// plain files.
		assertEquals("content://com.sysatro.profootball.provider/index.html", w.getContentUrl());
		assertTrue(w.getIndexHTML().contains("<script type=\"text/javascript\">\n// each message"));
	}

	@Test
	public void uninstallForgetsTheWidgetAndDeletesItsRecord() throws Exception {
		wm.installFromAsset("widget.wgz");
		wm.loadFromUnpacked();
		// Pausing writes the shown widget's record to rms/<id>.rms.
		ws.pause();
		assertTrue(file("rms/com.sysatro.widget.rms").exists());
		wm.installFromUrl(SITE + "widget.wgz");
		wm.loadFromUnpacked();
		// content/ now holds the scores widget: uninstalling the other one leaves its files
		assertTrue(wm.uninstall("com.sysatro.widget"));
		assertEquals("uninstall com.sysatro.widget", events.get(events.size() - 1));
		assertFalse(file("rms/com.sysatro.widget.rms").exists());
		assertTrue(file("content/config.xml").exists());
		// Uninstalling the widget whose files fill content deletes them as well.
		assertTrue(wm.uninstall("com.sysatro.scores"));
		assertEquals("[]", wm.listWidgetIds());
		assertFalse(file("content/config.xml").exists());
	}

	@Test
	public void getWidgetByIdRebuildsASavedWidgetAndGivesNullWithoutAnId() throws Exception {
		wm.installFromAsset("widget.wgz");
		wm.loadFromUnpacked();
		// The restarted service has only what was saved, so getWidgetById must rebuild the widget
		// from its record.
		wm = ServiceHost.restart().getWidgetManager();
		IWidget w = wm.getWidgetById("com.sysatro.widget");
		assertEquals("Sysatro Widget", w.getName());
		assertEquals("0", w.getVerMinor());
		assertTrue(w.getFeatures().isEmpty());
		assertTrue(w.getIndexHTML().contains("<h1>Sysatro Widget</h1>"));
		assertNull(wm.getWidgetById(""));
	}

	@Test
	public void getWidgetByIdGivesNullForAWidgetNeverSaved() throws Exception {
		assertNull(wm.getWidgetById("com.example.none"));
		assertEquals("[]", wm.listWidgetIds());
	}

	@Test
	public void recordStoresKeepTheirRecordsAcrossARestart() throws Exception {
		wm.installFromAsset("widget.wgz");
		IWidget w = wm.loadFromUnpacked();
		IWidgetStore store = w.openStore("teams");
		// Record ids start at 1 and go up by one per add.
		assertEquals(1, store.addRecord("Eagles"));
		assertEquals(2, store.addRecord("Bears"));
		assertEquals(3, store.addRecord("Lions"));
		store.setRecord(2, "Bears (away)");
		store.deleteRecord(3);
		assertNull(store.getRecord(3));
		IWidgetStoreEnum e = store.enumerateRecords();
		// nextRecord and nextRecordId each move the enumeration on: record 1 gives "Eagles",
		// record 2 gives its id, then nothing is left.
		assertEquals("Eagles", e.nextRecord());
		assertEquals(2, e.nextRecordId());
		assertFalse(e.hasNextElement());
		w.openStore("scratch");
		assertTrue(w.storeExists("scratch"));
		w.deleteStore("scratch");
		assertEquals("[\"teams\"]", w.listStores());
		// A store's file is named <widget id>.<store name>.rms.
		assertTrue(file("rms/com.sysatro.widget.teams.rms").exists());

		store = ServiceHost.restart().getWidgetManager().getWidgetById("com.sysatro.widget").openStore("teams");
		assertEquals("[1,2]", store.getRecordIds());
		assertEquals("Bears (away)", store.getRecord(2));
		// Id 3 was deleted yet the next add gets 4, so deleted ids are not reused and the counter
		// survives a restart.
		assertEquals(4, store.addRecord("Lions"));
	}

	@Test
	public void widgetAndGlobalSettingsAreKeptAcrossARestart() throws Exception {
		wm.installFromAsset("widget.wgz");
		IWidget w = wm.loadFromUnpacked();
		w.setSetting("team", "Eagles");
		w.setSetting("tmp", "x");
		w.removeSetting("tmp");
		wm.setGlobalSetting("units", "metric");
		wm = ServiceHost.restart().getWidgetManager();
		w = wm.loadFromUnpacked();
		assertEquals("Eagles", w.getSetting("team"));
		// A removed setting stays removed after the restart.
		assertNull(w.getSetting("tmp"));
		assertEquals("metric", wm.getGlobalSetting("units"));
	}

	@Test
	public void xmlHttpRequestReadsFilesOfTheShownWidget() throws Exception {
		wm.installFromUrl(SITE + "widget.wgz");
		assertEquals("com.sysatro.scores", ServiceHost.startActivity().getWidget().getPlusId());
		IXMLHttpRequest r = ws.getXMLHttpRequest();
		// A relative URL is read from the shown widget's content; the third argument is 0 here and
		// 1 in the async test below.
		r.open("GET", "data/teams.json", 0, null, null);
		r.send(null);
		assertEquals(200, r.getStatusCode());
		assertEquals("{\"teams\": [\"Eagles\", \"Bears\", \"Lions\"]}\n", r.getResponseText());
		// A path climbing out of content with .. is answered 404.
		r.open("GET", "data/../../shared_prefs/x.xml", 0, null, null);
		r.send(null);
		assertEquals(404, r.getStatusCode());
	}

	@Test
	public void abortWithNoRequestRunningDoesNothing() throws Exception {
		IXMLHttpRequest r = ws.getXMLHttpRequest();
		r.open("GET", SITE + "feed.json", 0, null, null);
		// abort with no request running must not throw, before send, after send or after close;
		// the status stays 200.
		r.abort();
		r.send(null);
		r.abort();
		assertEquals(200, r.getStatusCode());
		r.close();
		r.abort();
	}

	@Test
	public void asyncRequestPostsProgressToThePageAndItsCookiesGoBackNextTime() throws Exception {
		ShadowWebView page = shadowOf(ServiceHost.startActivity().getWebView());
		IXMLHttpRequest r = wm.getXMLHttpRequest();
		r.open("GET", SITE + "feed.json", 1, null, null);
		r.setRequestHeader("Accept", "application/json");
		r.send(null);
		String ids = "";
		// Polls for at most 100 × 50 ms; each round runs the main looper so queued posts land,
		// then drains the message queue. Ids whose data is this request's id are noted in hex, and
		// others as "?".
		for (int i = 0; i < 100 && !ids.endsWith("1003 "); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			for (IMessage m; (m = ws.getMessage()) != null; )
				ids += (m.getMessageData().equals("" + r.getRequestId()) ? Integer.toHexString(m.getMessageId()) : "?") + " ";
		}
		assertEquals("javascript:widget.onmessage();", page.getLastLoadedUrl());
		// Exactly one 1001, one or more 1002, then one 1003.
		assertTrue(ids, ids.matches("1001 (1002 )+1003 "));
		assertEquals(200, r.getStatusCode());
		assertEquals("application/json", r.getResponseHeader("Content-Type"));
		// Both cookies of the response come back on one lower-case set-cookie line joined by ", ".
		assertTrue(r.getAllResponseHeaders().contains("set-cookie: Theme=dark, SessionId=Eagles42; Path=/; Max-Age=86400\r\n"));

		IXMLHttpRequest next = ws.getXMLHttpRequest();
		next.open("GET", SITE + "missing.json", 0, null, null);
		next.send(null);
		assertEquals(404, next.getStatusCode());
		// The next request to the host carries both cookies joined by ";", even though its answer
		// is 404.
		assertTrue(StubServer.requests().contains("GET www.widgets.sysatro.example/missing.json [Cookie: Theme=dark;SessionId=Eagles42]"));
	}

	@Test
	public void postMessageFromAnotherThreadReachesThePageOnTheUiThread() throws Exception {
		ShadowWebView page = shadowOf(ServiceHost.startActivity().getWebView());
		Thread poster = new Thread(() -> {
			try {
				ws.postMessage(new IMessage.Stub() {
					public int getMessageId() {
						return 7;
					}

					public String getMessageData() {
						return "kick-off";
					}
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		poster.start();
		poster.join();
		// After the poster thread ends, work is still queued on the main looper, so the post is
		// handed to the UI thread and not run on the poster.
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:widget.onmessage();", page.getLastLoadedUrl());
		assertEquals("kick-off", ws.getMessage().getMessageData());
		// One read empties the queue.
		assertNull(ws.getMessage());
	}

	@Test
	public void deviceInfoTellsTheSubscriberAndNetworkCountry() throws Exception {
		// Reading the subscriber id needs READ_PHONE_STATE, so it is granted before the shadow
		// values are set.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("310150123456789");
		shadowOf(tm).setNetworkCountryIso("us");
		JSONObject info = new JSONObject(ws.getDeviceInfo());
		assertEquals("310150123456789", info.getString("id"));
		assertEquals("Android", info.getString("platformName"));
		assertEquals("us", info.getString("iso"));
	}

	/**
	 * Enables the GPS provider and delivers one fix at 39.9, -75.17 for getLocationInfo to report.
	 */
	private void simulateFix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(-75.17);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);
	}

	@Test
	public void locationInfoTellsTheLastFix() throws Exception {
		simulateFix();
		JSONObject info = new JSONObject(ws.getLocationInfo());
		assertEquals("39.9", info.getString("latitude"));
		assertEquals("-75.17", info.getString("longitude"));
	}

	/** A geocoder without a network. */
	@Implements(Geocoder.class)
	public static class OfflineGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			throw new IOException("no network");
		}
	}

	@Test
	@Config(shadows = OfflineGeocoder.class)
	public void locationInfoTellsTheLastFixWhenTheGeocoderFails() throws Exception {
		simulateFix();
		// With the geocoder failing, the info holds only latitude and longitude, both as strings.
		assertEquals("{\"latitude\":\"39.9\",\"longitude\":\"-75.17\"}", ws.getLocationInfo());
	}

	@Test
	public void theLoggingFlagSwitchesThePageScriptsLog() throws Exception {
		ws.setLoggingFlag(1);
		ws.logDebug("page", "shown");
		ws.setLoggingFlag(0);
		ws.logError("page", "hidden");
		// Flag 1 logs the debug line, and flag 0 drops even the error line, so tag "page" holds
		// one entry.
		assertEquals(1, ShadowLog.getLogsForTag("page").size());
		assertEquals("shown", ShadowLog.getLogsForTag("page").get(0).msg);
	}

	/**
	 * Deletes depth first because File.delete fails on a folder that still has children; listFiles
	 * gives null for a plain file or a missing path, which ends the recursion.
	 */
	static void wipe(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				wipe(c);
		f.delete();
	}
}
