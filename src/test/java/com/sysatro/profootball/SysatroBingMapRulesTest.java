/*
 * Checks the rules under the tile map without its UI: the static tile math in
 * SysatroBingMap_BingApiManager, the pin file as the map manager reads and writes it, and the tile
 * cache's fetch, save and pruning. The cache tests point the cache root at a temporary folder. The
 * After method waits for the map's worker threads to end so none of them reaches into the next
 * test.
 */
package com.sysatro.profootball;

import static com.sysatro.profootball.SysatroBingMap_BingApiManager.latLongToPixelXY;
import static com.sysatro.profootball.SysatroBingMap_BingApiManager.latLongToTileXY;
import static com.sysatro.profootball.SysatroBingMap_BingApiManager.pixelXYToLatLong;
import static com.sysatro.profootball.SysatroBingMap_BingApiManager.tileXYToPixelXY;
import static com.sysatro.profootball.SysatroBingMap_BingApiManager.tileXYToQuadKey;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/** The rules the tile map rests on: tile math, the pin file, the tile cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysatroBingMapRulesTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@After
	public void drain() throws Exception {
		MapRun.drain();
	}

	@Test
	public void tileMathMatchesTheWorkedExample() {
		// At level 12 the world is 256 << 12 = 1048576 pixels wide. Tile numbers are pixels
		// divided by 256, so 169731 and 405626 give 663 and 1584, and 360 / 1048576 degrees (one
		// pixel) is the tolerance on the way back.
		assertArrayEquals(new int[] {169731, 405626}, latLongToPixelXY(37.68545, -121.72751, 12));
		assertArrayEquals(new int[] {663, 1584}, latLongToTileXY(37.68545, -121.72751, 12));
		assertEquals("023010230111", tileXYToQuadKey(663, 1584, 12));
		// Quadkey digits interleave the tile bits from the top: x = 3 is 011 and y = 5 is 101,
		// giving per bit 2 (y set only), 1 (x set only) and 3 (both set), hence 213.
		assertEquals("213", tileXYToQuadKey(3, 5, 3));
		assertArrayEquals(new int[] {663 * 256, 1584 * 256}, tileXYToPixelXY(663, 1584));
		assertArrayEquals(new double[] {37.68545, -121.72751}, pixelXYToLatLong(169731, 405626, 12), 360.0 / (256 << 12));
		// points past the poles' edge and the date line stay on the map; pixels just off it still give a point
		assertArrayEquals(new int[] {0, 0}, latLongToPixelXY(89, -180, 1));
		// At level 1 the map is 512 pixels wide, so 511 is its last pixel. Pixel -1 is not
		// clamped: it maps one pixel's worth of longitude west of -180.
		assertArrayEquals(new int[] {511, 511}, latLongToPixelXY(-89, 180, 1));
		assertEquals(-180 - 360.0 / 512, pixelXYToLatLong(-1, 256, 1)[1], 1e-9);
	}

	@Test
	public void pinFileRoundTrip() throws Exception {
		SysatroActivity a = MapRun.start().get();
		SysatroBingMap_MapManager map = ((SysatroBingMapLayout) a.findViewById(R.id.bing_map_layout)).get_map();
		File file = a.getFileStreamPath("Bing_Maps_Pin_Data.txt");
		// Lines are tab-separated latitude, longitude, title and snippet, each ending in CRLF. A
		// line with only a position gets an empty title and snippet, and a line that is no
		// position is skipped.
		Files.write(file.toPath(), "37.5\t-121.5\tStadium\tGate A\r\n37.6\t-121.6\r\nno pin\r\n37.7\t-121.7\tParking\t\r\n".getBytes());
		map.load_pins();
		assertEquals("[{\"latitude\":37.5,\"longitude\":-121.5,\"title\":\"Stadium\",\"snippet\":\"Gate A\"},"
				+ "{\"latitude\":37.6,\"longitude\":-121.6,\"title\":\"\",\"snippet\":\"\"},"
				+ "{\"latitude\":37.7,\"longitude\":-121.7,\"title\":\"Parking\",\"snippet\":\"\"}]", map.getOverlays());
		map.save_pins();
		// Saving writes all four fields, so the position-only line comes back with two trailing
		// tabs.
		assertEquals("37.5\t-121.5\tStadium\tGate A\r\n37.6\t-121.6\t\t\r\n37.7\t-121.7\tParking\t\r\n",
				new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void aFullCacheDropsItsOlderHalf() throws Exception {
		StubServer.startAsProxy();
		SysatroBingMap_CacheManager.mRoot_path = temp.getRoot().getPath();
		for (int i = 0; i < 4; i++) {
			File tile = temp.newFile(i + ".png");
			Files.write(tile.toPath(), new byte[1000]);
			// Four 1000-byte tiles, each one second newer than the last, so 0.png and 1.png are
			// the older half.
			tile.setLastModified(1000000000000L + i * 1000);
		}
		// A limit of 0 makes the cache full as soon as the fetched tile is saved.
		SysatroBingMap_CacheManager.set_max_cache_size(0);
		assertNotNull(SysatroBingMap_CacheManager.getTile(663, 1584, 12)); // fetched, saved, then the cache is pruned
		// Pruning ends after getTile returns, so the test waits for four entries: the two newer
		// old tiles, the new tile named by its quadkey, and size.txt.
		assertTrue(MapRun.until(() -> temp.getRoot().list().length == 4));
		assertEquals(new TreeSet<>(Arrays.asList("023010230111.png", "2.png", "3.png", "size.txt")),
				new TreeSet<>(Arrays.asList(temp.getRoot().list())));
	}

	@Test(timeout = 20000)
	public void anAnswerThatIsNoImageGivesNoTile() throws Exception {
		// A local server on a free port answers every path with 200 and eight bytes that are not
		// an image.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 8);
			exchange.getResponseBody().write("no image".getBytes());
			exchange.close();
		});
		server.start();
		StubServer.startAsProxy();
		String port = System.getProperty("http.proxyPort");
		// Pointing the proxy port at this server sends the tile request there. The finally block
		// restores the old port so later tests reach the usual proxy again.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			SysatroBingMap_CacheManager.mRoot_path = temp.getRoot().getPath();
			assertNull(SysatroBingMap_CacheManager.getTile(663, 1584, 12));
		} finally {
			System.setProperty("http.proxyPort", port);
			server.stop(0);
		}
	}
}
