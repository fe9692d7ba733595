/*
 * Checks the detailed rules behind the page-script jobs on a fresh ScreensApp per test. Each test
 * calls an interface method by name through app.call and reads back either views or app.lastUrl,
 * the last javascript: URL loaded. The covered rules are: how navbar setup places items and styles
 * them, how colours parse, how location options and fixes turn into callbacks, and that the
 * adapters reuse views and do not refetch images. It also checks how history.txt orders and
 * removes widget URLs, that a late gallery loader adds nothing after a clear, which activity's
 * main layout is current, and which camera sizes are chosen.
 */
package com.sysatro.profootball;

import static com.sysatro.profootball.ScreensApp.IMAGES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** The rules the screens' jobs rest on: navbar setup JSON and colours, location options and JSON, adapter recycling, widget history. */
@RunWith(RobolectricTestRunner.class)
public class SysatroScreensRulesTest {
	private ScreensApp app;

	@Before
	public void start() throws Exception {
		app = new ScreensApp();
	}

	@After
	public void end() {
		app.destroy();
	}

	/**
	 * Looks views up in the current activity each time, so callers always see the children the
	 * latest setup put in.
	 */
	private ViewGroup group(int id) {
		return (ViewGroup) app.activity.findViewById(id);
	}

	/** The views setup put in the left, middle and right groups, e.g. "[Back] [Scores] []". */
	private String navbar(String json) throws Exception {
		// Each setup call replaces the bar's items unless its JSON fails to parse, so the string
		// reflects the bar after this call. Text views show their text and other views their class
		// name.
		app.call("ISysatroNavigationBar", "setup", json);
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.navbarLeft, R.id.navbarMiddle, R.id.navbarRight }) {
			s.append(s.length() > 0 ? " [" : "[");
			for (int i = 0; i < group(id).getChildCount(); i++) {
				View v = group(id).getChildAt(i);
				s.append(i > 0 ? "," : "").append(v instanceof TextView ? ((TextView) v).getText() : v.getClass().getSimpleName());
			}
			s.append("]");
		}
		return s.toString();
	}

	/**
	 * Builds one navbar item. With a null label it has neither label nor id, which serves both as
	 * a bare flexible space and as a text item missing its key.
	 */
	private static String item(String type, String label) {
		return "{\"theType\":\"" + type + "\"" + (label != null ? ",\"label\":\"" + label + "\",\"id\":\"1\"" : "") + "}";
	}

	@Test
	public void navbarSetupPlacesItemsAroundItsFlexibleSpaces() throws Exception {
		String space = item("space", null);
		// With one flexible space, a button before it goes to the left group and a button after it
		// to the right. A text lands in the middle on either side.
		assertEquals("[Back] [Scores] []", navbar("[" + item("button", "Back") + "," + space + "," + item("text", "Scores") + "]"));
		assertEquals("[] [Scores] [Done]", navbar("[" + item("text", "Scores") + "," + space + "," + item("button", "Done") + "]"));
		assertEquals("[Back] [] [Done]", navbar("[" + item("button", "Back") + "," + space + "," + item("button", "Done") + "]"));
		// Two spaces split five items one each into the left, middle and right groups.
		assertEquals("[A] [B] [C]", navbar("[" + item("button", "A") + "," + space + "," + item("text", "B") + "," + space + "," + item("button", "C") + "]"));
		// no flexible space, or more than three elements: all in the middle; a space with a width is an element
		assertEquals("[] [A,B] []", navbar("[" + item("button", "A") + "," + item("text", "B") + "]"));
		assertEquals("[] [A,View,B,C] []", navbar("[" + item("button", "A") + ",{\"theType\":\"space\",\"width\":8}," + space + ","
				+ item("text", "B") + "," + item("button", "C") + "]"));
		// unknown types and items missing their key make no view; bad JSON leaves the bar as it was
		assertEquals("[] [B] []", navbar("[" + item("slider", "A") + "," + item("text", null) + "," + item("text", "B") + "]"));
		// The truncated JSON fails to parse, so the bar still shows B from the setup above.
		assertEquals("[] [B] []", navbar("[{\"theType\":"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as drawn
	public void navbarShortensLongTextsAndOnlyItsButtonsAndImagesCallBack() throws Exception {
		navbar("[" + item("text", "A very long title that cannot fit in the bar") + "," + item("button", "Go") + ","
				+ "{\"theType\":\"segmentedButtons\",\"buttons\":[{\"theType\":\"image\",\"url\":\"" + IMAGES + "star.png\",\"id\":\"'star'\"}]}]");
		TextView text = (TextView) group(R.id.navbarMiddle).getChildAt(0);
		// The long title is cut to end in "..." and measures no wider than 200 pixels. Measuring
		// it this way needs the native graphics mode set on this test.
		assertTrue(text.getText().toString().endsWith("..."));
		text.measure(1000, 1000);
		assertTrue(text.getMeasuredWidth() <= 200);

		String before = app.lastUrl();
		text.performClick();
		// assertSame on the URL string shows that tapping plain text, or the segmented group
		// itself, sends nothing to page script.
		assertSame(before, app.lastUrl());
		ViewGroup segments = (ViewGroup) group(R.id.navbarMiddle).getChildAt(2);
		segments.performClick();
		assertSame(before, app.lastUrl());
		segments.getChildAt(0).performClick();
		// The image's id goes into the callback exactly as given, quotes included, giving
		// callbacks['star']. The button's id 1 appears bare as callbacks[1].
		assertEquals("javascript:if (widget.ui.control.navbar.callbacks['star']) {widget.ui.control.navbar.callbacks['star']();}", app.lastUrl());
		((Button) group(R.id.navbarMiddle).getChildAt(1)).performClick();
		assertTrue(app.lastUrl().contains("callbacks[1]()"));
	}

	@Test
	public void navbarColoursKeepTheirAlphaAndTextStyleReachLaterItems() throws Exception {
		View bar = app.activity.findViewById(R.id.navbarLayout);
		// Each pair is an input and the background's expected hex colour. Six hex digits get alpha
		// ff, and "#00336699" keeps alpha 00 (toHexString drops the leading zeros). 3368601 is
		// 0x336699 written in decimal and gets ff, while the negative decimal of 0x80336699 keeps
		// its 80.
		for (String[] c : new String[][] { { "#336699", "ff336699" }, { "#00336699", "336699" }, { "3368601", "ff336699" },
				{ String.valueOf(0x80336699), "80336699" } }) {
			app.call("ISysatroNavigationBar", "setColor", c[0]);
			assertEquals(c[0], c[1], Integer.toHexString(((ColorDrawable) bar.getBackground()).getColor()));
		}
		navbar("[" + item("text", "Old") + "]");
		app.call("ISysatroNavigationBar", "setTextColor", "#80ffffff");
		app.call("ISysatroNavigationBar", "setTextSize", 24);
		// A size of 0 does not replace 24, and the later assertions show that "cursive" does not
		// replace monospace either.
		app.call("ISysatroNavigationBar", "setTextSize", 0);
		app.call("ISysatroNavigationBar", "setFont", "monospace");
		app.call("ISysatroNavigationBar", "setFont", "cursive");
		TextView old = (TextView) group(R.id.navbarMiddle).getChildAt(0);
		// The text made before the style calls keeps white, because the style only reaches items
		// created by later setups.
		assertEquals(0xffffffff, old.getCurrentTextColor());
		navbar("[" + item("text", "New") + "," + item("button", "Go") + "]");
		TextView text = (TextView) group(R.id.navbarMiddle).getChildAt(0);
		assertEquals(0x80ffffff, text.getCurrentTextColor());
		// Size 24 is in scaled pixels, so the view holds 24 times the display's scaledDensity.
		assertEquals(24 * app.activity.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01);
		assertEquals(android.graphics.Typeface.MONOSPACE, text.getTypeface());
		// The button stays white: the text colour reaches text items but not buttons.
		assertEquals(0xffffffff, ((Button) group(R.id.navbarMiddle).getChildAt(1)).getCurrentTextColor());
	}

	/**
	 * A fix with every field set, so the JSON test can check each one; time 1000 becomes the
	 * timestamp.
	 */
	private static Location fix(String provider) {
		Location l = new Location(provider);
		l.setLatitude(1.5);
		l.setLongitude(2.5);
		l.setAltitude(30);
		l.setAccuracy(12);
		l.setBearing(90);
		l.setSpeed(3);
		l.setTime(1000);
		return l;
	}

	@Test
	public void locationJsonCarriesTheFix() throws Exception {
		// Accuracy 12 fills both accuracy and altitudeAccuracy, and bearing becomes heading. Whole
		// numbers print without a decimal point.
		assertEquals("{\"timestamp\":1000,\"coords\":{\"latitude\":1.5,\"longitude\":2.5,\"altitude\":30,\"accuracy\":12,\"altitudeAccuracy\":12,"
				+ "\"heading\":90,\"speed\":3}}", SysatroLocation.LocationToJSON(fix("gps")).toString());
		// Before any fix has arrived, the last known position is null.
		assertNull(app.call("ISysatroLocation", "getLastKnownPosition"));
	}

	@Test
	public void badLocationOptionsAnswerWithAnError() throws Exception {
		app.call("ISysatroLocation", "getCurrentPosition", "{enableHighAccuracy:");
		// Unparsable options are answered at once through the failure branch, with code 0 and the
		// JSONException's text as the message.
		assertEquals("javascript:if (widget.geolocation._notifyGetCurrentPosition) {widget.geolocation._notifyGetCurrentPosition(false,"
				+ "{\"code\":0,\"message\":\"org.json.JSONException: End of input at character 20 of {enableHighAccuracy:\"});}", app.lastUrl());
		// A JSON array where an object is expected fails the same way, and the error carries watch
		// id 3.
		app.call("ISysatroLocation", "watchPosition", 3, "[]");
		assertTrue(app.lastUrl().contains("_notifyWatchPosition(3,false,{\"code\":0,"));
	}

	@Test
	public void aCurrentPositionRequestAnswersOnceAndAnOutOfServiceProviderIsReportedAsUnavailable() throws Exception {
		LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
		app.call("ISysatroLocation", "getCurrentPosition", "{\"enableHighAccuracy\":true}");
		shadowOf(lm).simulateLocation(fix("gps"));
		ScreensApp.idle();
		String answer = app.lastUrl();
		assertTrue(answer.contains("_notifyGetCurrentPosition(true,{\"timestamp\":1000,"));
		shadowOf(lm).simulateLocation(fix("gps"));
		ScreensApp.idle();
		// After a second fix the last URL is the very same string object, so a current-position
		// request is answered only once.
		assertSame(answer, app.lastUrl());

		app.call("ISysatroLocation", "watchPosition", 4, "{\"enableHighAccuracy\":true}");
		// Every listener registered for gps is told directly that the provider is out of service.
		// The watch then reports code 2 with the provider name as the message.
		for (android.location.LocationListener l : shadowOf(lm).getLocationUpdateListeners("gps"))
			l.onStatusChanged("gps", LocationProvider.OUT_OF_SERVICE, null);
		assertEquals("javascript:if (widget.geolocation._notifyWatchPosition) {widget.geolocation._notifyWatchPosition(4,false,"
				+ "{\"code\":2,\"message\":\"gps\"});}", app.lastUrl());
	}

	/** Requests for the screens' web images; the hidden tile map fetches tiles meanwhile. */
	private static int imageRequests() {
		int n = 0;
		// Counts only requests to the images host, so tile fetches by the hidden map leave the
		// number unchanged.
		for (String request : StubServer.requests())
			if (request.contains(" images.sysatro.example/"))
				n++;
		return n;
	}

	@Test
	public void gridAndGalleryRecycleTheirViewsAndEveryAdapterLoadsAnImageOnce() throws Exception {
		app.call("ISysatroPhotoGrid", "add", IMAGES + "crowd.png");
		app.call("ISysatroPhotoGrid", "add", IMAGES + "trophy.png");
		app.call("ISysatroPhotoGrid", "setColumns", 2);
		app.call("ISysatroPhotoGrid", "show");
		AdapterView<?> grid = (AdapterView<?>) app.activity.findViewById(R.id.gridView);
		Adapter adapter = grid.getAdapter();
		View cell = grid.getChildAt(0);
		// The count taken here must not grow while a cell is rendered again, which shows images
		// come from the adapter item and are not refetched.
		int requests = imageRequests();
		// Handing the cell back as convertView returns the same view, now showing item 1's stored
		// image.
		assertSame(cell, adapter.getView(1, cell, grid));
		assertSame(((SysatroAdapterItem) adapter.getItem(1)).image, ((android.widget.ImageView) cell).getDrawable());
		// With two columns, a cell's height is half the grid's width.
		assertEquals(grid.getWidth() / 2, cell.getLayoutParams().height);
		assertEquals(requests, imageRequests());

		app.call("ISysatroListView", "add", "Row", null, IMAGES + "stadium.png");
		app.call("ISysatroListView", "show");
		ListView list = (ListView) app.activity.findViewById(R.id.listView);
		View row = list.getChildAt(0);
		requests = imageRequests();
		// The list adapter builds a new row rather than reusing the old one, yet still makes no
		// new image request.
		View again = list.getAdapter().getView(0, row, list);
		assertNotSame(row, again);
		assertEquals(requests, imageRequests());

		app.call("ISysatroPhotoGallery", "clear");
		for (int i = 0; i < 5; i++)
			app.call("ISysatroPhotoGallery", "add", IMAGES + (i % 2 == 0 ? "crowd.png" : "trophy.png"), "Photo " + i);
		app.call("ISysatroPhotoGallery", "show");
		ViewGroup layout = (ViewGroup) app.activity.findViewById(R.id.galleryLayout);
		layout.draw(new android.graphics.Canvas());
		ScreensApp.idle();
		AdapterView<?> gallery = (AdapterView<?>) layout.getChildAt(0);
		// Images load off the test thread, so this polls item 2 for at most 50 × 20 ms = one
		// second before asserting.
		for (int tries = 0; tries < 50 && ((SysatroAdapterItem) gallery.getAdapter().getItem(2)).image == null; tries++)
			Thread.sleep(20);
		assertNotNull(((SysatroAdapterItem) gallery.getAdapter().getItem(2)).image); // two beyond the selection: preloaded
		// Item 3, one further on than the preloaded item, stays unloaded.
		assertNull(((SysatroAdapterItem) gallery.getAdapter().getItem(3)).image);
		View photo = gallery.getSelectedView();
		// The gallery reuses its convertView just as the grid does.
		assertSame(photo, gallery.getAdapter().getView(1, photo, gallery));
	}

	@Test
	public void widgetHistoryShowsNewestFirstKeepsEachUrlOnceAndDeletesNamedLinksByUrl() throws Exception {
		File history = new File(app.activity.getFilesDir(), "history.txt");
		// A history line is a URL, optionally followed by a space and a name. A named entry is
		// listed by its name.
		Files.write(history.toPath(), Arrays.asList("http://a.sysatro.example/a.wgz Team A", "http://b.sysatro.example/b.wgz"));
		app.choose("Select Widget");
		ListView list = (ListView) app.activity.findViewById(R.id.widget_list);
		// The list shows the file's last line first.
		assertEquals("http://b.sysatro.example/b.wgz", list.getAdapter().getItem(0));
		assertEquals("Team A", list.getAdapter().getItem(1));

		// Opens the context menu on the named entry and picks its first item, which removes that
		// entry's line by URL.
		list.showContextMenuForChild(list.getChildAt(1));
		ScreensApp.idle();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		ScreensApp.idle();
		assertEquals(Arrays.asList("http://b.sysatro.example/b.wgz"), Files.readAllLines(history.toPath()));

		((android.widget.EditText) app.activity.findViewById(R.id.widget_select_url_txt)).setText("http://a.sysatro.example/a.wgz");
		app.activity.findViewById(R.id.widget_select_url_go).performClick();
		app.choose("Select Widget");
		((android.widget.EditText) app.activity.findViewById(R.id.widget_select_url_txt)).setText("http://b.sysatro.example/b.wgz");
		app.activity.findViewById(R.id.widget_select_url_go).performClick();
		// Starting from a history holding only b, typing a and then b leaves each URL once, with
		// the one typed last at the end.
		assertEquals(Arrays.asList("http://a.sysatro.example/a.wgz", "http://b.sysatro.example/b.wgz"), Files.readAllLines(history.toPath()));
		// Going to a URL hides the selector.
		assertFalse(app.activity.findViewById(R.id.selectWidgetLayout).isShown());
	}

	@Test
	public void choosingANamedWidgetFromTheHistoryKeepsItsName() throws Exception {
		File history = new File(app.activity.getFilesDir(), "history.txt");
		Files.write(history.toPath(), Arrays.asList("http://a.sysatro.example/a.wgz Team A", "http://b.sysatro.example/b.wgz"));
		app.choose("Select Widget");
		ListView list = (ListView) app.activity.findViewById(R.id.widget_list);
		// Choosing the named entry moves its whole line, name included, to the end of the file.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(Arrays.asList("http://b.sysatro.example/b.wgz", "http://a.sysatro.example/a.wgz Team A"), Files.readAllLines(history.toPath()));
	}

	@Test
	public void aGalleryLoaderWhoseTurnComesAfterAClearLoadsNothing() throws Exception {
		app.call("ISysatroPhotoGallery", "add", "images/crowd.png", "One");
		app.call("ISysatroPhotoGallery", "add", "images/crowd.png", "Two");
		app.call("ISysatroPhotoGallery", "show");
		ViewGroup layout = group(R.id.galleryLayout);
		layout.draw(new android.graphics.Canvas());
		ScreensApp.idle();
		SysatroGalleryLayout.MyGallery gallery = (SysatroGalleryLayout.MyGallery) layout.getChildAt(0);
		// join waits for the loader created while two photos were present, so the clear that
		// follows acts on a settled gallery.
		Thread loader = gallery.new Loader(1); // started while the gallery holds two photos
		loader.join();
		app.call("ISysatroPhotoGallery", "clear");
		// Calling run directly repeats a loader's work after the clear; the photo count has to
		// stay 0.
		loader.run(); // as a loader still pending at the clear runs
		assertEquals(0, app.call("ISysatroPhotoGallery", "getSize"));
	}

	@Test
	public void theMainLayoutIsTheOneOfTheActivityCreatedLast() throws Exception {
		// getInstance is static, so after recreate it has to return the new activity's main layout
		// rather than the old one.
		assertSame(app.activity.findViewById(R.id.mainLayout), SysatroLayout.getInstance());
		app.controller.recreate();
		ScreensApp.idle();
		assertSame(app.controller.get().findViewById(R.id.mainLayout), SysatroLayout.getInstance());
	}

	@Test
	public void cameraPreviewAndSnapshotTakeSizesTheCameraSupports() throws Exception {
		app.call("ISysatroMultimedia", "createCamera");
		SurfaceView surface = (SurfaceView) app.activity.findViewById(R.id.camera);
		// The test drives each surface callback itself, handing over an 800 × 480 surface.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getHolder());
			cb.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 800, 480);
		}
		app.call("ISysatroMultimedia", "takeSnapshot", "wide", true);
		assertEquals("javascript:widget.multimedia.onCameraCaptured(\"wide\");", app.lastUrl());
		// Reads the camera by reflection, through the activity's m_camera object and its mCamera
		// field.
		Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(app.activity, "m_camera"), "mCamera");
		Camera.Parameters p = camera.getParameters();
		// Both the chosen preview size and picture size must be among the sizes the camera lists.
		assertTrue(p.getSupportedPreviewSizes().contains(p.getPreviewSize()));
		assertTrue(p.getSupportedPictureSizes().contains(p.getPictureSize()));
	}
}
