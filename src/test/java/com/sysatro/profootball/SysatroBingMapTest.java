/*
 * Drives the native tile map the way the app's page script and the user do: through the object
 * handed to page script, through touches, trackball, keys and the options menu, and through
 * simulated GPS fixes. Before each test the app starts afresh with MapRun.start, page script's
 * show is called, and the test waits for the nine tiles of the start view to be cached. After each
 * test the map's threads are let end. Results are read back through getMapCenter and getOverlays,
 * the cache folder, the pin file and private fields reached by reflection. Positions are checked
 * within a few pixels at level 12, turned into degrees with PX.
 */
package com.sysatro.profootball;

import static com.sysatro.profootball.MapRun.call;
import static com.sysatro.profootball.MapRun.field;
import static com.sysatro.profootball.MapRun.settle;
import static com.sysatro.profootball.MapRun.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import stubs.StubServer;

/** The native tile map: page script's "ISysatroBingMap", touches, keys and the options menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysatroBingMapTest {
	private static final double LAT = 37.68544841205141, LNG = -121.7275071144104; // the start point
	/**
	 * At level 12, 256 << 12 = 1048576 pixels span the 360 degrees of longitude.
	 */
	private static final double PX = 360.0 / (256 << 12); // degrees of longitude per pixel at the start level

	private ActivityController<SysatroTestActivity> c;
	private SysatroActivity a;
	private SysatroBingMapLayout bml;
	private SysatroBingMap_MapManager map;
	private Object bing;
	private int requestsBefore; // the stand-in's log holds earlier tests' requests too

	@Before
	public void showMap() throws Exception {
		// Only the requests made after this count are checked by this test.
		requestsBefore = StubServer.requests().size();
		c = MapRun.start();
		a = c.get();
		bml = a.findViewById(R.id.bing_map_layout);
		map = bml.get_map();
		bing = a.getBingMapStub();
		call(bing, "show");
		// until gives up quietly after 10 s, so the first test asserts the count itself.
		until(() -> tiles().length == 9); // the start's tiles are in
		settle(50);
	}

	@After
	public void drain() throws Exception {
		MapRun.drain();
	}

	private double[] center() throws Exception {
		// getMapCenter returns the centre as a JSON string holding latitude and longitude.
		JSONObject center = new JSONObject((String) call(bing, "getMapCenter"));
		return new double[] {center.getDouble("latitude"), center.getDouble("longitude")};
	}

	/**
	 * Clicks a map control found by its private field name in the layout, then runs the UI thread
	 * for 50 ms so the handlers it posts get to run.
	 */
	private void click(String view) throws Exception {
		((View) field(bml, view)).performClick();
		settle(50);
	}

	private boolean shows(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String[] tiles() {
		// Only .png files in the cache folder count, so size.txt is left out.
		return a.getFileStreamPath("BingMapCache").list((dir, name) -> name.endsWith(".png"));
	}

	private Menu menu() {
		// The menu is prepared and then reported as opened, as the system does, so its items
		// follow the map's current state, such as the Track Me title or the open settings panel.
		Menu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		a.onMenuOpened(0, menu);
		return menu;
	}

	private String[] titles(Menu menu) {
		String[] titles = new String[menu.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = menu.getItem(i).getTitle().toString();
		return titles;
	}

	private void pin(double lat, double lng, String name) throws Exception {
		// Page script passes the position as JSON, then the title and the snippet; pins made here
		// get an empty snippet.
		call(bing, "addOverlay", "{\"latitude\":" + lat + ",\"longitude\":" + lng + "}", name, "");
		settle(50);
	}

	private View pinView(int i) throws Exception {
		// pins is the map manager's private list, and img is the view each pin is drawn with, the
		// view touches go to.
		return (View) field(((List<?>) field(map, "pins")).get(i), "img");
	}

	/** Tap a pin (it takes focus and shows its label), then its label: the pin's editor opens. */
	private void openEditor(View pin) throws Exception {
		MapRun.tap(pin, 5, 5);
		settle(250); // a click right after a pin's touch is not taken
		bml.pin_label.performClick();
		settle(50);
	}

	private String pinFile() throws Exception {
		return new String(Files.readAllBytes(a.getFileStreamPath("Bing_Maps_Pin_Data.txt").toPath()));
	}

	@Test
	public void opensAtItsStartPointWithTilesFetchedAndCached() throws Exception {
		assertEquals(9, tiles().length);
		assertTrue(Arrays.asList(tiles()).contains("023010230111.png")); // the start point's tile
		List<String> requests = StubServer.requests();
		for (String request : requests.subList(requestsBefore, requests.size()))
			if (request.contains("virtualearth"))
				assertTrue(request, request.matches(".*a=0230\\d{8}&.*"));
		assertArrayEquals(new double[] {LAT, LNG}, center(), 2 * PX);
	}

	@Test
	public void pageScriptShowsCentersAndHidesIt() throws Exception {
		assertTrue(bml.getVisibility() == View.VISIBLE);
		// setCenter moves the map at once. animateTo moves it over time, hence the 500 ms wait
		// before the check.
		call(bing, "setCenter", "{\"latitude\":37.7,\"longitude\":-121.8}");
		assertArrayEquals(new double[] {37.7, -121.8}, center(), 2 * PX);
		call(bing, "animateTo", "{\"latitude\":37.701,\"longitude\":-121.799}");
		settle(500);
		assertArrayEquals(new double[] {37.701, -121.799}, center(), 2 * PX);
		call(bing, "hide");
		assertEquals(View.GONE, bml.getVisibility());
	}

	@Test
	public void pageScriptPinsAreListedAsJson() throws Exception {
		// Quotes in the title and a tab in the snippet must come back unchanged from the JSON that
		// getOverlays returns.
		call(bing, "addOverlay", "{\"latitude\":37.69,\"longitude\":-121.72}", "Gate \"A\"", "North\tside");
		JSONObject pin = new JSONArray((String) call(bing, "getOverlays")).getJSONObject(0);
		assertEquals("Gate \"A\"", pin.getString("title"));
		assertEquals("North\tside", pin.getString("snippet"));
		assertEquals(-121.72, pin.getDouble("longitude"), 0);
		call(bing, "clearOverlays");
		settle(50);
		assertEquals("[]", call(bing, "getOverlays"));
	}

	@Test
	public void dragPansTheMap() throws Exception {
		// The finger moves 100 px left and 50 px down, so the centre moves 100 px east and 50 px
		// north. In Mercator a pixel spans fewer degrees of latitude by a factor of cos(latitude),
		// about 0.79 at 37.7 degrees.
		MapRun.drag(bml, 200, 200, -100, 50, 30, false);
		assertArrayEquals(new double[] {LAT + 50 * PX * 0.79, LNG + 100 * PX}, center(), 3 * PX);
	}

	@Test
	public void flingKeepsTheMapGoing() throws Exception {
		// Ten 20 px steps 5 ms apart with no rest before the lift make a fling. The map keeps
		// moving until the private m_flick_vx falls to 0, and it ends more than 400 px east, over
		// twice the drag.
		MapRun.drag(bml, 250, 200, -200, 0, 5, true);
		assertTrue(until(() -> { try { return (Integer) field(map, "m_flick_vx") == 0; } catch (Exception e) { return false; } }));
		assertTrue(center()[1] > LNG + 400 * PX);
	}

	@Test
	public void tapScrollsToThePointTapped() throws Exception {
		// A tap 100 px right of the screen centre scrolls that point to the centre over about a
		// second: the latitude stays and the longitude moves 100 px east.
		MapRun.tap(bml, bml.screen_w / 2 + 100, bml.screen_h / 2);
		settle(1000);
		assertArrayEquals(new double[] {LAT, LNG + 100 * PX}, center(), 2 * PX);
	}

	@Test
	public void trackballScrolls() throws Exception {
		// A trackball move of -0.5 in x shifts the centre 20 px east, and it is checked with no
		// wait.
		bml.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -0.5f, 0, 0));
		assertArrayEquals(new double[] {LAT, LNG + 20 * PX}, center(), 2 * PX);
	}

	@Test
	public void zoomButtonsZoomWithAnAnimation() throws Exception {
		// m_zoom_img shows only while a zoom animates; it is read by reflection to see it appear
		// and hide again.
		View zoomImage = (View) field(bml, "m_zoom_img");
		click("zoom_in");
		assertEquals(13, map.get_det_level());
		assertTrue(until(() -> zoomImage.getVisibility() == View.VISIBLE));
		click("zoom_out");
		assertEquals(12, map.get_det_level());
		MapRun.drain(); // both animations end
		assertEquals(View.INVISIBLE, zoomImage.getVisibility());
		// Zooming in and back out ends within four pixels of the start point.
		assertArrayEquals(new double[] {LAT, LNG}, center(), 4 * PX);
	}

	@Test
	public void zoomSliderSetsTheLevel() throws Exception {
		// zoom_toggle opens the slider.
		click("zoom_toggle");
		View slider = (View) field(bml, "zoom_slider");
		assertEquals(View.VISIBLE, slider.getVisibility());
		// level 15 sits 14 notches of 18 px below the scale's top (60 px under the 50 px bar)
		MapRun.touch(slider, MotionEvent.ACTION_DOWN, 10, 50 + 60 + 14 * 18, 0);
		MapRun.touch(slider, MotionEvent.ACTION_MOVE, 10, 50 + 60 + 14 * 18, 10);
		settle(50);
		// The level is taken when the finger lifts, after the move. The slider's text then shows
		// the level between up and down marks.
		MapRun.touch(slider, MotionEvent.ACTION_UP, 10, 50 + 60 + 14 * 18, 20);
		settle(50);
		assertEquals(15, map.get_det_level());
		assertEquals("/\\Zoom 15\\/", ((TextView) slider).getText().toString());
	}

	@Test
	public void showMeCentersOnTheFix() throws Exception {
		click("mShow_me_btn"); // no fix yet: the map stays
		assertArrayEquals(new double[] {LAT, LNG}, center(), 2 * PX);
		MapRun.fix(a, 37.70, -121.70); // the first fix centers the map
		settle(1000);
		assertArrayEquals(new double[] {37.70, -121.70}, center(), 2 * PX);
		// After dragging away, pressing Show Me again recentres on the last fix without a new one.
		MapRun.drag(bml, 200, 200, -100, -100, 30, false);
		click("mShow_me_btn");
		settle(1000);
		assertArrayEquals(new double[] {37.70, -121.70}, center(), 2 * PX);
	}

	@Test
	public void trackMeFollowsEachFixUntilTurnedOff() throws Exception {
		// Item 4 toggles tracking, and its title changes to say what choosing it again would do.
		assertEquals("Track Me", menu().findItem(4).getTitle());
		a.onOptionsItemSelected(menu().findItem(4));
		assertEquals("Don't Track Me", menu().findItem(4).getTitle());
		MapRun.fix(a, 37.70, -121.70);
		settle(1000);
		MapRun.fix(a, 37.71, -121.71);
		settle(1000);
		assertArrayEquals(new double[] {37.71, -121.71}, center(), 2 * PX);
		// With tracking off, the next fix leaves the centre where the last tracked fix put it.
		a.onOptionsItemSelected(menu().findItem(4));
		MapRun.fix(a, 37.72, -121.72);
		settle(1000);
		assertArrayEquals(new double[] {37.71, -121.71}, center(), 2 * PX);
	}

	@Test
	public void addPinPlacesNamesAndSavesIt() throws Exception {
		a.onOptionsItemSelected(menu().findItem(3)); // Add Pin
		assertEquals(View.VISIBLE, ((View) field(bml, "place_pin_prompt")).getVisibility());
		// In add-pin mode a tap places a pin at the tapped point and opens its editor with the
		// default name.
		MapRun.tap(bml, 160, 100);
		settle(50);
		assertTrue(shows(R.id.bing_map_pin_edit_layout));
		EditText name = a.findViewById(R.id.bing_map_pin_edit_name_txt);
		assertEquals("New Pin", name.getText().toString());
		name.setText("Stadium");
		((EditText) a.findViewById(R.id.bing_map_pin_edit_description_txt)).setText("Gate A");
		a.findViewById(R.id.bing_map_pin_edit_save_btn).performClick();
		assertFalse(shows(R.id.bing_map_pin_edit_layout));
		JSONObject pin = new JSONArray((String) call(bing, "getOverlays")).getJSONObject(0);
		assertTrue(pin.getDouble("latitude") > LAT); // placed above the centre
		// Saving writes the pin's own coordinates, as getOverlays gives them, plus its title and
		// description, to the pin file.
		assertEquals(pin.getDouble("latitude") + "\t" + pin.getDouble("longitude") + "\tStadium\tGate A\r\n", pinFile());
	}

	@Test
	public void aPinsLabelOpensItsEditor() throws Exception {
		pin(LAT, LNG, "Stadium");
		// A first tap on a pin gives it focus and shows its title in the shared label.
		MapRun.tap(pinView(0), 5, 5);
		settle(50);
		assertEquals(View.VISIBLE, bml.pin_label.getVisibility());
		assertEquals("Stadium", bml.pin_label.getText().toString());
		openEditor(pinView(0));
		assertTrue(shows(R.id.bing_map_pin_edit_layout));
		((EditText) a.findViewById(R.id.bing_map_pin_edit_description_txt)).setText("Gate B");
		a.findViewById(R.id.bing_map_pin_edit_save_btn).performClick();
		// Only the description changed, so the saved line keeps the title.
		assertTrue(pinFile().endsWith("\tStadium\tGate B\r\n"));
	}

	@Test
	public void savingAPinKeepsOneOwnPositionMarker() throws Exception {
		// A fix at the start point puts the own-position marker on the map, and the pin is placed
		// 30 px north of it.
		MapRun.fix(a, LAT, LNG);
		settle(1000);
		pin(LAT + 30 * PX, LNG, "Stadium");
		openEditor(pinView(0));
		a.findViewById(R.id.bing_map_pin_edit_save_btn).performClick();
		settle(50);
		// m_my_position is a static bitmap. Markers are counted by identity with it among the
		// layout's ImageViews, and saving the pin must leave exactly one.
		Field position = SysatroBingMap_MapManager.class.getDeclaredField("m_my_position");
		position.setAccessible(true);
		int markers = 0;
		for (int i = 0; i < bml.getChildCount(); i++)
			if (bml.getChildAt(i) instanceof ImageView && ((ImageView) bml.getChildAt(i)).getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) ((ImageView) bml.getChildAt(i)).getDrawable()).getBitmap() == position.get(null))
				markers++;
		assertEquals(1, markers);
	}

	@Test
	public void deletingAPinRemovesItFromTheFile() throws Exception {
		pin(LAT, LNG, "Stadium");
		openEditor(pinView(0));
		a.findViewById(R.id.bing_map_pin_edit_delete_btn).performClick();
		assertEquals("[]", call(bing, "getOverlays"));
		// Deleting the only pin leaves the pin file empty.
		assertEquals("", pinFile());
	}

	@Test
	public void longPressDragMovesAPin() throws Exception {
		pin(LAT, LNG, "Stadium");
		// The down event carries the current uptime so the long-press timing starts now.
		MapRun.touch(pinView(0), MotionEvent.ACTION_DOWN, 5, 5, android.os.SystemClock.uptimeMillis());
		settle(1000); // the long press
		Thread.sleep(900); // a drop counts 800 ms after it
		// the pin is held 70 px above the finger
		double[] expected = map.screenXY_to_geogr_coords(120, 300 - 70);
		// The drop point is compared within 1e-9 with the map's own conversion, taken before the
		// drop, and is then written to the pin file with an empty snippet.
		pinView(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120, 300, 0));
		JSONObject pin = new JSONArray((String) call(bing, "getOverlays")).getJSONObject(0);
		assertArrayEquals(expected, new double[] {pin.getDouble("latitude"), pin.getDouble("longitude")}, 1e-9);
		assertEquals(pin.getDouble("latitude") + "\t" + pin.getDouble("longitude") + "\tStadium\t\r\n", pinFile());
		settle(50);
		assertFalse(shows(R.id.bing_map_pin_edit_layout)); // the drop opens no editor
	}

	@Test
	public void tappingTheChosenPinOpensItsEditor() throws Exception {
		pin(LAT, LNG, "Stadium");
		MapRun.tap(pinView(0), 5, 5); // chooses it: its label shows
		settle(50);
		// A tap on the pin that already has focus opens the editor straight away, without going
		// through its label.
		MapRun.tap(pinView(0), 5, 5);
		settle(50);
		assertTrue(shows(R.id.bing_map_pin_edit_layout));
	}

	@Test
	public void arrowsJumpToTheNearestPinThatWay() throws Exception {
		// The pins sit in one row: B 30 px east of A, C 80 px east and D 40 px west.
		pin(LAT, LNG, "A");
		pin(LAT, LNG + 30 * PX, "B");
		pin(LAT, LNG + 80 * PX, "C");
		pin(LAT, LNG - 40 * PX, "D");
		MapRun.tap(pinView(0), 5, 5);
		settle(50);
		// From A, right picks B, the nearer of B and C. From B, left picks A at 30 px over D at 70
		// px.
		bml.m_change_pin[1].performClick(); // right
		assertEquals("B", bml.pin_label.getText().toString());
		bml.m_change_pin[3].performClick(); // left
		assertEquals("A", bml.pin_label.getText().toString());
	}

	@Test
	public void settingsSaveTheCacheSize() throws Exception {
		click("m_settings_btn");
		EditText size = a.findViewById(R.id.bing_map_settings_edit_cache_txt);
		// The cache limit field starts at 20.
		assertEquals("20", size.getText().toString());
		size.setText("");
		a.findViewById(R.id.bing_map_settings_edit_save_btn).performClick();
		assertTrue(shows(R.id.bing_map_settings_edit_layout)); // nothing to save: the panel stays
		size.setText("5");
		a.findViewById(R.id.bing_map_settings_edit_save_btn).performClick();
		assertFalse(shows(R.id.bing_map_settings_edit_layout));
		// The saved limit becomes the cache manager's static setting.
		assertEquals(5, SysatroBingMap_CacheManager.get_max_cache_size());
	}

	@Test
	public void emptyCacheAsksThenDeletesOnlyTheTiles() throws Exception {
		// The names in the files folder are copied first, to show afterwards that the folder's
		// entries are unchanged and only the tiles inside the cache folder went.
		List<String> files = new ArrayList<>(Arrays.asList(a.getFilesDir().list()));
		click("m_settings_btn");
		TextView empty = a.findViewById(R.id.bing_map_settings_edit_cache_empty_btn);
		// The button shows the cache size in MB with decimals. The first click turns it into a
		// question and deletes nothing.
		assertTrue(empty.getText().toString().matches("Empty 0\\.\\d+ MB cache"));
		empty.performClick();
		assertEquals("Are you sure?", empty.getText().toString());
		assertEquals(9, tiles().length);
		empty.performClick();
		assertEquals(0, tiles().length);
		assertFalse(shows(R.id.bing_map_settings_edit_layout));
		assertEquals(files, Arrays.asList(a.getFilesDir().list()));
	}

	@Test
	public void optionsMenuOffersTheMapsItemsAndExitFinishes() throws Exception {
		// The map's own menu has four items; with the settings panel open it has only Back.
		assertArrayEquals(new String[] {"Add Pin", "Track Me", "Settings", "Exit"}, titles(menu()));
		a.onOptionsItemSelected(menu().findItem(2)); // Settings
		assertTrue(shows(R.id.bing_map_settings_edit_layout));
		assertArrayEquals(new String[] {"Back"}, titles(menu()));
		a.onOptionsItemSelected(menu().findItem(1)); // Back
		assertFalse(shows(R.id.bing_map_settings_edit_layout));
		a.onOptionsItemSelected(menu().findItem(0)); // Exit
		assertTrue(a.isFinishing());
	}

	@Test
	public void backClosesPanelsThenLeavesAddPinMode() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		click("m_settings_btn");
		// Each Back returns true, meaning the map handled it, instead of leaving the activity.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(shows(R.id.bing_map_settings_edit_layout));
		click("m_add_pin_btn");
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // leaves add-pin mode: a tap places no pin
		MapRun.tap(bml, 160, 100);
		assertFalse(shows(R.id.bing_map_pin_edit_layout));
		click("m_add_pin_btn");
		MapRun.tap(bml, 160, 100);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back)); // a new pin's editor: Back drops the pin
		assertFalse(shows(R.id.bing_map_pin_edit_layout));
		// The new, unsaved pin is removed when Back closes its editor.
		assertEquals("[]", call(bing, "getOverlays"));
	}

	@Test
	public void rotationLaysTheMapOutAgain() throws Exception {
		// Landscape qualifiers plus the new configuration make the layout measure again: width
		// 470, height 320 less the 50 px bar, and zoom_in 60 px in from the right edge plus 3.
		RuntimeEnvironment.setQualifiers("+land");
		a.onConfigurationChanged(a.getResources().getConfiguration());
		assertEquals(470, bml.screen_w);
		assertEquals(320 - 50, bml.screen_h);
		assertEquals(470 - 60 + 3, ((AbsoluteLayout.LayoutParams) ((View) field(bml, "zoom_in")).getLayoutParams()).x);
	}

	@Test
	public void gpsUpdatesStopWhenTheActivityIsDestroyed() throws Exception {
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// The layout itself is the GPS listener, and destroying the activity unregisters it.
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(bml));
		c.pause().stop().destroy();
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(bml));
	}

	@Test
	public void pinsSurviveARestart() throws Exception {
		pin(37.69, -121.72, "Stadium");
		// MapRun.start clears the map manager's statics, so the pin listed after the restart must
		// come back from what the first run saved.
		c.pause().stop().destroy();
		a = MapRun.start().get();
		bing = a.getBingMapStub();
		assertEquals("[{\"latitude\":37.69,\"longitude\":-121.72,\"title\":\"Stadium\",\"snippet\":\"\"}]", call(bing, "getOverlays"));
	}
}
