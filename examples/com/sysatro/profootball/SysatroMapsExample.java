/*
 * Starts the app through MapRun and drives two maps: the object registered as the WebView's
 * JavaScript interface "ISysatroMap", and the tile map reached both through the "ISysatroBingMap"
 * object and through touches, keys, menu items and settings on its SysatroBingMapLayout. A
 * Robolectric shadow replaces Geocoder with a lookup in a static map that the run fills. Interface
 * calls go through bridge, which runs them on their own thread while the test thread keeps pumping
 * the UI with MapRun.settle, so calls that wait on the UI thread can finish. The fields a, bml and
 * bing are set by start and read by every helper; the final restart calls start again and prints
 * the pins then found.
 */
package com.sysatro.profootball;

import static com.sysatro.profootball.MapRun.call;
import static com.sysatro.profootball.MapRun.field;
import static com.sysatro.profootball.MapRun.settle;
import static com.sysatro.profootball.MapRun.touch;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * Starts the app and drives both maps the way their users would: the page-script map ("ISysatroMap")
 * from a bridge thread, and the native tile map ("ISysatroBingMap" plus touches, keys and the menu).
 * Tiles come from the stand-in tile server. Prints what shows; writes target/sysatro-map*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SysatroMapsExample.HostGeocoder.class)
