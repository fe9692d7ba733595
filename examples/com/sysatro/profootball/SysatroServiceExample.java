/*
 * Runs the widget service's features end to end under Robolectric. start() builds the service and
 * activity, finishes the page load, then takes the IWidgetService and IWidgetManager objects
 * registered on the WebView; the test calls them directly. restart() tears both down and clears
 * three static singletons by reflection, so data seen afterwards must come back from files. Work
 * done in the background shows up as messages, which drainMessages reads once the app has loaded
 * javascript:widget.onmessage(); into the WebView. last() picks this host's requests out of the
 * stub server's log.
 */
package com.sysatro.profootball;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.sysatro.IMessage;
import com.sysatro.IWidget;
import com.sysatro.IWidgetManager;
import com.sysatro.IWidgetService;
import com.sysatro.IWidgetStore;
import com.sysatro.IWidgetStoreEnum;
import com.sysatro.IXMLHttpRequest;
import com.sysatro.service.BufferedInputStream;
import com.sysatro.service.Fetcher;
import com.sysatro.service.WidgetService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.DataProvider;
import stubs.StubServer;

/**
 * Starts the widget runtime app and runs every job of WidgetService and the objects it hands out,
 * calling them as page script would: through the "IWidgetService" and "IWidgetManager" objects
 * given to the WebView. The stand-in www.widgets.sysatro.example serves the widget packages and
 * data; the run prints what each call gives back and what the stand-in was asked.
 */
@RunWith(RobolectricTestRunner.class)
public class SysatroServiceExample {
	/**
	 * Serves three roles: the host of SITE, the authority DataProvider is registered under, and
	 * the directory name below stubs/data.
	 */
	static final String HOST = "www.widgets.sysatro.example";
	static final String SITE = "http://" + HOST + "/";

	/**
	 * The controllers and both interfaces are replaced on every start(), so references kept across
	 * restart() point at the old instances.
	 */
	Application app;
	ActivityController<SysatroTestActivity> activity;
	ServiceController<WidgetService> service;
	IWidgetService ws;
	IWidgetManager wm;

	@Test
	public void run() throws Exception {
		// Must run before the service exists, so its fetches reach the stub server.
		StubServer.startAsProxy();
		app = RuntimeEnvironment.getApplication();
		// Android: what the device has (a SIM, a GPS fix, another app sharing widget packages)
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		// The telephony shadow values are set before the service is created.
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("310150123456789");
		shadowOf(tm).setDeviceSoftwareVersion("01");
		shadowOf(tm).setNetworkCountryIso("us");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9008);
		fix.setLongitude(-75.1675);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled and given a fix before the service starts, so the fix is already the
		// provider's last known location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);
		// Registers DataProvider under HOST, the authority installFromContentProvider(HOST) reads
		// from below.
		Robolectric.setupContentProvider(DataProvider.class, HOST);
		// Routes android.util.Log output to stdout, so the flag test below is visible in the
		// printout.
		ShadowLog.stream = System.out;

		start("first start");
		ws.setLoggingFlag(1);
		ws.logDebug("SysatroServiceExample", "logging on: this line shows");
		ws.setLoggingFlag(0);
		ws.logError("SysatroServiceExample", "logging off: this line does not show");
		System.out.println("device info: " + ws.getDeviceInfo());
		System.out.println("location info: " + ws.getLocationInfo());

		System.out.println("\n== installs (each followed by loadFromUnpacked)");
		// Each install is followed by loadFromUnpacked, so the printout shows which widget the
		// unpacked files now hold.
		wm.installFromUrl(SITE + "widget.wgz");
		show("installFromUrl", wm.loadFromUnpacked());
		wm.installFromAsset("widget.wgz");
		show("installFromAsset", wm.loadFromUnpacked());
		File external = new File(Environment.getExternalStorageDirectory(), "scores.wgz");
		// REPLACE_EXISTING keeps a second run from failing on the file the first one left in
		// external storage.
		Files.copy(new File("stubs/data/" + HOST + "/widget.wgz").toPath(), external.toPath(), StandardCopyOption.REPLACE_EXISTING);
		wm.installFromExternal(external.getPath());
		show("installFromExternal " + external, wm.loadFromUnpacked());
		wm.installFromAsset("widget.wgz");
		wm.installFromContentProvider(HOST);
		show("installFromContentProvider content://" + HOST + "/widget.wgz", wm.loadFromUnpacked());
		show("loadFromBootstrap", wm.loadFromBootstrap());
		wm.installFromUrl(SITE + "no-such.wgz");
		// Only the plus id is printed, to show which widget remains loaded after the failed
		// download.
		System.out.println("installFromUrl of a path the stand-in doesn't serve, then loadFromUnpacked: "
				+ wm.loadFromUnpacked().getPlusId());
		System.out.println("listWidgetIds: " + wm.listWidgetIds());

