package com.sysatro.profootball;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sysatro.IWidgetService;
import com.sysatro.service.WidgetService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

/**
 * Starts the widget runtime app, then drives every native screen and page-script object the way
 * the widget's page script would: each call is made on a background thread (the WebView's bridge
 * thread) on the objects the WebView was given. Between calls it does only what Android, the
 * WebView engine and the user would: run the main looper, finish page loads, deliver a location
 * fix, open the camera surface, tap. It prints each javascript: URL the app gives the WebView and
 * writes target/sysatro-<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysatroScreensExample {
	private static final String IMAGES = "http://images.sysatro.example/";
	private SysatroTestActivity activity;
	private WebView webView;
	private String lastUrl;

	@Test
	public void screens() throws Exception {
		StubServer.startAsProxy();
		System.setProperty("sysatro.social.www", "http://signin.sysatro.example/");
		System.setProperty("sysatro.social.rest", "http://signin.sysatro.example/restserver.php/");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Intent bind = new Intent(app, WidgetService.class);
		WidgetService service = Robolectric.buildService(WidgetService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetService.class), service.onBind(bind));
		activity = Robolectric.buildActivity(SysatroTestActivity.class).setup().get();
		webView = activity.getWebView();
		idle();
		pageLoaded();

		step("== widget selector: menu \"Select Widget\", type the stand-in's widget URL, Go");
		chooseMenu("Select Widget");
		shot("selector");
		select("http://widgets.sysatro.example/screens.wgz");

		step("== list");
		call("ISysatroListView", "show");
		System.out.println("empty list shown, getSize = " + call("ISysatroListView", "getSize"));
		call("ISysatroListView", "add", "Kickoff", "Sunday 1 pm, the widget's own image", "images/kickoff.png");
		call("ISysatroListView", "add", "Stadium", "Gates open at 11, image from the stand-in", IMAGES + "stadium.png");
		call("ISysatroListView", "add", "Tickets", "No image", null);
		System.out.println("getSize = " + call("ISysatroListView", "getSize"));
		shot("list");
		tapItem(R.id.listView, 1);
		call("ISysatroListView", "hide");

		step("== photo grid");
		for (String url : new String[] { "images/kickoff.png", "images/helmet.png", "images/field.png", IMAGES + "stadium.png",
				IMAGES + "crowd.png", IMAGES + "trophy.png", "images/missing.png" })
			call("ISysatroPhotoGrid", "add", url);
		call("ISysatroPhotoGrid", "setColumns", 3);
		call("ISysatroPhotoGrid", "show");
		System.out.println("getSize = " + call("ISysatroPhotoGrid", "getSize") + ", getColumns = " + call("ISysatroPhotoGrid", "getColumns"));
		shot("grid");
		tapItem(R.id.gridView, 4);
		call("ISysatroPhotoGrid", "hide");

		step("== photo gallery");
		call("ISysatroPhotoGallery", "add", "images/field.png", "The field, from the widget");
		call("ISysatroPhotoGallery", "add", IMAGES + "crowd.png", "The crowd, from the stand-in");
		call("ISysatroPhotoGallery", "add", IMAGES + "trophy.png", "The trophy");
		call("ISysatroPhotoGallery", "show");
		frame(); // the layout's first frame adds its gallery
		call("ISysatroPhotoGallery", "setIndex", 1);
		System.out.println("setIndex(1): getIndex = " + call("ISysatroPhotoGallery", "getIndex"));
		call("ISysatroPhotoGallery", "setIndex", 99);
		System.out.println("setIndex(99), past the end: getIndex = " + call("ISysatroPhotoGallery", "getIndex"));
		Thread.sleep(500); // the gallery's loader threads
		shot("gallery");
		TextView caption = (TextView) activity.findViewById(R.id.photoCaption);
		System.out.println("caption \"" + caption.getText() + "\" shown: " + caption.isShown());
		AdapterView<?> gallery = find(activity.findViewById(R.id.galleryLayout), android.widget.Gallery.class);
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		urls();
		System.out.println("after the tap, caption shown: " + caption.isShown());
		call("ISysatroPhotoGallery", "hide");

		step("== navigation bar");
		call("ISysatroNavigationBar", "setColor", "#e01b5e20");
		call("ISysatroNavigationBar", "setTextColor", "#ffffeb3b");
		call("ISysatroNavigationBar", "setTextSize", 0);
		call("ISysatroNavigationBar", "setTextSize", 20);
		call("ISysatroNavigationBar", "setFont", "cursive");
		call("ISysatroNavigationBar", "setFont", "serif");
		call("ISysatroNavigationBar", "setBackgroundImage", IMAGES + "navbar.png");
		call("ISysatroNavigationBar", "setup", "[{\"theType\":\"image\",\"url\":\"images/home.png\",\"id\":\"5\"},{\"theType\":\"space\"},"
				+ "{\"theType\":\"text\",\"label\":\"Scores\"},{\"theType\":\"space\"},{\"theType\":\"segmentedButtons\",\"buttons\":["
				+ "{\"theType\":\"button\",\"label\":\"Day\",\"id\":\"2\"},"
				+ "{\"theType\":\"image\",\"url\":\"" + IMAGES + "star.png\",\"id\":\"4\"}]}]");
		call("ISysatroNavigationBar", "setup", "[{\"theType\":\"text\",");
		call("ISysatroNavigationBar", "show");
		shot("navbar");
		ViewGroup right = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.navbarRight)).getChildAt(0);
		tap(right.getChildAt(0));
		tap(((ViewGroup) activity.findViewById(R.id.navbarLeft)).getChildAt(0));
		call("ISysatroNavigationBar", "hide");

		step("== video");
		call("ISysatroMedia", "play", "rtsp://media.sysatro.example/clip.3gp");
		System.out.println("rtsp URL: video layout shown: " + activity.findViewById(R.id.videoLayout).isShown());
		call("ISysatroMedia", "play", "http://media.sysatro.example/clip.mp4");
		View video = activity.findViewById(R.id.videoView);
		System.out.println("playing " + shadowOf((android.widget.VideoView) video).getVideoURIString() + ", state " + shadowOf((android.widget.VideoView) video).getCurrentVideoState());
		shot("video");
		call("ISysatroMedia", "stop");
		System.out.println("stop: state " + shadowOf((android.widget.VideoView) video).getCurrentVideoState());
		call("ISysatroMedia", "hide");
		System.out.println("hide: video layout shown: " + activity.findViewById(R.id.videoLayout).isShown());

		step("== geolocation (the device's fixes are simulated)");
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.4468, -80.0158, 0));
		System.out.println("getLastKnownPosition = " + call("ISysatroLocation", "getLastKnownPosition"));
		call("ISysatroLocation", "getCurrentPosition", "{\"enableHighAccuracy\":true}");
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.4470, -80.0160, 4));
		idle();
		call("ISysatroLocation", "getCurrentPosition", "{enableHighAccuracy:");
		String watched = lm.getBestProvider(new Criteria(), true);
		call("ISysatroLocation", "watchPosition", 1, "{}");
		shadowOf(lm).simulateLocation(fix(watched, 40.4475, -80.0165, 6));
		idle();
		call("ISysatroLocation", "clearWatch", 1);
		shadowOf(lm).simulateLocation(fix(watched, 40.4480, -80.0170, 6));
		idle();
		System.out.println("a fix after clearWatch (no callback follows)");

		step("== camera");
		call("ISysatroMultimedia", "createCamera");
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.camera);
		SurfaceHolder holder = surface.getHolder();
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
		}
		System.out.println("landscape " + (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) + ", preview running: " + call("ISysatroMultimedia", "isRunning"));
		shot("camera");
		call("ISysatroMultimedia", "takeSnapshot", "goal-line", false);
		System.out.println("written: " + new File(Environment.getExternalStorageDirectory(), "Camera_Images/goal-line.jpg").isFile());
		call("ISysatroMultimedia", "takeSnapshot", "../outside", true);
		call("ISysatroMultimedia", "close");
		System.out.println("closed: preview running " + call("ISysatroMultimedia", "isRunning") + ", surface shown " + surface.isShown());

		step("== cookies");
		System.out.println("getCookie with none = " + call("ISysatroCookieFileManager", "getCookie"));
		call("ISysatroCookieFileManager", "setCookie", "team=red;path=/");
		call("ISysatroCookieFileManager", "setCookie", "seat=12");
		call("ISysatroCookieFileManager", "setCookie", "team=blue");
		System.out.println("getCookie = " + call("ISysatroCookieFileManager", "getCookie"));
		call("ISysatroCookieFileManager", "deleteCookie", "nosuch");
		call("ISysatroCookieFileManager", "deleteCookie", "seat");
		System.out.println("after deleteCookie(seat): " + call("ISysatroCookieFileManager", "getCookie") + ", files/cookies.txt: "
				+ Files.readAllLines(new File(activity.getFilesDir(), "cookies.txt").toPath()));
		call("ISysatroCookieFileManager", "delete");
		System.out.println("after delete: " + call("ISysatroCookieFileManager", "getCookie"));

		step("== social sign-in, post, logout (the sign-in stand-in on signin.sysatro.example)");
		call("ISysatroSocial", "facebookPost", "k3y", "Before signing in", "{}");
		System.out.println("post before sign-in opens a dialog: " + (ShadowDialog.getLatestDialog() != null));
		call("ISysatroSocial", "facebookConnect", "k3y", "s3cret");
		shot("social", ShadowDialog.getLatestDialog());
		userFollows("Sign in");
		call("ISysatroSocial", "facebookConnect", "k3y", "s3cret");
		call("ISysatroSocial", "facebookPost", "k3y", "Go team!", "{\"name\":\"Match day\"}");
		userFollows("Publish");
		call("ISysatroSocial", "facebookLogout");
		call("ISysatroSocial", "facebookConnect", "k3y", "s3cret");
		userFollows("Cancel");

		step("== options menu items added by page script");
		call("IMenu", "add", "scores", "Scores", "images/home.png");
		call("IMenu", "add", "news", "News", null);
		call("IMenu", "add", "shop", "Shop", IMAGES + "star.png");
		call("IMenu", "setEnabled", "news", false);
		call("IMenu", "setEnabled", "nosuch", false);
		chooseMenu("Scores");

		step("== in-app browser");
		call("ISysatroActivity", "openUrlInWebViewExt", "ftp://news.sysatro.example/");
		call("ISysatroActivity", "openUrlInWebViewExt", "http://news.sysatro.example/match.html");
		WebView ext = (WebView) activity.findViewById(R.id.extWebView);
		System.out.println("ext WebView loads " + shadowOf(ext).getLastLoadedUrl());
		shadowOf(ext).getWebViewClient().onPageStarted(ext, shadowOf(ext).getLastLoadedUrl(), null);
		idle();
		System.out.println("page started: progress shown " + activity.findViewById(R.id.progressBarLayout).isShown());
		shadowOf(ext).getWebViewClient().onPageFinished(ext, shadowOf(ext).getLastLoadedUrl());
		shot("browser");
		tap(activity.findViewById(R.id.extButton));
		IWidgetService ws = activity.getWidgetService();
		System.out.println("closed: ext shown " + ext.isShown() + "; page script's IWidgetService.getMessage() id " + ws.getMessage().getMessageId());

		step("== external open (each started activity)");
		PackageInfo other = new PackageInfo();
		other.packageName = "com.sysatro.other";
		other.activities = new ActivityInfo[] { new ActivityInfo() };
		other.activities[0].packageName = other.packageName;
		other.activities[0].name = "com.sysatro.profootball.SysatroTestActivity";
		shadowOf(activity.getPackageManager()).installPackage(other);
		for (String url : new String[] { "http://www.sysatro.example/tickets", "market://details?id=com.sysatro.other",
				"mailto:tickets@sysatro.example?cc=office@sysatro.example&subject=Seats&body=Two", "launch://app?id=com.sysatro.other",
				"launch://app?id=com.sysatro.absent" }) {
			call("ISysatroActivity", "openUrlExternal", url);
			started(url);
		}

		step("== tel: link tapped in the page (the engine asks the app's client)");
		System.out.println("handled by the app: " + shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:5550100"));
		started("tel:5550100");

		step("== widget selector: an unreachable URL, then history, Delete Link, Delete History");
		chooseMenu("Select Widget");
		select("http://nowhere.sysatro.example/gone.wgz");
		System.out.println("dialog: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
		ShadowDialog.getLatestDialog().dismiss();
		chooseMenu("Select Widget");
		ListView history = (ListView) activity.findViewById(R.id.widget_list);
		idle();
		System.out.println("history rows: " + rows(history) + ", files/history.txt: " + Files.readAllLines(new File(activity.getFilesDir(), "history.txt").toPath()));
		shot("selector-history");
		history.showContextMenuForChild(history.getChildAt(0)); // a long press on row 0
		idle();
		ListView contextMenu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		System.out.println("context menu: " + rows(contextMenu) + "; chose Delete Link");
		contextMenu.performItemClick(null, 0, 0);
		idle();
		System.out.println("Delete Link on row 0: " + rows(history));
		chooseMenu("Delete History");
		System.out.println("Delete History: " + rows(history) + ", file exists " + new File(activity.getFilesDir(), "history.txt").exists());
		history.performItemClick(history.getChildAt(0), 0, 0);
		System.out.println("tapping \"No Recent Widgets\": selector still shown " + activity.findViewById(R.id.selectWidgetLayout).isShown());
		select("http://widgets.sysatro.example/screens.wgz");
	}

	/** Calls a page-script object's method on another thread, as the WebView's bridge does. */
	private Object call(String object, String method, Object... args) throws Exception {
		Object target = shadowOf(webView).getJavascriptInterface(object);
		AtomicReference<Object> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		Thread bridge = new Thread(() -> {
			try {
				for (Method m : target.getClass().getMethods())
					if (m.getName().equals(method) && m.getParameterCount() == args.length) {
						m.setAccessible(true);
						result.set(m.invoke(target, args));
						return;
					}
				throw new NoSuchMethodException(object + "." + method);
			} catch (Throwable t) {
				error.set(t);
			}
		}, "JavaBridge");
		bridge.start();
		bridge.join();
		if (error.get() != null)
			throw new RuntimeException(error.get());
		System.out.println(object + "." + method + Arrays.deepToString(args).replace('[', '(').replace(']', ')'));
		idle();
		return result.get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		urls();
	}

	/** Prints the javascript: URL the app gave the WebView since the last look. */
	private void urls() {
		String url = shadowOf(webView).getLastLoadedUrl();
		if (url != null && url != lastUrl)
			System.out.println("  -> page script: " + url);
		lastUrl = url;
	}

	private void step(String title) {
		System.out.println();
		System.out.println(title);
	}

	/** The WebView engine finishes loading the page the app gave it. */
	private void pageLoaded() {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		shadowOf(webView).getWebViewClient().onPageStarted(webView, page.baseUrl, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
		idle();
		System.out.println("page loaded, base " + page.baseUrl + ": " + page.data.substring(page.data.indexOf("<title>")));
	}

	/** The user opens the options menu and picks the item with this title. */
	private void chooseMenu(String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			items.append(" [").append(menu.getItem(i).getTitle()).append(menu.getItem(i).isEnabled() ? "" : ", disabled")
					.append(menu.getItem(i).getIcon() != null ? ", icon" : "").append("]");
		System.out.println("options menu:" + items + "; chose " + title);
		activity.onOptionsItemSelected(menu.findMenuItem(title));
		idle();
	}

	/** The user types a widget URL in the selector and presses Go; the engine loads the page. */
	private void select(String url) {
		((EditText) activity.findViewById(R.id.widget_select_url_txt)).setText(url);
		tap(activity.findViewById(R.id.widget_select_url_go));
		System.out.println("selector shown: " + activity.findViewById(R.id.selectWidgetLayout).isShown());
		pageLoaded();
	}

	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
		return "[" + s + "]";
	}

	private void tap(View view) {
		System.out.println("tap " + (view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : view.getClass().getSimpleName()));
		view.performClick();
		idle();
	}

	private void tapItem(int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		System.out.println("tap item " + position);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		idle();
	}

	/** The user follows the link with this text in the sign-in dialog's page, fetched from the stand-in. */
	private void userFollows(String text) throws Exception {
		WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		String url = shadowOf(page).getLastLoadedUrl();
		WebViewClient client = shadowOf(page).getWebViewClient();
		System.out.println("dialog page " + url);
		client.onPageStarted(page, url, null);
		String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		client.onPageFinished(page, url);
		Matcher link = Pattern.compile("href=\"([^\"]*)\">" + text + "<").matcher(html);
		link.find();
		System.out.println("user follows \"" + text + "\": " + link.group(1));
		client.onPageStarted(page, link.group(1), null);
		idle();
		System.out.println("dialog shown: " + ShadowDialog.getLatestDialog().isShowing());
	}

	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private void started(String url) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction()))
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (intent == null) {
			System.out.println("  " + url + ": nothing started");
			return;
		}
		System.out.println("  " + url + ": " + intent.getAction() + " " + (intent.getData() != null ? intent.getData() : "")
				+ (intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : "")
				+ (intent.hasExtra(Intent.EXTRA_EMAIL) ? " to " + Arrays.toString(intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
						+ " cc " + Arrays.toString(intent.getStringArrayExtra(Intent.EXTRA_CC)) + " subject " + intent.getStringExtra(Intent.EXTRA_SUBJECT) : ""));
	}

	private static Location fix(String provider, double lat, double lon, float verticalAccuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(230);
		l.setAccuracy(12);
		if (verticalAccuracy > 0)
			l.setVerticalAccuracyMeters(verticalAccuracy);
		l.setTime(1760000000000L);
		return l;
	}

	/** One frame drawn, as the device draws the window. */
	private void frame() {
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		idle();
	}

	private void shot(String name) throws Exception {
		shot(name, null);
	}

	private void shot(String name, Dialog dialog) throws Exception {
		idle();
		View root = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/sysatro-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== wrote target/sysatro-" + name + ".png");
	}
}
