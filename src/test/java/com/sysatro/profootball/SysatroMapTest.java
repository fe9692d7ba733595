/*
 * Exercises the map object the activity hands to page script, through getMapStub, against a
 * Robolectric activity. Each test starts with the map shown and centred on NYC, then checks one
 * area: visibility, centre and scrolling, zoom and spans, overlays and taps, the location pin, the
 * built-in zoom controls, the mode flags and place search. OnePlaceGeocoder replaces the device
 * geocoder so that search gets a fixed answer. Every result is read back as the JSON strings page
 * script would receive, or as the javascript: URL loaded into the web view.
 */
package com.sysatro.profootball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import com.google.android.maps.MapView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The page-script map ("ISysatroMap"), through the object the activity hands to page script. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SysatroMapTest.OnePlaceGeocoder.class)
public class SysatroMapTest {
	/** The device's geocoder, knowing one place. */
	@Implements(Geocoder.class)
	public static class OnePlaceGeocoder {
		/**
		 * Replaces the geocoder lookup. Only the exact name "Meadowlands" yields a result: one
		 * address with two lines at fixed coordinates. Any other name yields an empty list, and
		 * max plays no part.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address a = new Address(Locale.US);
			a.setLatitude(40.8135);
			a.setLongitude(-74.0745);
			a.setAddressLine(0, "1 Stadium Dr");
			a.setAddressLine(1, "East Rutherford");
			return name.equals("Meadowlands") ? Arrays.asList(a) : Arrays.<Address>asList();
		}
	}

	/**
	 * The centre every test starts from, in the JSON form the map takes. getMapCenter returns this
	 * same string, so it can be compared directly.
	 */
	private static final String NYC = "{\"latitude\":40.7128,\"longitude\":-74.006}";

	private SysatroActivity a;
	private ISysatroMap map;
	private MapView mapView;

	/**
	 * Shows the map and centres it before each test, so every test begins with a visible map at
	 * NYC. The starting zoom is 11, as the zoom test checks.
	 */
	@Before
	public void showMap() throws Exception {
		a = MapRun.start().get();
		map = a.getMapStub();
		mapView = a.findViewById(R.id.mapView);
		map.show();
		map.setCenter(NYC);
		MapRun.settle(20);
	}

	@After
	public void drain() throws Exception {
		MapRun.drain();
	}

	@Test
	public void showAndHide() {
		View layout = a.findViewById(R.id.mapLayout);
		assertEquals(View.VISIBLE, layout.getVisibility());
		map.hide();
		assertEquals(View.GONE, layout.getVisibility());
	}

	@Test
	public void setCenterAndAnimateToMoveTheCenter() throws Exception {
		assertEquals(NYC, map.getMapCenter());
		map.animateTo("{\"latitude\":-33.5,\"longitude\":151.25}");
		assertEquals("{\"latitude\":-33.5,\"longitude\":151.25}", map.getMapCenter());
	}

	@Test
	public void scrollByMovesByScreenPixels() throws Exception {
		map.scrollBy(256, 0); // a tile's width: 360 / 2^11 degrees at zoom 11
		// At zoom 11 the world is 256 × 2048 = 524288 pixels wide. Scrolling 256 pixels therefore
		// moves the centre east by 360 / 2048 ≈ 0.1758 degrees, taking -74.006 to about -73.8302.
		assertEquals(-74.006 + 360.0 / 2048, new JSONObject(map.getMapCenter()).getDouble("longitude"), 1e-5);
	}

	@Test
	public void zoomStartsAt11AndSteps() {
		assertEquals(11, map.getZoomLevel());
		map.zoomIn();
		assertEquals(12, map.getZoomLevel());
		map.zoomOut();
		map.zoomOut();
		assertEquals(10, map.getZoomLevel());
		map.setZoom(16);
		assertEquals(16, map.getZoomLevel());
		assertEquals(21, map.getMaxZoomLevel());
	}

