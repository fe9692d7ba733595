package com.sysatro.profootball;

/**
 * Tile-system math of the tile map: spherical Mercator world pixels, 256 px tiles and quadkeys.
 * Every call returns a fresh array, so callers may change it.
 */
class SysatroBingMap_BingApiManager {

	private static final double MIN_LAT = -85.05112878, MAX_LAT = 85.05112878;

	// width and height of the whole world in pixels at this level
	protected static int mapSize(int level) { return 256 << level; }

	protected static int[] latLongToPixelXY(double lat, double lng, int level) {

		lat = Math.min(Math.max(lat, MIN_LAT), MAX_LAT);

		double x = (lng + 180) / 360;
		double sinLat = Math.sin(lat * Math.PI / 180);
		double y = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);

		int size = mapSize(level);

		return new int[] { clip(x * size + 0.5, size - 1), clip(y * size + 0.5, size - 1) };
	}

	private static int clip(double n, int max) { return (int)Math.min(Math.max(n, 0), max); }

	protected static int[] tileXYToPixelXY(int tx, int ty) { return new int[] { tx * 256, ty * 256 }; }

	protected static int[] latLongToTileXY(double lat, double lng, int level) {

		int[] pixelXY = latLongToPixelXY(lat, lng, level);

		return new int[] { pixelXY[0] / 256, pixelXY[1] / 256 };
	}

	// pixels just outside the map are not clipped: they give points just past its edges
	protected static double[] pixelXYToLatLong(int px, int py, int level) {

		double size = mapSize(level);
		double x = px / size - 0.5;
		double y = 0.5 - py / size;

		return new double[] { 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI, 360 * x };
	}

	// one base-4 digit per level, highest level first: bit of x adds 1, bit of y adds 2
	protected static String tileXYToQuadKey(int tx, int ty, int level) {

		StringBuilder quad = new StringBuilder();

		for (int i = level; i > 0; --i) {
			int mask = 1 << (i - 1);
			quad.append((char)('0' + ((tx & mask) != 0 ? 1 : 0) + ((ty & mask) != 0 ? 2 : 0)));
		}

		return quad.toString();
	}
}
