/*
 * Covers each job page script can ask of the started app, end to end through ScreensApp. Each test
 * calls an interface method by name with app.call, then checks two things: the screen that
 * results, and the javascript: URL the app loads in reply, read with app.lastUrl. The covered
 * areas are the list, photo grid and gallery, the navbar, media, geolocation, the camera, cookies,
 * social sign-in, the menu, in-app and external links, and the widget selector with its history
 * and fallback. setUp builds a fresh app and tearDown destroys it, so no view or file state
 * carries between tests.
 */
package com.sysatro.profootball;

import static com.sysatro.profootball.ScreensApp.IMAGES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Each job page script drives, from the started app: the screen it shows and the callback it sends. */
@RunWith(RobolectricTestRunner.class)
public class SysatroScreensTest {
	private ScreensApp app;

	@Before
	public void start() throws Exception {
		app = new ScreensApp();
	}

	@After
	public void end() {
		app.destroy();
	}

	private View view(int id) {
		return app.activity.findViewById(id);
	}

	@Test
	public void listShowsRowsWithTheirImagesAndReportsTheTappedRow() throws Exception {
		// Row one uses an image path inside the widget plus a subtitle; row two uses a web image
		// and no subtitle.
		app.call("ISysatroListView", "add", "Kickoff", "Sunday", "images/crowd.png");
		app.call("ISysatroListView", "add", "Stadium", null, IMAGES + "stadium.png");
		app.call("ISysatroListView", "show");
		assertEquals(2, app.call("ISysatroListView", "getSize"));
		ListView list = (ListView) view(R.id.listView);
		assertTrue(list.isShown());
		LinearLayout row = (LinearLayout) list.getChildAt(0);
		// A row holds its image first, followed by a group with title then subtitle.
		assertNotNull(((ImageView) row.getChildAt(0)).getDrawable());
		assertEquals("Sunday", ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(1)).getText().toString());
		assertNotNull(((ImageView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getDrawable());

		// The tapped position reaches page script as onclick(1), inside a check that the handler
		// exists.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("javascript:if (widget.ui.control.list.onclick) {widget.ui.control.list.onclick(1);}", app.lastUrl());
		app.call("ISysatroListView", "hide");
		assertFalse(list.isShown());
	}

	@Test
	public void photoGridTakesItsColumnsAndReportsTheTappedImage() throws Exception {
		for (String url : new String[] { "images/crowd.png", IMAGES + "trophy.png", IMAGES + "stadium.png" })
			app.call("ISysatroPhotoGrid", "add", url);
		app.call("ISysatroPhotoGrid", "setColumns", 2);
		app.call("ISysatroPhotoGrid", "show");
		assertEquals(2, app.call("ISysatroPhotoGrid", "getColumns"));
		AdapterView<?> grid = (AdapterView<?>) view(R.id.gridView);
		assertEquals(3, grid.getChildCount());
		// With two columns, each cell is laid out at half the grid's width.
		assertEquals(grid.getWidth() / 2, grid.getChildAt(2).getLayoutParams().width);
		assertNotNull(((ImageView) grid.getChildAt(1)).getDrawable());

		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals("javascript:if (widget.ui.control.photogrid.onclick) {widget.ui.control.photogrid.onclick(2);}", app.lastUrl());
	}

	@Test
	public void photoGalleryShowsTheCaptionOfTheIndexAndATapTogglesIt() throws Exception {
		app.call("ISysatroPhotoGallery", "add", "images/crowd.png", "Crowd");
		app.call("ISysatroPhotoGallery", "add", IMAGES + "trophy.png", "Trophy");
		app.call("ISysatroPhotoGallery", "show");
		ViewGroup layout = (ViewGroup) view(R.id.galleryLayout);
		layout.draw(new android.graphics.Canvas()); // the first frame adds the gallery
		ScreensApp.idle();
		// setIndex 1 selects the second photo. 2 is past the end and leaves the index at 1.
		app.call("ISysatroPhotoGallery", "setIndex", 1);
		app.call("ISysatroPhotoGallery", "setIndex", 2); // past the end: ignored
		assertEquals(1, app.call("ISysatroPhotoGallery", "getIndex"));
		TextView caption = (TextView) view(R.id.photoCaption);
		assertEquals("Trophy", caption.getText().toString());
		assertTrue(caption.isShown());

		AdapterView<?> gallery = (AdapterView<?>) layout.getChildAt(0);
		// Tapping the shown photo hides the caption and reports its index.
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		assertFalse(caption.isShown());
		assertEquals("javascript:if (widget.ui.control.photogallery.onclick) {widget.ui.control.photogallery.onclick(1);}", app.lastUrl());
	}

	@Test
	public void navigationBarIsBuiltFromSetupAndReportsTheTappedButton() throws Exception {
		// Colours come as #AARRGGBB, and the 0x80 alpha survives into the background.
		app.call("ISysatroNavigationBar", "setColor", "#80112233");
		app.call("ISysatroNavigationBar", "setTextColor", "#ffffeb3b");
		app.call("ISysatroNavigationBar", "setBackgroundImage", IMAGES + "navbar.png");
		// Image, space, text, space, segmented buttons: the two spaces put the image left, the
		// text in the middle and the segmented group right.
		app.call("ISysatroNavigationBar", "setup", "[{\"theType\":\"image\",\"url\":\"images/crowd.png\",\"id\":\"5\"},{\"theType\":\"space\"},"
				+ "{\"theType\":\"text\",\"label\":\"Scores\"},{\"theType\":\"space\"},"
				+ "{\"theType\":\"segmentedButtons\",\"buttons\":[{\"theType\":\"button\",\"label\":\"Day\",\"id\":\"2\"}]}]");
		app.call("ISysatroNavigationBar", "show");
		assertTrue(view(R.id.navbarLayout).isShown());
		assertEquals(0x80112233, ((ColorDrawable) view(R.id.navbarLayout).getBackground()).getColor());
		assertNotNull(view(R.id.navbarBackgroundImage).getBackground());
		assertNotNull(((ImageView) ((ViewGroup) view(R.id.navbarLeft)).getChildAt(0)).getDrawable());
		TextView title = (TextView) ((ViewGroup) view(R.id.navbarMiddle)).getChildAt(0);
		assertEquals(0xffffeb3b, title.getCurrentTextColor());

		((ViewGroup) ((ViewGroup) view(R.id.navbarRight)).getChildAt(0)).getChildAt(0).performClick();
		assertEquals("javascript:if (widget.ui.control.navbar.callbacks[2]) {widget.ui.control.navbar.callbacks[2]();}", app.lastUrl());
	}

	@Test
	public void mediaPlaysAWebUrlInTheVideoLayoutUntilHidden() throws Exception {
		// An rtsp URL does not bring up the video layout; only the http URL is played.
		app.call("ISysatroMedia", "play", "rtsp://media.sysatro.example/clip.3gp");
		assertFalse(view(R.id.videoLayout).isShown());
		app.call("ISysatroMedia", "play", "http://media.sysatro.example/clip.mp4");
		VideoView video = (VideoView) view(R.id.videoView);
		assertTrue(video.isShown());
		assertEquals("http://media.sysatro.example/clip.mp4", shadowOf(video).getVideoURIString());
		assertEquals(1, shadowOf(video).getCurrentVideoState()); // started
		app.call("ISysatroMedia", "hide");
		assertEquals(0, shadowOf(video).getCurrentVideoState()); // stopped
		assertFalse(view(R.id.videoLayout).isShown());
	}

	@Test
	public void geolocationAnswersCurrentPositionAndWatchesUntilCleared() throws Exception {
		LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.5);
		fix.setLongitude(-80.25);
		fix.setTime(1000);
		// A one-time request and watch 7 are both pending when the fix arrives, and the watch's
		// answer is the last URL loaded.
		app.call("ISysatroLocation", "getCurrentPosition", "{\"enableHighAccuracy\":true}");
		app.call("ISysatroLocation", "watchPosition", 7, "{\"enableHighAccuracy\":true}");
		shadowOf(lm).simulateLocation(fix);
		ScreensApp.idle();
		assertTrue(app.lastUrl().startsWith("javascript:if (widget.geolocation._notifyWatchPosition) {widget.geolocation._notifyWatchPosition(7,true,"
				+ "{\"timestamp\":1000,\"coords\":{\"latitude\":40.5,\"longitude\":-80.25,"));
		assertTrue(((String) app.call("ISysatroLocation", "getLastKnownPosition")).contains("\"latitude\":40.5"));

		app.call("ISysatroLocation", "clearWatch", 7);
		String last = app.lastUrl();
		shadowOf(lm).simulateLocation(fix);
		ScreensApp.idle();
		// Reference equality on the URL string shows the cleared watch sent nothing for the second
		// fix.
		assertTrue(last == app.lastUrl());
	}

