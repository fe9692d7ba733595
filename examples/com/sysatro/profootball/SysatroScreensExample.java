/*
 * Drives the app's screens under Robolectric by fetching the Java objects the activity registered
 * on its WebView and invoking their methods on a separate thread, the way page script reaches
 * them. After every call the main looper is idled so the UI work the call posted runs, and any new
 * URL handed to the WebView is printed, which shows the javascript: callbacks the app sends back.
 * The helpers play the user (menu picks, taps, typing a URL, following a dialog link) and the
 * engine (page start and finish events). shot() renders the activity window or a dialog into a
 * PNG. Every helper depends on the activity and webView fields that screens() sets first.
 */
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sysatro.service.WidgetService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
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
 * Starts the app and calls the objects the WebView was given on a background thread, as page
 * script does; between calls it does only what Android, the WebView engine and the user would
 * (run the looper, finish page loads, deliver location fixes, open the camera surface, tap).
 * Prints each javascript: URL the app gives the WebView; writes target/sysatro-<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysatroScreensExample {
	/**
	 * Absolute image URLs fetched over the network, mixed with widget-relative paths such as
	 * images/kickoff.png so each screen gets both kinds of source.
	 */
	private static final String IMAGES = "http://images.sysatro.example/";
	private SysatroTestActivity activity;
	private WebView webView;
	/**
	 * Last WebView URL that urls() has seen. It starts null, so the first URL found is printed.
	 */
	private String lastUrl;

	@Test
	public void screens() throws Exception {
		// Started before the app is built so that requests made during startup already reach the
		// stub server.
		StubServer.startAsProxy();
		// Both properties are set before the activity exists, so the social sign-in code finds
		// them when it first runs.
		System.setProperty("sysatro.social.www", "http://signin.sysatro.example/");
		System.setProperty("sysatro.social.rest", "http://signin.sysatro.example/restserver.php/");
		Application app = RuntimeEnvironment.getApplication();
		// Granted up front because the geolocation section later asks the LocationManager for
		// fixes.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Intent bind = new Intent(app, WidgetService.class);
		// The service is created by hand and registered as the binder for its ComponentName,
		// because Robolectric delivers onServiceConnected only for services registered this way.
		WidgetService service = Robolectric.buildService(WidgetService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetService.class), service.onBind(bind));
		activity = Robolectric.buildActivity(SysatroTestActivity.class).setup().get();
		webView = activity.getWebView();
		// Runs the posted bind callbacks, then completes the page load the activity started, so
		// the WebView objects exist before the first call().
		idle();
		pageLoaded();

		System.out.println("\n== widget selector: type the stand-in's widget URL, Go");
		chooseMenu("Select Widget");
		shot("selector");
		select("http://widgets.sysatro.example/screens.wgz");

		System.out.println("\n== list");
		call("ISysatroListView", "show");
		// getSize is called before and after the three adds, so the output shows the count going
		// from its starting value to three more.
		call("ISysatroListView", "getSize");
		call("ISysatroListView", "add", "Kickoff", "Sunday 1 pm (widget's image)", "images/kickoff.png");
		call("ISysatroListView", "add", "Stadium", "Gates at 11 (stand-in image)", IMAGES + "stadium.png");
		call("ISysatroListView", "add", "Tickets", "No image", null);
		call("ISysatroListView", "getSize");
		shot("list");
		// Position 1 is the second added row, "Stadium", whose image comes from IMAGES.
		tapItem(R.id.listView, 1);
		call("ISysatroListView", "hide");

		System.out.println("\n== photo grid");
		for (String url : new String[] { "images/kickoff.png", "images/helmet.png", "images/field.png", IMAGES + "stadium.png",
				IMAGES + "crowd.png", IMAGES + "trophy.png", "images/missing.png" })
			call("ISysatroPhotoGrid", "add", url);
		// Seven items in 3 columns lay out as rows of 3, 3 and 1.
		call("ISysatroPhotoGrid", "setColumns", 3);
		call("ISysatroPhotoGrid", "show");
		call("ISysatroPhotoGrid", "getSize");
		call("ISysatroPhotoGrid", "getColumns");
		shot("grid");
		// Index 4 is the fifth URL added, IMAGES + "crowd.png".
		tapItem(R.id.gridView, 4);
		call("ISysatroPhotoGrid", "hide");

		System.out.println("\n== photo gallery");
		for (String[] a : new String[][] { { "images/field.png", "Field (widget)" }, { IMAGES + "crowd.png", "Crowd (stand-in)" },
				{ IMAGES + "trophy.png", "Trophy" } })
			call("ISysatroPhotoGallery", "add", (Object[]) a);
		call("ISysatroPhotoGallery", "show");
		frame(activity.getWindow().getDecorView()); // the layout's first frame adds its gallery
		call("ISysatroPhotoGallery", "setIndex", 1);
		call("ISysatroPhotoGallery", "getIndex");
		// 99 is past the last of the three items, so the getIndex after it shows which index the
		// gallery keeps.
		call("ISysatroPhotoGallery", "setIndex", 99);
		call("ISysatroPhotoGallery", "getIndex");
		Thread.sleep(500); // the gallery's loader threads
		shot("gallery");
		TextView caption = (TextView) activity.findViewById(R.id.photoCaption);
		System.out.println("caption " + caption.getText() + ", shown " + caption.isShown());
		// The gallery view exists only after frame() drew the layout, as the first child of
		// galleryLayout.
		AdapterView<?> gallery = (AdapterView<?>) ((ViewGroup) activity.findViewById(R.id.galleryLayout)).getChildAt(0);
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		urls();
		System.out.println("after tap: caption shown " + caption.isShown());
		call("ISysatroPhotoGallery", "hide");

		System.out.println("\n== navigation bar");
		// Each pair is a setter name and its one argument. A text size of 0 is sent before 20, and
		// two font names are sent one after the other.
		for (Object[] c : new Object[][] { { "setColor", "#e01b5e20" }, { "setTextColor", "#ffffeb3b" }, { "setTextSize", 0 },
				{ "setTextSize", 20 }, { "setFont", "cursive" }, { "setFont", "serif" }, { "setBackgroundImage", IMAGES + "navbar.png" } })
			call("ISysatroNavigationBar", (String) c[0], c[1]);
		call("ISysatroNavigationBar", "setup", "[{\"theType\":\"image\",\"url\":\"images/home.png\",\"id\":\"5\"},{\"theType\":\"space\"},"
				+ "{\"theType\":\"text\",\"label\":\"Scores\"},{\"theType\":\"space\"},{\"theType\":\"segmentedButtons\",\"buttons\":["
				+ "{\"theType\":\"button\",\"label\":\"Day\",\"id\":\"2\"},"
				+ "{\"theType\":\"image\",\"url\":\"" + IMAGES + "star.png\",\"id\":\"4\"}]}]");
		// A JSON array cut off mid-object, so this second setup receives text that does not parse.
		call("ISysatroNavigationBar", "setup", "[{\"theType\":\"text\",");
		call("ISysatroNavigationBar", "show");
		shot("navbar");
		ViewGroup right = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.navbarRight)).getChildAt(0);
		tap(right.getChildAt(0));
		tap(((ViewGroup) activity.findViewById(R.id.navbarLeft)).getChildAt(0));
		call("ISysatroNavigationBar", "hide");

		System.out.println("\n== video");
		// The rtsp: URL is tried first, and shown() reports whether the video layout appeared for
		// it.
		call("ISysatroMedia", "play", "rtsp://media.sysatro.example/clip.3gp");
		System.out.println("rtsp: video shown " + shown(R.id.videoLayout));
		call("ISysatroMedia", "play", "http://media.sysatro.example/clip.mp4");
		VideoView video = (VideoView) activity.findViewById(R.id.videoView);
		// The VideoView shadow records the URI and the last state requested, so the printed state
		// reflects the app's calls to the view.
		System.out.println("VideoView plays " + shadowOf(video).getVideoURIString() + ", state " + shadowOf(video).getCurrentVideoState());
		shot("video");
		call("ISysatroMedia", "stop");
		call("ISysatroMedia", "hide");
		System.out.println("state " + shadowOf(video).getCurrentVideoState() + ", video shown " + shown(R.id.videoLayout));

		System.out.println("\n== geolocation (simulated fixes)");
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Vertical accuracy 0 makes fix() leave it unset, so this first fix has no vertical
		// accuracy.
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.4468, -80.0158, 0));
		call("ISysatroLocation", "getLastKnownPosition");
		call("ISysatroLocation", "getCurrentPosition", "{\"enableHighAccuracy\":true}");
		// getCurrentPosition above is answered by this later fix, which idle() then delivers to
		// the app's listener.
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.4470, -80.0160, 4));
		idle();
		// The options text is cut off, so this call receives JSON that does not parse.
		call("ISysatroLocation", "getCurrentPosition", "{enableHighAccuracy:");
		// Empty Criteria with enabledOnly true picks an enabled provider, so the watch fixes below
		// go to the provider the app is most likely listening on.
		String watched = lm.getBestProvider(new Criteria(), true);
		call("ISysatroLocation", "watchPosition", 1, "{}");
		shadowOf(lm).simulateLocation(fix(watched, 40.4475, -80.0165, 6));
		idle();
		call("ISysatroLocation", "clearWatch", 1);
		// Sent after clearWatch on the same provider, so any callback that still followed would
		// show in the printed URLs.
		shadowOf(lm).simulateLocation(fix(watched, 40.4480, -80.0170, 6));
		idle();
		System.out.println("a fix after clearWatch (no callback follows)");

		System.out.println("\n== camera");
		call("ISysatroMultimedia", "createCamera");
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.camera);
		SurfaceHolder holder = surface.getHolder();
		// Robolectric's fake SurfaceHolder never creates a surface by itself, so the registered
		// callbacks are run by hand in the device's order: created, then changed.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
		}
		System.out.println("landscape requested: " + (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		call("ISysatroMultimedia", "isRunning");
		shot("camera");
		call("ISysatroMultimedia", "takeSnapshot", "goal-line", false);
		// The snapshot file is looked for under external storage in Camera_Images, named after the
		// first takeSnapshot argument.
		System.out.println("written: " + new File(Environment.getExternalStorageDirectory(), "Camera_Images/goal-line.jpg").isFile());
		call("ISysatroMultimedia", "takeSnapshot", "../outside", true);
		call("ISysatroMultimedia", "close");
		call("ISysatroMultimedia", "isRunning");

		System.out.println("\n== cookies");
		call("ISysatroCookieFileManager", "getCookie");
		for (String[] c : new String[][] { { "setCookie", "team=red;path=/" }, { "setCookie", "seat=12" }, { "setCookie", "team=blue" },
				{ "getCookie" }, { "deleteCookie", "nosuch" }, { "deleteCookie", "seat" } })
			call("ISysatroCookieFileManager", c[0], (Object[]) Arrays.copyOfRange(c, 1, c.length));
		call("ISysatroCookieFileManager", "getCookie");
		// Reads the file the cookie manager keeps under the app's files directory, to show what
		// was written to disk.
		System.out.println("files/cookies.txt: " + Files.readAllLines(new File(activity.getFilesDir(), "cookies.txt").toPath()));
		call("ISysatroCookieFileManager", "delete");
		call("ISysatroCookieFileManager", "getCookie");

		System.out.println("\n== social sign-in, post, logout (sign-in stand-in)");
		// Posting before any sign-in. The next line reports whether a dialog opened in response.
		call("ISysatroSocial", "facebookPost", "k3y", "Before signing in", "{}");
		System.out.println("post before sign-in opens a dialog: " + (ShadowDialog.getLatestDialog() != null));
		call("ISysatroSocial", "facebookConnect", "k3y", "s3cret");
		// shot() is given the dialog so the PNG shows the dialog's window rather than the
		// activity's.
		shot("social", ShadowDialog.getLatestDialog());
		userFollows("Sign in");
		// The second connect comes after the sign-in link was followed, so it runs with a
		// signed-in session.
		call("ISysatroSocial", "facebookConnect", "k3y", "s3cret");
		call("ISysatroSocial", "facebookPost", "k3y", "Go team!", "{\"name\":\"Match day\"}");
		userFollows("Publish");
		call("ISysatroSocial", "facebookLogout");
		call("ISysatroSocial", "facebookConnect", "k3y", "s3cret");
		userFollows("Cancel");

		System.out.println("\n== options menu items added by page script");
		for (Object[] a : new Object[][] { { "add", "scores", "Scores", "images/home.png" }, { "add", "news", "News", null },
				{ "add", "shop", "Shop", IMAGES + "star.png" }, { "setEnabled", "news", false }, { "setEnabled", "nosuch", false } })
			call("IMenu", (String) a[0], Arrays.copyOfRange(a, 1, a.length));
		// The menu printout marks disabled items and items with an icon, so the add and setEnabled
		// calls above can be checked there.
		chooseMenu("Scores");

		System.out.println("\n== in-app browser");
		// An ftp: URL is tried before the http: one.
		call("ISysatroActivity", "openUrlInWebViewExt", "ftp://news.sysatro.example/");
		call("ISysatroActivity", "openUrlInWebViewExt", "http://news.sysatro.example/match.html");
		WebView ext = (WebView) activity.findViewById(R.id.extWebView);
		System.out.println("ext WebView loads " + shadowOf(ext).getLastLoadedUrl());
		// Robolectric's WebView does not fire client events, so onPageStarted is called by hand
		// and the looper idled before the progress bar is checked.
		shadowOf(ext).getWebViewClient().onPageStarted(ext, shadowOf(ext).getLastLoadedUrl(), null);
		idle();
		System.out.println("page started: progress shown " + shown(R.id.progressBarLayout));
		shadowOf(ext).getWebViewClient().onPageFinished(ext, shadowOf(ext).getLastLoadedUrl());
		shot("browser");
		tap(activity.findViewById(R.id.extButton));
		// getMessage() reads the next queued message from the service, showing what closing the
		// browser posted for page script.
		System.out.println("ext shown " + ext.isShown() + "; page script's IWidgetService.getMessage(): " + activity.getWidgetService().getMessage().getMessageId());

		System.out.println("\n== external open (each started activity)");
		PackageInfo other = new PackageInfo(); // an app built from this runtime is installed
		other.packageName = "com.sysatro.other";
		other.activities = new ActivityInfo[] { new ActivityInfo() };
		shadowOf(activity.getPackageManager()).installPackage(other);
		for (String url : new String[] { "http://www.sysatro.example/tickets", "market://details?id=com.sysatro.other",
				"mailto:tickets@sysatro.example?cc=office@sysatro.example&subject=Seats&body=Two", "launch://app?id=com.sysatro.other",
				"launch://app?id=com.sysatro.absent" }) {
			call("ISysatroActivity", "openUrlExternal", url);
			// Each openUrlExternal is followed by reading the next started activity, so each URL
			// is paired with the intent it produced, or with nothing.
			started(url);
		}

		System.out.println("\n== tel: link tapped in the page");
		// shouldOverrideUrlLoading is called directly; true means the app took the tel: URL
		// itself, and started() shows the intent it launched.
		System.out.println("handled by the app: " + shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:5550100"));
		started("tel:5550100");

		System.out.println("\n== widget selector: unreachable URL (the built-in widget loads), history, Delete Link, Delete History");
		chooseMenu("Select Widget");
		select("http://nowhere.sysatro.example/gone.wgz");
		// The dialog's text is read from android.R.id.message, the message view of a standard
		// AlertDialog.
		System.out.println("dialog: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
		ShadowDialog.getLatestDialog().dismiss();
		chooseMenu("Select Widget");
		ListView history = (ListView) activity.findViewById(R.id.widget_list);
		// The selector's history list is populated by posted work, so the looper is idled before
		// its rows are read.
		idle();
		System.out.println("history " + rows(history) + ", files/history.txt " + Files.readAllLines(new File(activity.getFilesDir(), "history.txt").toPath()));
		shot("selector-history");
		history.showContextMenuForChild(history.getChildAt(0)); // a long press on row 0
		idle();
		ListView contextMenu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		System.out.println("context menu: " + rows(contextMenu) + "; chose Delete Link");
		// Position 0 of the context menu is the "Delete Link" entry.
		contextMenu.performItemClick(null, 0, 0);
		idle();
		System.out.println("Delete Link on row 0: " + rows(history));
		chooseMenu("Delete History");
		System.out.println("Delete History: " + rows(history) + ", file exists " + new File(activity.getFilesDir(), "history.txt").exists());
		// After Delete History, row 0 is the "No Recent Widgets" entry, tapped to see whether the
		// selector stays open.
		history.performItemClick(history.getChildAt(0), 0, 0);
		System.out.println("tapped \"No Recent Widgets\": selector shown " + shown(R.id.selectWidgetLayout));
		select("http://widgets.sysatro.example/screens.wgz");
	}

	/** Calls a page-script object on another thread, as the WebView's bridge does. */
	private Object call(String object, String method, Object... args) throws Exception {
		// Looks up the object the app registered on the WebView under this name.
		Object target = shadowOf(webView).getJavascriptInterface(object);
		FutureTask<Object> bridge = new FutureTask<>(() -> {
			// Matches on name and argument count only. If two overloads share a count, the first
			// one getMethods returns is used.
			for (Method m : target.getClass().getMethods())
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					// Needed when the target's class is not public: invoking even a public method
					// through such a class would otherwise throw IllegalAccessException.
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			// Reached only when no public method has this name and arity, and it surfaces from
			// get() wrapped in an ExecutionException.
			throw new NoSuchMethodException(object + "." + method);
		});
		// The method runs on its own thread, as WebView bridge calls run off the main thread.
		// get() blocks until it returns and rethrows any failure wrapped in an ExecutionException.
		new Thread(bridge, "JavaBridge").start();
		Object result = bridge.get();
		// The arguments are printed with brackets swapped for parentheses:
		// call("ISysatroPhotoGrid", "setColumns", 3) prints ISysatroPhotoGrid.setColumns(3). A
		// null result adds no "= ..." part.
		System.out.println(object + "." + method + Arrays.deepToString(args).replace('[', '(').replace(']', ')') + (result != null ? " = " + result : ""));
		// Lets the UI work the call posted run before the next step, and prints any javascript:
		// URL it produced.
		idle();
		return result;
	}

	/**
	 * Runs every task due on the main looper, then prints any new URL the WebView received.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		urls();
	}

	/** Prints the javascript: URL the app gave the WebView since the last look. */
	private void urls() {
		// != compares the String references the shadow returns, not their text.
		if (shadowOf(webView).getLastLoadedUrl() != lastUrl)
			System.out.println("  -> page script: " + shadowOf(webView).getLastLoadedUrl());
		lastUrl = shadowOf(webView).getLastLoadedUrl();
	}

	/** The WebView engine finishes loading the page the app gave it. */
	private void pageLoaded() {
		// The activity puts its page in with loadDataWithBaseURL, which the shadow records. The
		// start and finish events are replayed for that base URL.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		shadowOf(webView).getWebViewClient().onPageStarted(webView, page.baseUrl, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
		idle();
		// The page data must contain <h1>; if it did not, indexOf would return -1 and substring
		// would throw.
		System.out.println("page loaded, base " + page.baseUrl + ": " + page.data.substring(page.data.indexOf("<h1>")));
	}

	/** The user opens the options menu and picks an item. */
	private void chooseMenu(String title) {
		// A fresh menu is filled by onPrepareOptionsMenu alone, so it holds only the items that
		// method adds. Picking is by title through findMenuItem.
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			items.append(" [" + menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : ", disabled") + (menu.getItem(i).getIcon() != null ? ", icon]" : "]"));
		System.out.println("options menu:" + items + "; chose " + title);
		activity.onOptionsItemSelected(menu.findMenuItem(title));
		idle();
	}

	/** The user types a widget URL and presses Go; the engine loads the page. */
	private void select(String url) {
		((EditText) activity.findViewById(R.id.widget_select_url_txt)).setText(url);
		// The Go tap starts a new page load, which pageLoaded() below completes just like the
		// first one.
		tap(activity.findViewById(R.id.widget_select_url_go));
		System.out.println("selector shown " + shown(R.id.selectWidgetLayout));
		pageLoaded();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).isShown();
	}

	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		// Joins the adapter items' toString values: two items give "[a, b]", and an empty adapter
		// gives "[]".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
		return "[" + s + "]";
	}

	private void tap(View view) {
		// Buttons are TextViews, so they print with their label in quotes; any other view prints
		// its class name.
		System.out.println("tap " + (view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : view.getClass().getSimpleName()));
		view.performClick();
		idle();
	}

	private void tapItem(int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		System.out.println("tap item " + position);
		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted: with row 0 at the top, position 4 is child 4. The position doubles as the
		// item id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		idle();
	}

	/** The user follows a link in the dialog's page, which the engine fetched from the stand-in. */
	private void userFollows(String text) throws Exception {
		// The dialog's content view holds its WebView as child 0.
		WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		String url = shadowOf(page).getLastLoadedUrl();
		WebViewClient client = shadowOf(page).getWebViewClient();
		System.out.println("dialog page " + url);
		client.onPageStarted(page, url, null);
		// The shadow WebView fetches nothing, so the page is read directly from its URL; the \A
		// delimiter makes the whole stream one token.
		String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		client.onPageFinished(page, url);
		// The link text goes into the pattern as is, so it must contain no regex metacharacters.
		// It has to be followed directly by "<".
		Matcher link = Pattern.compile("href=\"([^\"]*)\">" + text + "<").matcher(html);
		// If nothing matches, group(1) below throws IllegalStateException.
		link.find();
		System.out.println("user follows \"" + text + "\": " + link.group(1));
		// Reporting the link's URL as a page start is how the app's client learns where the user
		// navigated. idle() then runs whatever that triggers.
		client.onPageStarted(page, link.group(1), null);
		idle();
		System.out.println("dialog shown: " + ShadowDialog.getLatestDialog().isShowing());
	}

	private void started(String url) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started()
		// call reads the next one. A chooser is unwrapped to the intent inside it.
		Intent i = shadowOf(activity).getNextStartedActivity();
		if (i != null && Intent.ACTION_CHOOSER.equals(i.getAction()))
			i = i.getParcelableExtra(Intent.EXTRA_INTENT);
		// Arrays.toString(null) prints "null", so intents without e-mail or cc extras still print.
		System.out.println("  " + url + " started: " + (i == null ? "nothing" : i.getAction() + " " + i.getData() + " " + i.getComponent()
				+ " to " + Arrays.toString(i.getStringArrayExtra(Intent.EXTRA_EMAIL)) + " cc " + Arrays.toString(i.getStringArrayExtra(Intent.EXTRA_CC))));
	}

	/**
	 * Every fix gets the same altitude, horizontal accuracy and time. Only latitude, longitude,
	 * provider and vertical accuracy vary between calls.
	 */
	private static Location fix(String provider, double lat, double lon, float verticalAccuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(230);
		l.setAccuracy(12);
		// At 0 the vertical accuracy stays unset, so hasVerticalAccuracyMeters() is false for that
		// fix.
		if (verticalAccuracy > 0)
			l.setVerticalAccuracyMeters(verticalAccuracy);
		l.setTime(1760000000000L);
		return l;
	}

	/** One frame drawn, as the device draws the window. */
	private static Bitmap frame(View root) {
		// The bitmap takes the view's laid-out size, so the view must already have a nonzero width
		// and height, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	private void shot(String name, Dialog... dialog) throws Exception {
		idle();
		try (FileOutputStream out = new FileOutputStream("target/sysatro-" + name + ".png")) {
			// The optional dialog argument picks which window is drawn. Without one, the
			// activity's decor view is drawn.
			frame((dialog.length > 0 ? dialog[0].getWindow() : activity.getWindow()).getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== wrote target/sysatro-" + name + ".png");
	}
}