		IWidget scores = wm.getWidgetById("com.sysatro.scores");
		System.out.println("\n== the scores widget");
		System.out.println("metadata: " + scores.getName() + " / " + scores.getDesc() + " / by " + scores.getAuthorName()
				+ " <" + scores.getAuthorEmail() + "> " + scores.getAuthorUrl() + " / version " + scores.getVerName()
				+ " (" + scores.getVerMajor() + "." + scores.getVerMinor() + ") / subscriber " + scores.getSubscriberType()
				+ " / features " + scores.getFeatures() + " / update " + scores.getUpdateUrl());
		System.out.println("icon: " + scores.getIcon() + " (" + new File(scores.getIcon()).length() + " bytes)\ncontent: "
				+ scores.getContent() + " at " + scores.getContentPath() + " (" + new File(scores.getContentPath()).length() + " bytes)");
		System.out.println("content URL: " + scores.getContentUrl() + "\nbase URL: " + scores.getBaseUrl());
		System.out.println("index HTML:\n" + scores.getIndexHTML());
		// An empty id is looked up to print what getWidgetById returns when nothing matches.
		System.out.println("getWidgetById(\"\"): " + wm.getWidgetById(""));

		System.out.println("\n== checkForUpdate, then installFromUpdate");
		wm.checkForUpdate(scores);
		// Advances the looper clock by 10 seconds and runs every task due in that time, including
		// the delayed work of checkForUpdate.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// File.length() gives 0 when update.wgz does not exist, so 0 here means nothing was
		// downloaded.
		System.out.println("after 10 s, files/update.wgz: " + new File(app.getFilesDir(), "update.wgz").length() + " bytes");
		wm.installFromUpdate();
		show("installFromUpdate", wm.loadFromUnpacked());

		// Restarted before the store section, so the widget is loaded fresh from the files the
		// update installed.
		restart();
		scores = wm.getWidgetById("com.sysatro.scores");
		System.out.println("\n== record stores and settings of com.sysatro.scores");
		IWidgetStore favourites = scores.openStore("favourites");
		int eagles = favourites.addRecord("Eagles");
		int bears = favourites.addRecord("Bears");
		int lions = favourites.addRecord("Lions");
		favourites.setRecord(bears, "Bears (away)");
		favourites.deleteRecord(lions);
		// Prints the ids addRecord handed out, the count and ids left after the set and the
		// delete, and what getRecord returns for an id that was never added.
		System.out.println("added " + eagles + ", " + bears + ", " + lions + "; set " + bears + "; deleted " + lions
				+ ": " + favourites.getNumRecords() + " records, ids " + favourites.getRecordIds()
				+ ", record " + eagles + " \"" + favourites.getRecord(eagles) + "\", missing record 99: " + favourites.getRecord(99));
		IWidgetStoreEnum e = favourites.enumerateRecords();
		while (e.hasNextElement())
			System.out.println("  enumerated: " + e.nextRecord());
		// destroy() ends the enumeration before close() ends the store.
		e.destroy();
		favourites.close();
		scores.openStore("scratch").addRecord("gone soon");
		System.out.println("stores " + scores.listStores() + ", scratch exists " + scores.storeExists("scratch"));
		scores.deleteStore("scratch");
		System.out.println("after deleteStore: " + scores.listStores() + ", scratch exists " + scores.storeExists("scratch"));
		scores.setSetting("team", "Eagles");
		scores.setSetting("tmp", "x");
		scores.removeSetting("tmp");
		wm.setGlobalSetting("units", "metric");
		wm.setGlobalSetting("tmp", "x");
		wm.removeGlobalSetting("tmp");
		System.out.println("setting team=" + scores.getSetting("team") + ", tmp=" + scores.getSetting("tmp")
				+ "; global units=" + wm.getGlobalSetting("units") + ", tmp=" + wm.getGlobalSetting("tmp"));