	@Test
	public void cameraPreviewsTakesASnapshotAndTellsPageScriptItsName() throws Exception {
		app.call("ISysatroMultimedia", "createCamera");
		// Opening the camera switches the activity to landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
		SurfaceView surface = (SurfaceView) view(R.id.camera);
		assertTrue(surface.isShown());
		// Each surface callback is called with a 320 × 240 surface so the preview can start.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getHolder());
			cb.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 320, 240);
		}
		assertEquals(true, app.call("ISysatroMultimedia", "isRunning"));

		app.call("ISysatroMultimedia", "takeSnapshot", "goal", false);
		assertEquals("javascript:widget.multimedia.onCameraCaptured(\"goal\");", app.lastUrl());
		// The snapshot is saved under Camera_Images on external storage, named after the first
		// argument.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Camera_Images/goal.jpg").isFile());
		app.call("ISysatroMultimedia", "close");
		assertEquals(false, app.call("ISysatroMultimedia", "isRunning"));
		assertFalse(surface.isShown());
	}

	@Test
	public void cookiesAreSetReadAndDeletedByName() throws Exception {
		// The path attribute is dropped, and getCookie joins the remaining name=value pairs with
		// ";".
		app.call("ISysatroCookieFileManager", "setCookie", "team=red;path=/");
		app.call("ISysatroCookieFileManager", "setCookie", "seat=12");
		assertEquals("team=red;seat=12", app.call("ISysatroCookieFileManager", "getCookie"));
		app.call("ISysatroCookieFileManager", "deleteCookie", "team");
		assertEquals("seat=12", app.call("ISysatroCookieFileManager", "getCookie"));
		// Once every cookie is deleted, getCookie returns ";".
		app.call("ISysatroCookieFileManager", "delete");
		assertEquals(";", app.call("ISysatroCookieFileManager", "getCookie"));
	}

	@Test
	public void socialSignsInAtTheStandInPostsAndLogsOut() throws Exception {
		// These properties point the sign-in and REST endpoints at sysatro.example hosts. The
		// finally block clears them so later tests run without them.
		System.setProperty("sysatro.social.www", "http://signin.sysatro.example/");
		System.setProperty("sysatro.social.rest", "http://signin.sysatro.example/restserver.php/");
		try {
			app.call("ISysatroSocial", "facebookConnect", "k3y", "s3cret");
			WebView login = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
			// The login dialog's web view opens login.php carrying the API key.
			assertTrue(shadowOf(login).getLastLoadedUrl().startsWith("http://signin.sysatro.example/login.php?fbconnect=1&connect_display=touch&api_key=k3y&"));
			// Reporting a page start at the fbconnect success URL closes the dialog. Page script
			// then gets __connected with the user id, session key and secret from the sign-in.
			shadowOf(login).getWebViewClient().onPageStarted(login, "fbconnect://success?auth_token=7a41c9e2", null);
			ScreensApp.idle();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(app.lastUrl().endsWith("widget.social.Facebook.__connected(true, \"100042\", \"2\\u002ea7f3e1\\u002d100042\", \"c0ffee42d00d\", exp);"));

			File session = new File(app.activity.getFileStreamPath("").getPath() + "fb_session.json");
			assertTrue(session.isFile());

			app.call("ISysatroSocial", "facebookPost", "k3y", "Go team!", "{}");
			Dialog prompt = ShadowDialog.getLatestDialog();
			WebView page = (WebView) ((ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0);
			assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://signin.sysatro.example/connect/prompt_feed.php?"));
			// The post prompt carries the message form-encoded and the session key obtained at
			// sign-in.
			assertTrue(shadowOf(page).getLastLoadedUrl().contains("&user_message_prompt=Go+team%21&preview=1&session_key=2.a7f3e1-100042&"));
			shadowOf(page).getWebViewClient().onPageStarted(page, "fbconnect://success", null);
			assertFalse(prompt.isShowing());

			app.call("ISysatroSocial", "facebookLogout");
			// Logging out deletes the session file, and a later post then opens no new dialog.
			assertFalse(session.exists());
			app.call("ISysatroSocial", "facebookPost", "k3y", "After logout", "{}");
			assertSame(prompt, ShadowDialog.getLatestDialog());
		} finally {
			System.clearProperty("sysatro.social.www");
			System.clearProperty("sysatro.social.rest");
		}
	}

	@Test
	public void menuItemsAddedByPageScriptShowAndReportTheChosenOne() throws Exception {
		// Menu items are keyed by id; the icon is a path inside the widget, and the second item
		// has none.
		app.call("IMenu", "add", "scores", "Scores", "images/crowd.png");
		app.call("IMenu", "add", "news", "News", null);
		app.call("IMenu", "setEnabled", "news", false);
		RoboMenu menu = app.menu();
		assertEquals("Scores", menu.getItem(0).getTitle());
		assertNotNull(menu.getItem(0).getIcon());
		assertFalse(menu.findMenuItem("News").isEnabled());
		app.choose("Scores");
		// The chosen item's id reaches page script in quotes.
		assertEquals("javascript:if (widget.menu && widget.menu.onclick) {widget.menu.onclick(\"scores\");}", app.lastUrl());
	}

	@Test
	public void inAppBrowserOpensAPageAndItsCloseButtonSendsMessage512() throws Exception {
		app.call("ISysatroActivity", "openUrlInWebViewExt", "http://news.sysatro.example/match.html");
		WebView ext = (WebView) view(R.id.extWebView);
		assertTrue(ext.isShown());
		assertEquals("http://news.sysatro.example/match.html", shadowOf(ext).getLastLoadedUrl());
		view(R.id.extButton).performClick();
		ScreensApp.idle();
		assertFalse(ext.isShown());
		// Closing the in-app browser hides it, loads widget.onmessage() and leaves message 512
		// with the widget service.
		assertEquals("javascript:widget.onmessage();", app.lastUrl());
		assertEquals(512, app.activity.getWidgetService().getMessage().getMessageId());
	}

	@Test
	public void externalOpenSendsMailWithAddressListsAndLaunchesAnotherApp() throws Exception {
		app.call("ISysatroActivity", "openUrlExternal", "mailto:a@sysatro.example?cc=b@sysatro.example&subject=Seats");
		// The mail intent is the one carried in the started intent's EXTRA_INTENT.
		Intent mail = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mailto recipient and the cc query each become a one-address array.
		assertArrayEquals(new String[] { "a@sysatro.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "b@sysatro.example" }, mail.getStringArrayExtra(Intent.EXTRA_CC));

		PackageInfo other = new PackageInfo();
		other.packageName = "com.sysatro.other";
		other.activities = new ActivityInfo[] { new ActivityInfo() };
		shadowOf(app.activity.getPackageManager()).installPackage(other);
		app.call("ISysatroActivity", "openUrlExternal", "launch://app?id=com.sysatro.other");
		assertEquals("com.sysatro.other/com.sysatro.profootball.SysatroTestActivity",
				shadowOf(app.activity).getNextStartedActivity().getComponent().flattenToShortString());
	}

	@Test
	public void telLinksDial() {
		// tel: links are taken over (true) and start a dial intent carrying the same URI.
		assertTrue(shadowOf(app.webView).getWebViewClient().shouldOverrideUrlLoading(app.webView, "tel:5550100"));
		Intent dial = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
	}

	@Test
	public void webLinksOpenInTheInAppBrowserWhileTheWidgetsOwnPagesStay() throws Exception {
		String base = shadowOf(app.webView).getLastLoadDataWithBaseURL().baseUrl;
		// A page in the same directory as the widget's base URL is left to the web view (false).
		assertFalse(shadowOf(app.webView).getWebViewClient().shouldOverrideUrlLoading(app.webView, base.substring(0, base.lastIndexOf('/') + 1) + "scores.html"));
		// Any other web page is taken over and opened in the in-app browser.
		assertTrue(shadowOf(app.webView).getWebViewClient().shouldOverrideUrlLoading(app.webView, "http://news.sysatro.example/match.html"));
		ScreensApp.idle();
		WebView ext = (WebView) view(R.id.extWebView);
		assertTrue(ext.isShown());
		assertEquals("http://news.sysatro.example/match.html", shadowOf(ext).getLastLoadedUrl());
	}

	@Test
	public void widgetSelectorLoadsATypedWidgetUrlAndKeepsItInHistory() throws Exception {
		app.choose("Select Widget");
		assertTrue(view(R.id.selectWidgetLayout).isShown());
		((EditText) view(R.id.widget_select_url_txt)).setText("http://widgets.sysatro.example/screens.wgz");
		view(R.id.widget_select_url_go).performClick();
		ScreensApp.idle();
		assertFalse(view(R.id.selectWidgetLayout).isShown());
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(app.webView).getLastLoadDataWithBaseURL();
		// The downloaded widget's page is loaded as data, and its images are unpacked under the
		// files directory's content folder.
		assertTrue(page.data.contains("<h1>Sysatro Screens</h1>"));
		assertTrue(new File(app.activity.getFilesDir(), "content/images/kickoff.png").isFile());

		app.choose("Select Widget");
		ListView history = (ListView) view(R.id.widget_list);
		assertEquals("http://widgets.sysatro.example/screens.wgz", history.getAdapter().getItem(0));
		// Delete History leaves only a placeholder row and removes history.txt.
		app.choose("Delete History");
		assertEquals("No Recent Widgets", history.getAdapter().getItem(0));
		assertFalse(new File(app.activity.getFilesDir(), "history.txt").exists());
	}

	@Test
	public void widgetSelectorFallsBackToTheBuiltInWidgetWhenTheUrlCannotBeReached() throws Exception {
		// The first URL downloads; the second host cannot be reached.
		for (String url : new String[] { "http://widgets.sysatro.example/screens.wgz", "http://nowhere.sysatro.example/gone.wgz" }) {
			app.choose("Select Widget");
			((EditText) view(R.id.widget_select_url_txt)).setText(url);
			view(R.id.widget_select_url_go).performClick();
			ScreensApp.idle();
		}
		assertEquals("Could not download widget from the server. Switching to built-in widget.",
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// After the failure the built-in widget's page is loaded instead.
		assertTrue(shadowOf(app.webView).getLastLoadDataWithBaseURL().data.contains("<h1>Sysatro Widget</h1>"));
		// Both URLs stay in history in the order typed, including the unreachable one.
		assertEquals("[http://widgets.sysatro.example/screens.wgz, http://nowhere.sysatro.example/gone.wgz]",
				Files.readAllLines(new File(app.activity.getFilesDir(), "history.txt").toPath()).toString());
	}
}