public class SysatroMapsExample {
	/** The device's geocoder: answers the place names the run gives it. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Static, so entries outlive the run within the JVM; names match only exactly as given to
		 * put.
		 */
		static final Map<String, Address> PLACES = new HashMap<>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// An unknown name gives an empty list; at most one Address is ever returned, whatever
			// max asks for.
			return PLACES.containsKey(name) ? Arrays.asList(PLACES.get(name)) : Arrays.asList();
		}
	}

	/**
	 * All three are set by start and replaced on the restart, so every helper acts on the latest
	 * Activity.
	 */
	private SysatroActivity a;
	private SysatroBingMapLayout bml;
	private Object bing;

	@Test
	public void maps() throws Exception {
		ActivityController<SysatroTestActivity> c = start();
		ISysatroMap map = (ISysatroMap) shadowOf(a.getWebView()).getJavascriptInterface("ISysatroMap");

		System.out.println("== page-script map");
		// These calls go through bridge because the interface methods run off the UI thread, as
		// page script would call them.
		bridge(() -> {
			map.show();
			map.setCenter("{\"latitude\":40.7128,\"longitude\":-74.006}");
			say("center " + map.getMapCenter() + " zoom " + map.getZoomLevel() + " of " + map.getMaxZoomLevel());
			// Two zoom-ins and one zoom-out leave a net change of +1.
			map.zoomIn(); map.zoomIn(); map.zoomOut();
			say("zoomIn x2, zoomOut: " + map.getZoomLevel());
			map.setZoom(14);
			map.scrollBy(160, 0);
			say("setZoom 14, scrollBy 160,0: center " + map.getMapCenter());
			map.animateTo("{\"latitude\":40.8136,\"longitude\":-74.0746}");
			say("animateTo: " + map.getMapCenter() + " spans " + map.getLatitudeSpan() + " x " + map.getLongitudeSpan());
			map.addOverlay("{\"latitude\":40.8136,\"longitude\":-74.0746}", "Stadium", "Gate \"A\"");
			map.addOverlay("{\"latitude\":40.8120,\"longitude\":-74.0700}", "Parking", null);
			map.showMyLocation(true);
			map.setBuiltInZoomControls(true);
			map.setSatellite(true); map.setTraffic(true);
			say("satellite " + map.isSatellite() + " streetView " + map.isStreetView() + " traffic " + map.isTraffic());
		});
		fix(40.8100, -74.0720);
		say("overlays " + map.getOverlays());
		MapView mapView = a.findViewById(R.id.mapView);
		// Only an UP event is sent, 10 px above the map's centre; the run reads the resulting
		// Toast as the tap on the pin.
		touch(mapView, MotionEvent.ACTION_UP, mapView.getWidth() / 2, mapView.getHeight() / 2 - 10, 0);
		say("tap on the pin: Toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		ViewGroup zoom = a.findViewById(R.id.mapZoomLayout);
		((ViewGroup) zoom.getChildAt(0)).getChildAt(1).performClick();
		say("zoom controls: " + zoom.getChildAt(0).getClass().getSimpleName() + ", + pressed: zoom " + map.getZoomLevel());
		shot("target/sysatro-map.png");
		Address place = new Address(Locale.US);
		place.setLatitude(40.8135); place.setLongitude(-74.0745);
		place.setAddressLine(0, "1 Stadium Dr"); place.setAddressLine(1, "East Rutherford, NJ");
		// Registered before the search so the shadow Geocoder has an answer for "Meadowlands".
		HostGeocoder.PLACES.put("Meadowlands", place);
		bridge(() -> { map.search("Meadowlands"); map.clearOverlays(); map.hide(); });
		say("search -> " + shadowOf(a.getWebView()).getLastLoadedUrl());
		say("clearOverlays: " + map.getOverlays());

		System.out.println("== tile map");
		bridge(() -> call(bing, "show"));
		settle(1500);
		StringBuilder tiles = new StringBuilder("tiles asked for:");
		// For each request that contains "virtualearth" the regex keeps only the digits after
		// "a=", so the line lists the tile keys; a request without "a=" is appended whole.
		for (String r : StubServer.requests())
			if (r.contains("virtualearth"))
				tiles.append(" ").append(r.replaceAll(".*a=(\\d+).*", "$1"));
		say(tiles.toString());
		say("cached: " + Arrays.toString(a.getFileStreamPath("BingMapCache").list()));
		say("center " + center());
		// A 100 ms drag is a plain drag; the 5 ms one below passes ms < 10 to MapRun.drag and is
		// then given 1500 ms to settle.
		drag(200, 200, 120, 150, 100);
		say("drag: " + center());
		drag(100, 200, 300, 250, 5);
		settle(1500);
		say("fling: " + center());
		tap(bml, 260, 100);
		settle(600);
		say("tap at 260,100: " + center());
		// A trackball move of -1 on x, fed straight to the layout.
		bml.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -1, 0, 0));
		say("trackball -1,0: " + center());
		click("zoom_in"); click("zoom_in"); click("zoom_out");
		// The long settle lets three zoom steps finish before the level is read.
		settle(5000);
		say("zoom +, +, -: level " + bml.get_map().get_det_level());
		click("zoom_toggle");
		View slider = (View) field(bml, "zoom_slider");
		// DOWN and MOVE at y 362 on the slider, then UP 50 ms later; the printed label takes this
		// spot as level 15.
		touch(slider, MotionEvent.ACTION_DOWN, 10, 362, 0); touch(slider, MotionEvent.ACTION_MOVE, 10, 362, 10);
		settle(50);
		touch(slider, MotionEvent.ACTION_UP, 10, 362, 20);
		settle(1500);
		say("slider to 15: level " + bml.get_map().get_det_level() + ", spans " + call(bing, "getLatitudeSpan") + " x " + call(bing, "getLongitudeSpan"));
		bridge(() -> call(bing, "setCenter", "{\"latitude\":37.6855,\"longitude\":-121.7275}"));
		settle(1500);
		// The fix comes while tracking is off, so the printed centre should stay where setCenter
		// put it.
		fix(37.6870, -121.7290);
		settle(800);
		say("map stays (not tracking): " + center());
		drag(200, 200, 60, 60, 100);
		click("mShow_me_btn");
		settle(800);
		say("Show me: " + center());
		// Item 4 is selected twice around the tracked fix, turning tracking on for it and then off
		// again; the menu() call in between prints the titles at that point.
		select(menu(), 4);
		menu();
		fix(37.6880, -121.7270);
		settle(800);
		say("tracked fix: " + center());
		select(menu(), 4);

		select(menu(), 3);
		say("Add Pin prompt shows: " + shows(field(bml, "place_pin_prompt")));
		addPin(160, 150, "Stadium", "Gate A");
		addPin(260, 200, "Parking", "Lot C");
		say("pins file:\n" + new String(Files.readAllBytes(a.getFileStreamPath("Bing_Maps_Pin_Data.txt").toPath())));
		say("getOverlays " + call(bing, "getOverlays"));
		// Pins are read by index in the order addPin added them.
		View stadium = pin(0), parking = pin(1);
		tap(stadium);
		say("tap on pin: label \"" + bml.pin_label.getText() + "\" arrows " + shows(bml.m_change_pin[0]));
		bml.m_change_pin[1].performClick();
		say("right arrow: label \"" + bml.pin_label.getText() + "\"");
		shot("target/sysatro-map-tiles.png");
		bml.pin_label.performClick();
		edit("Parking", "Lot C, north side", R.id.bing_map_pin_edit_save_btn);
		// The DOWN carries the current uptime, then about 1.9 s pass (1000 ms settled plus 900 ms
		// slept) before the UP, so the touch counts as a long press.
		touch(stadium, MotionEvent.ACTION_DOWN, 5, 5, SystemClock.uptimeMillis());
		settle(1000);
		Thread.sleep(900);
		stadium.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120, 300, 0));
		settle(200);
		say("long-press drag of Stadium to 120,300: " + call(bing, "getOverlays"));
		tap(parking);
		bml.pin_label.performClick();
		// With a null name the fields are left as they are and the delete button is pressed.
		edit(null, null, R.id.bing_map_pin_edit_delete_btn);
		say("after delete: " + call(bing, "getOverlays"));

		select(menu(), 2);
		EditText cache = a.findViewById(R.id.bing_map_settings_edit_cache_txt);
		TextView empty = a.findViewById(R.id.bing_map_settings_edit_cache_empty_btn);
		say("settings: cache field \"" + cache.getText() + "\", " + empty.getText());
		// Saving with an empty cache field is checked first, then Back from the menu, then a valid
		// value of 5.
		cache.setText("");
		a.findViewById(R.id.bing_map_settings_edit_save_btn).performClick();
		say("save with an empty field: panel shows " + panel());
		menu();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		say("Back: panel shows " + panel());
		click("m_settings_btn");
		cache.setText("5");
		a.findViewById(R.id.bing_map_settings_edit_save_btn).performClick();
		say("saved 5: size.txt " + new String(Files.readAllBytes(new File(a.getFileStreamPath("BingMapCache"), "size.txt").toPath())));
		click("m_settings_btn");
		// Two clicks: the label read after the first is printed before the second, whose effect
		// shows in the folder listings.
		empty.performClick();
		say("empty: \"" + empty.getText() + "\"");
		empty.performClick();
		say("emptied: cache " + Arrays.toString(a.getFileStreamPath("BingMapCache").list()) + ", files " + Arrays.toString(a.getFilesDir().list()));

		rotate("+land");
		rotate("+port");
		// Item 0 is expected to finish the Activity, which is then taken through pause, stop and
		// destroy.
		select(menu(), 0);
		say("Exit: finishing " + a.isFinishing());
		c.pause().stop().destroy();

		System.out.println("== restart");
		// A new Activity replaces a, bml and bing, so the pins printed next are those it loads.
		start();
		bridge(() -> call(bing, "show"));
		settle(1500);
		say("pins after restart: " + call(bing, "getOverlays"));
		shot("target/sysatro-map-restart.png");
	}

	private ActivityController<SysatroTestActivity> start() throws Exception {
		ActivityController<SysatroTestActivity> c = MapRun.start();
		a = c.get();
		bml = a.findViewById(R.id.bing_map_layout);
		bing = shadowOf(a.getWebView()).getJavascriptInterface("ISysatroBingMap");
		settle(100);
		// Reports the load of the page last given through loadDataWithBaseURL as finished, as the
		// WebView engine would.
		shadowOf(a.getWebView()).getWebViewClient().onPageFinished(a.getWebView(), shadowOf(a.getWebView()).getLastLoadDataWithBaseURL().baseUrl);
		settle(100);
		return c;
	}

	/**
	 * Lets bridge jobs throw checked exceptions.
	 */
	interface Job { void run() throws Exception; }

	/** Runs page script's calls on a bridge thread while the UI thread works. */
	private static void bridge(Job job) throws Exception {
		// A checked exception is wrapped and ends the bridge thread; it does not reach the test
		// thread.
		Thread t = new Thread(() -> { try { job.run(); } catch (Exception e) { throw new RuntimeException(e); } });
		t.start();
		// The UI is pumped in 10 ms steps until the job ends, so a job that never returns keeps
		// this loop running.
		while (t.isAlive())
			settle(10);
	}

	private static void say(String s) { System.out.println("  " + s); }

	private String center() throws Exception { return (String) call(bing, "getMapCenter"); }

	/**
	 * The button is read by field name from the layout and clicked, then 50 ms pass.
	 */
	private void click(String button) throws Exception { ((View) field(bml, button)).performClick(); settle(50); }

	private static boolean shows(Object v) { return ((View) v).getVisibility() == View.VISIBLE; }

	private boolean panel() { return shows(a.findViewById(R.id.bing_map_settings_edit_layout)); }

	private View pin(int i) throws Exception {
		// Reads the map's pins list, then the img view of pin i.
		return (View) field(((List<?>) field(bml.get_map(), "pins")).get(i), "img");
	}

	/** A tap; the next click on a pin counts only 200 ms after its touch ends. */
	private static void tap(View v, float... xy) throws Exception {
		// Without coordinates the tap lands at 5,5 in the view.
		MapRun.tap(v, xy.length > 0 ? xy[0] : 5, xy.length > 0 ? xy[1] : 5);
		settle(250);
	}

	private void drag(int x, int y, int dx, int dy, int ms) throws Exception {
		// Drags shorter than 10 ms pass true as the last argument.
		MapRun.drag(bml, x, y, dx, dy, ms, ms < 10);
		settle(50);
	}

	private void addPin(int x, int y, String name, String description) throws Exception {
		// The prompt is opened only when not already showing, so the first pin after menu item 3
		// reuses it.
		if (!shows(field(bml, "place_pin_prompt")))
			click("m_add_pin_btn");
		tap(bml, x, y);
		say("touch at " + x + "," + y + ": pin panel shows " + shows(a.findViewById(R.id.bing_map_pin_edit_layout)));
		edit(name, description, R.id.bing_map_pin_edit_save_btn);
	}

	private void edit(String name, String description, int button) throws Exception {
		EditText n = a.findViewById(R.id.bing_map_pin_edit_name_txt), d = a.findViewById(R.id.bing_map_pin_edit_description_txt);
		say("pin panel: \"" + n.getText() + "\" \"" + d.getText() + "\"");
		// A null name leaves both fields unchanged, so a panel can be saved or deleted as it
		// stands.
		if (name != null) { n.setText(name); d.setText(description); }
		a.findViewById(button).performClick();
		settle(100);
	}

	private Menu menu() {
		RoboMenu menu = new RoboMenu(a);
		// Prepare, then opened, as Android does each time the menu is shown; each call builds a
		// fresh RoboMenu.
		a.onPrepareOptionsMenu(menu);
		a.onMenuOpened(0, menu);
		StringBuilder sb = new StringBuilder("menu:");
		for (int i = 0; i < menu.size(); i++)
			sb.append(" [").append(menu.getItem(i).getTitle()).append("]");
		say(sb.toString());
		return menu;
	}

	private void select(Menu menu, int id) throws Exception {
		// findItem returns null for an id the menu lacks, which throws here.
		say("select " + menu.findItem(id).getTitle());
		a.onOptionsItemSelected(menu.findItem(id));
		settle(100);
	}

	/** configChanges keeps rotations in the activity. */
	private void rotate(String qualifiers) throws Exception {
		// The qualifiers change the resources' configuration, which is then handed to the Activity
		// directly.
		RuntimeEnvironment.setQualifiers(qualifiers);
		a.onConfigurationChanged(a.getResources().getConfiguration());
		settle(300);
		say("rotated " + qualifiers + ": map screen " + bml.screen_w + "x" + bml.screen_h);
	}

	private void fix(double lat, double lng) throws Exception {
		MapRun.fix(a, lat, lng);
		say("fix " + lat + "," + lng);
	}

	private void shot(String file) throws Exception {
		// Runs pending UI work before drawing, so the shot shows its result.
		settle(50);
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("wrote " + file);
	}
}