		System.out.println("\n== XMLHttpRequest");
		IXMLHttpRequest local = ws.getXMLHttpRequest();
		// Arguments are method, URL, async flag (0 here, synchronous), user and password. This
		// call passes the literal string "undefined" for both credentials, and the next call
		// passes null.
		local.open("GET", "data/teams.json", 0, "undefined", "undefined");
		local.send(null);
		System.out.println("sync GET data/teams.json (widget file): " + local.getStatusCode() + " " + local.getResponseText().trim());
		local.open("GET", "data/none.json", 0, null, null);
		local.send(null);
		System.out.println("sync GET data/none.json: " + local.getStatusCode() + " \"" + local.getResponseText() + "\"");
		// Reads whatever messages the synchronous requests queued, so they don't show up under the
		// asynchronous request.
		drainMessages();
		IXMLHttpRequest async = wm.getXMLHttpRequest();
		async.open("GET", SITE + "feed.json", 1, null, null);
		async.setRequestHeader("Accept", "application/json");
		// With the async flag 1, send returns at once; the outcome arrives later as a queued
		// message.
		async.send(null);
		// Polls until a message with this id is seen.
		waitForMessage(0x1003);
		System.out.println("async request " + async.getRequestId() + ": " + async.getStatusCode() + " " + async.getResponseText().trim()
				+ "\n  Content-Type: " + async.getResponseHeader("Content-Type") + "\n  Set-Cookie: " + async.getResponseHeader("Set-Cookie"));
		IXMLHttpRequest next = ws.getXMLHttpRequest();
		next.open("GET", SITE + "scores.json", 0, null, null);
		next.send(null);
		System.out.println("next, sync GET scores.json: " + next.getStatusCode() + " " + next.getResponseText().trim()
				+ "\n  stand-in got: " + last());
		// The same object is reopened for a POST with credentials and a body, to a path the stub
		// server has no file for.
		next.open("POST", SITE + "missing.json", 0, "fan", "secret");
		next.send("team=Eagles");
		System.out.println("sync POST to a path the stand-in doesn't serve: " + next.getStatusCode() + ", stand-in got: " + last());
		drainMessages();
		next.close();
		System.out.println("after close, response text: " + next.getResponseText());
		IXMLHttpRequest aborted = ws.getXMLHttpRequest();
		aborted.open("GET", SITE + "scores.json", 1, null, null);
		aborted.send(null);
		// abort comes right after send, and the 500 ms sleep lets the request's thread settle
		// before its status is read.
		aborted.abort();
		Thread.sleep(500);
		System.out.println("aborted request " + aborted.getRequestId() + ", status " + aborted.getStatusCode() + ", messages:");
		drainMessages();

		System.out.println("\n== cache: the service's HTTP client keeps standings.json (Expires 2038), page script asks for it");
		BufferedInputStream kept = Fetcher.fetch(SITE + "standings.json", null, null, false, false, false);
		System.out.println("fetched and kept: " + new String(kept.getBuffer()).trim() + "; stand-in got: " + last());
		// last() hands back a String from the request log, so if no newer request for HOST is
		// logged, == below compares it with this same object and gives true.
		String before = last();
		IXMLHttpRequest cached = ws.getXMLHttpRequest();
		cached.open("GET", SITE + "standings.json", 0, null, null);
		cached.send(null);
		System.out.println("XMLHttpRequest: " + cached.getStatusCode() + " " + cached.getResponseText().trim()
				+ "; the stand-in got nothing new: " + (last() == before));
		drainMessages();

		System.out.println("\n== postMessage from a background thread");
		// postMessage is called from a second thread and joined. A non-idle main looper afterwards
		// shows the delivery was posted to the UI thread, not run on the caller's.
		Thread poster = new Thread(() -> {
			try {
				ws.postMessage(new IMessage.Stub() {
					public int getMessageId() { return 7; }
					public String getMessageData() { return "kick-off"; }
				});
			} catch (Exception err) {
				err.printStackTrace();
			}
		});
		poster.start();
		poster.join();
		System.out.println("posted; the UI thread has work queued: " + !shadowOf(Looper.getMainLooper()).isIdle()
				+ "; then it runs and the page gets:");
		drainMessages();

		System.out.println("\n== pause, resume, playMedia");
		ws.pause();
		ws.resume();
		ws.playMedia(SITE + "clip.mp4");
		// Lists the files written to files/rms by the time of the listing.
		System.out.println("after pause, files/rms: " + String.join(" ", new File(app.getFilesDir(), "rms").list()));

		// After this restart the statics are empty, so the records and settings read back come
		// from what pause wrote to disk.
		restart();
		IWidget again = wm.getWidgetById("com.sysatro.scores");
		IWidgetStore favs = again.openStore("favourites");
		System.out.println("favourites: ids " + favs.getRecordIds() + ", record " + eagles + " \"" + favs.getRecord(eagles)
				+ "\", record " + bears + " \"" + favs.getRecord(bears) + "\"");
		System.out.println("setting team=" + again.getSetting("team") + ", global units=" + wm.getGlobalSetting("units"));
		IXMLHttpRequest after = ws.getXMLHttpRequest();
		after.open("GET", SITE + "scores.json", 0, null, null);
		after.send(null);
		// last() shows whether this request after the restart reached the stub server.
		System.out.println("GET scores.json: " + after.getStatusCode() + ", stand-in got: " + last());