	@Test
	public void spansFollowTheZoom() {
		// The longitude span is the view's width in pixels over the world width at zoom 11 (256 <<
		// 11 = 524288 pixels), times 360. One zoom step doubles the world width and so halves the
		// span.
		double width = 360.0 * mapView.getWidth() / (256 << 11);
		assertEquals(width, map.getLongitudeSpan(), 1e-5);
		double latitudeSpan = map.getLatitudeSpan();
		map.zoomIn();
		assertEquals(width / 2, map.getLongitudeSpan(), 1e-5);
		assertEquals(latitudeSpan / 2, map.getLatitudeSpan(), 1e-4);
	}

	@Test
	public void overlaysAreListedTappedAndCleared() throws Exception {
		map.addOverlay(NYC, "Stadium", "Gate \"A\"");
		map.addOverlay("{\"latitude\":41,\"longitude\":-74}", "Parking", "Lot C");
		JSONArray overlays = new JSONArray(map.getOverlays());
		assertEquals(2, overlays.length());
		assertEquals("Gate \"A\"", overlays.getJSONObject(0).getString("snippet"));
		assertEquals(40.7128, overlays.getJSONObject(0).getJSONObject("geoPoint").getDouble("latitude"), 1e-9);

		// a tap just above the centre hits the pin standing on it
		MapRun.touch(mapView, MotionEvent.ACTION_UP, mapView.getWidth() / 2, mapView.getHeight() / 2 - 5, 0);
		// The toast joins title and snippet with ": ". The quotes in the snippet come through both
		// addOverlay and getOverlays unchanged.
		assertEquals("Stadium: Gate \"A\"", ShadowToast.getTextOfLatestToast());

		map.clearOverlays();
		assertEquals("[]", map.getOverlays());
	}

	@Test
	public void myLocationShowsTheFix() throws Exception {
		map.showMyLocation(true);
		// With location shown but no fix delivered yet, no overlay is listed.
		assertEquals("[]", map.getOverlays());
		MapRun.fix(a, 40.75, -73.99);
		JSONObject me = new JSONArray(map.getOverlays()).getJSONObject(0);
		assertEquals("My location", me.getString("title"));
		assertEquals(-73.99, me.getJSONObject("geoPoint").getDouble("longitude"), 1e-6);
		map.clearOverlays(); // keeps the location
		assertEquals(1, new JSONArray(map.getOverlays()).length());
		map.showMyLocation(false);
		assertEquals("[]", map.getOverlays());
	}

	@Test
	public void builtInZoomControlsZoomTheMap() {
		ViewGroup zoomLayout = a.findViewById(R.id.mapZoomLayout);
		map.setBuiltInZoomControls(true);
		// Turning the controls on a second time still leaves a single ZoomControls in the layout.
		map.setBuiltInZoomControls(true);
		assertEquals(1, zoomLayout.getChildCount());
		((ZoomControls) zoomLayout.getChildAt(0)).getChildAt(1).performClick();
		// The second child of ZoomControls is the button that zooms in, taking zoom 11 to 12.
		assertEquals(12, map.getZoomLevel());
		map.setBuiltInZoomControls(false);
		assertEquals(0, zoomLayout.getChildCount());
	}

	@Test
	public void modeFlags() {
		map.setSatellite(true);
		map.setTraffic(true);
		assertTrue(map.isSatellite());
		assertFalse(map.isStreetView());
		assertTrue(map.isTraffic());
		map.setSatellite(false);
		map.setStreetView(true);
		assertFalse(map.isSatellite());
		assertTrue(map.isStreetView());
	}

	@Test
	public void searchCallsSearchDoneWithTheFoundPlace() {
		map.search("Nowhere");
		// A name the geocoder does not know loads no searchDone call. String.valueOf copes with no
		// URL having been loaded at all.
		assertFalse(String.valueOf(shadowOf(a.getWebView()).getLastLoadedUrl()).contains("searchDone"));
		map.search("Meadowlands");
		// The found place is passed as a JSON string literal, guarded by a check that searchDone
		// exists. The title is the address lines joined by ", ".
		assertEquals("javascript:if (widget.ui.control.map.searchDone) {widget.ui.control.map.searchDone('"
				+ "{\"geoPoint\":{\"latitude\":40.8135,\"longitude\":-74.0745},\"title\":\"1 Stadium Dr, East Rutherford\"}');}",
				shadowOf(a.getWebView()).getLastLoadedUrl());
	}
}
