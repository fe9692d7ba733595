package com.sysatro.profootball;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

/**
 * A manager class for the image tile cache. Provides basic management for caching images in a local directory, making sure the cache does not exceed the maximum set size.
 */
class SysatroBingMap_CacheManager {
	private static Bitmap loading;
	protected static String mRoot_path = "/sdcard/BingMapCache";
	private static boolean cleaning_up = false;

	/**
	 * Init the cache manager to work with the given loading image.
	 * @param loading_img The loading image
	 */
	static void init_cache_manager(Bitmap loading_img) {
		loading = loading_img;

		File sddir = new File(mRoot_path);

		if (!sddir.mkdirs()) {
			Log.e("ERROR", "Create dir in sdcard failed");
		}
	}

	private SysatroBingMap_CacheManager() {
	};

	/**
	 * Empty the saved images directory
	 */
	protected static void emptyDirectory() {
		File dir_path = new File(SysatroBingMap_CacheManager.mRoot_path);

		if (dir_path.exists()) {
			File[] files = dir_path.listFiles();
			int len = files.length;
			for (int i = 0; i < len; i++) {
				if (!(files[i].getName().endsWith("txt"))) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * Checks if the specified file exists
	 * @param filename name of wanted file
	 * @return true if the file exists
	 */
	private static boolean file_exists(String filename) {
		File path = new File(SysatroBingMap_CacheManager.mRoot_path + "/" + filename);

		if (path.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * get image tile from memory or web
	 * @param tile_x
	 * 		x coordinate of the tile
	 * @param tile_y
	 * 		y coordinate of the tile
	 * @param det_level
	 *      detail level of the tile
	 * @return The required image tile. If the cached tile can't be decoded for lack of memory, the loading image is returned.
	 */
	protected static Bitmap getTile(int tile_x, int tile_y, int det_level) {
		Bitmap tile_bmp = loading;
		String quad = SysatroBingMap_BingApiManager.tileXYToQuadKey(tile_x, tile_y, det_level);
		String url = "http://ecn.t" + quad.charAt(quad.length() - 1) + ".tiles.virtualearth.net/tiles/cmd/mobileTile?g=1&a=" + quad + "&size=256&base=r&baseatt=device.desktop&fmt=gif";
		String filename = quad + ".png";

		if (SysatroBingMap_CacheManager.file_exists(filename)) {// if file exist & can read it...
			try {
				if (!SysatroBingMapLayout.isIntegrated()) {
					Log.e("RETRIEVAL", filename);
				}
				tile_bmp = BitmapFactory.decodeFile(SysatroBingMap_CacheManager.mRoot_path + "/" + filename);

				if (tile_bmp == null) {
					File file_path = new File(SysatroBingMap_CacheManager.mRoot_path + "/" + filename);
					file_path.delete();// the cached bitmap didn't load, so fetch it again.
					tile_bmp = getTile(tile_x, tile_y, det_level);
				}
			} catch (OutOfMemoryError e) {
				tile_bmp = loading;
			}
		} else {// else - go and get it from the web.
			tile_bmp = getImageFromWeb(url);

			// no tile (a failed fetch) or the loading image (out of memory) is not cached
			if (tile_bmp != null && tile_bmp != loading) new Save_Thread(tile_bmp, filename);
		}

		return tile_bmp;
	}

	private static Bitmap getImageFromWeb(String url) {
		if (!SysatroBingMapLayout.isIntegrated()) {
			System.out.println(url);
		}

		Bitmap bitmap = null;

		try {
			// An answer that is not an image gives no tile: the slot keeps the loading image until the
			// next update asks again.
			Drawable d = Drawable.createFromStream((InputStream) new URL(url).getContent(), "src");

			if (d != null) bitmap = drawableToBitmap(d, 256, 256);
		} catch (Exception e) {
			e.printStackTrace();

			bitmap = null;
		} catch (OutOfMemoryError e) {
		}

		return bitmap;
	}

	private static Bitmap drawableToBitmap(Drawable img, int w, int h) {
		Bitmap bmp;

		try {
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bmp);
			img.setBounds(0, 0, w, h);
			img.draw(canvas);
		} catch (java.lang.OutOfMemoryError e) {
			bmp = loading;
		}

		return bmp;
	}

	protected static double getCacheSizeMB() {
		double size = 0.0;

		File dir_path = new File(SysatroBingMap_CacheManager.mRoot_path);

		if (dir_path.exists()) {
			File[] files = dir_path.listFiles();

			for (int i = 0; i < files.length; i++) {
				size += files[i].length();
			}
		}

		size /= 1048576;
		return size;
	}

	protected static void free_up_cache() {
		if (!cleaning_up) {
			cleaning_up = true;

			Vector<File_Record> file_records = new Vector<File_Record>();

			File dir_path = new File(SysatroBingMap_CacheManager.mRoot_path);

			int i;
			if (dir_path.exists()) {
				File[] files = dir_path.listFiles();
				for (i = 0; i < files.length; i++) {
					if (!files[i].getName().endsWith(".txt")) {// skip text files such as size.txt
						file_records.add(new File_Record(files[i].getName(), files[i].lastModified()));
					}
				}
			}

			// delete the older half of the cached tiles
			Object[] file_records_arr = file_records.toArray();
			Arrays.sort(file_records_arr);

			int len = file_records_arr.length;

			for (i = 0; i < len / 2; i++) {
				File dir_path1 = new File(SysatroBingMap_CacheManager.mRoot_path + "/" + ((File_Record) file_records_arr[i]).m_name);
				dir_path1.delete();
			}

			cleaning_up = false;
		}
	}

	/**
	 * Get the maximal allowed cache size
	 * @return the maximal allowed cache size
	 */
	protected static int get_max_cache_size() {
		String file_path = mRoot_path + "/" + "size.txt";
		int cache_size;

		try {
			BufferedReader input = new BufferedReader(new FileReader(new File(file_path)));
			cache_size = Integer.parseInt(input.readLine());
			input.close();
		} catch (Exception e) {
			cache_size = 20;// this is the default value
		}

		return cache_size;
	}

	/**
	 * Set the maximal allowed cache size
	 * @param val maximal cache size
	 */
	protected static void set_max_cache_size(int val) {
		String file_path = mRoot_path + "/" + "size.txt";

		try {
			FileWriter out = new FileWriter(new File(file_path));
			out.write(val + "");
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class File_Record implements Comparable<File_Record> {
		private String m_name;
		private long m_date;

		private File_Record(String name, long date) {
			m_name = name;
			m_date = date;
		}

		@Override
		public int compareTo(File_Record f) {
			return (m_date == f.m_date ? 0 : (m_date < f.m_date ? -1 : 1));
		}
	}

	static class Save_Thread extends Thread {
		private Bitmap m_bmp;
		private String m_filaname;

		protected Save_Thread(Bitmap bmp, String filename) {
			if (!file_exists(filename)) {
				m_bmp = bmp;
				m_filaname = filename;
				this.setPriority(Thread.MIN_PRIORITY);
				this.start();
			}
		}

		@Override
		public void run() {
			String file_path = SysatroBingMap_CacheManager.mRoot_path + "/" + m_filaname;

			try {

				FileOutputStream out = new FileOutputStream(file_path);
				m_bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

				if (!SysatroBingMapLayout.isIntegrated()) {
					Log.e("SAVE", file_path);
				}

				out.close();
			} catch (Exception e) {
				System.out.println("Failed to save " + file_path);
				e.printStackTrace();
			}

			// check if the cache is full and delete if it needs to
			if (getCacheSizeMB() > get_max_cache_size()) {
				free_up_cache();
			}
		}
	}
}