		System.out.println("\n== uninstall com.sysatro.scores");
		// Prints uninstall's return value, then checks on disk whether the widget's record file
		// and unpacked config.xml are still there.
		System.out.println("uninstall: " + wm.uninstall("com.sysatro.scores") + ", listWidgetIds " + wm.listWidgetIds()
				+ ", files/rms/com.sysatro.scores.rms exists " + new File(app.getFilesDir(), "rms/com.sysatro.scores.rms").exists()
				+ ", files/content/config.xml exists " + new File(app.getFilesDir(), "content/config.xml").exists());
		System.out.println("uninstall of an unknown id: " + wm.uninstall("com.example.none"));
		restart();
		// A final restart, then both controllers are destroyed at the end of the test.
		activity.pause().stop().destroy();
		service.destroy();
	}

	/** Android starts the app: the service the activity binds, then the activity; the engine loads the page. */
	void start(String what) throws Exception {
		Intent bind = new Intent(app, WidgetService.class);
		// The service is only created, never started. The next line registers its binder so that
		// the activity's bindService connects to this instance.
		service = Robolectric.buildService(WidgetService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetService.class), service.get().onBind(bind));
		activity = Robolectric.buildActivity(SysatroTestActivity.class).setup();
		// Runs the bind callback and posted startup work before the recorded page load is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView()).getLastLoadDataWithBaseURL();
		// Robolectric's WebView fires no load events, so onPageFinished is sent for the base URL
		// the activity loaded.
		shadowOf(webView()).getWebViewClient().onPageFinished(webView(), page.baseUrl);
		shadowOf(Looper.getMainLooper()).idle();
		// Both interfaces are read again from the new WebView, since each start builds a new
		// activity.
		ws = (IWidgetService) shadowOf(webView()).getJavascriptInterface("IWidgetService");
		wm = (IWidgetManager) shadowOf(webView()).getJavascriptInterface("IWidgetManager");
		System.out.println("== " + what + ": the page shows " + activity.get().getWidget().getPlusId() + " "
				+ activity.get().getWidget().getVerName() + " from " + page.baseUrl);
	}

	/** The app ends (activity and service destroyed, the process and its static state gone) and starts again. */
	void restart() throws Exception {
		activity.pause().stop().destroy();
		service.destroy();
		// Teardown happens first, then the statics are cleared: {"Cookies", "m_instance"} sets
		// com.sysatro.service.Cookies.m_instance to null, so the next start rebuilds that object.
		for (String[] f : new String[][] { { "RecordStore", "s_manifest" }, { "Cookies", "m_instance" }, { "Cache", "m_instance" } }) {
			Field field = Class.forName("com.sysatro.service." + f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		System.out.println();
		start("restart");
	}

	WebView webView() {
		// Always read through the current controller, so it stays valid after restart().
		return activity.get().getWebView();
	}

	/** The last request the stand-in got for the widgets host (the app's map asks for tiles meanwhile). */
	static String last() {
		String last = null;
		// Keeps the latest logged request that mentions HOST. It returns null if none does.
		for (String r : StubServer.requests())
			last = r.contains(HOST) ? r : last;
		return last;
	}

	static void show(String how, IWidget w) throws Exception {
		System.out.println(how + " -> " + w.getPlusId() + " " + w.getVerName() + " \"" + w.getName() + "\"");
	}

	/** The UI thread runs what was posted; after "javascript:widget.onmessage();" the page drains the queue. */
	boolean drainMessages(int id) throws Exception {
		// Returns false without reading the queue unless the WebView's last URL is exactly the
		// onmessage callback. Otherwise it reads getMessage until null and reports whether any
		// message had this id: asked for id 7, a queue holding 5 then 7 gives true.
		shadowOf(Looper.getMainLooper()).idle();
		if (!"javascript:widget.onmessage();".equals(shadowOf(webView()).getLastLoadedUrl()))
			return false;
		boolean seen = false;
		for (IMessage m; (m = ws.getMessage()) != null; seen |= m.getMessageId() == id)
			System.out.print("  message 0x" + Integer.toHexString(m.getMessageId()) + " \"" + m.getMessageData() + "\"\n");
		return seen;
	}

	void drainMessages() throws Exception {
		// Id 0 is passed only so that the queued messages get printed; the result is ignored.
		drainMessages(0);
	}

	void waitForMessage(int id) throws Exception {
		// Up to 100 tries 50 ms apart, about 5 seconds. It returns without error if the id never
		// arrives.
		for (int i = 0; i < 100 && !drainMessages(id); i++)
			Thread.sleep(50);
	}
}
