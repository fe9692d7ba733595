package com.sysatro.profootball;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

class SysatroBingMap_MapManager {

	private static int[] m_center_coords = null;

	private static Bitmap m_loading, m_pin_green, m_pin_red, m_pin_drag, m_my_position;

	private static int CELL_W = 256;
	private static int CELL_H = 256;

	private static Paint m_paint = new Paint();

	private static int m_det_level;

	// determine number and state of the pictures displayed by app
	private static Tile m_tile[] = new Tile[9];

	private static boolean 
	m_open_pin_menu = false,
	m_open_settings_menu = false,
	mMy_img_visible = true;

	protected static boolean isIntegrated() {
		return SysatroBingMapLayout.isIntegrated();
	}

	private static Vector<Pin> pins = new Vector<Pin>();

	private static Pin m_edited_pin = null;

	// the location of this device
	private static Pin me = null;

	private int m_scrollX = 0, m_scrollY = 0, m_zoom_img_x = 0, m_zoom_img_y = 0;
	private int m_flick_vx = 0, m_flick_vy = 0;

	private static double m_lat, m_lng, mMyLat, mMyLng;

	private Bitmap m_zoom_img = null;

	private boolean m_processing_zoom = false;

	private Vector<ImageView> recycled_pin_images = new Vector<ImageView>();
	private Vector<Update_Tile_Thread> update_threads = new Vector<Update_Tile_Thread>();

	// thread control constants
	private static final int
	HANDLER_REFRESH = 0,
	HANDLER_UPDATE_SLIDER = 1,
	HANDLER_DELETE_PINS = 2,
	HANDLER_HIDE_BUTTONS = 3,
	HANDLER_SHOW_BUTTONS = 4,
	HANDLER_UPDATE_TILE = 5,
	HANDLER_UPDATE_ZOOM_IMG = 6,

	// scroll directions
	UP = 0,
	RIGHT = 1,
	DOWN = 2,
	LEFT = 3,
	REFRESH = 4,
	UPDATE = 5,
	VISIBLE = View.VISIBLE,
	INVISIBLE = View.INVISIBLE;


	// all instances of this class launch a thread when needed to replace that tile
	private class Update_Tile_Thread extends Thread {
		
		int m_x, m_y;
		
		private Update_Tile_Thread(int x, int y) {
			m_x = x;
			m_y = y;
			
			// make sure this thread runs with low priority
			this.setPriority(2);
			
			this.start();
		}

		/**
		 * A slot is fetched only when its coordinates differ from center + (x-1, y-1) or it still
		 * shows the loading image. The thread adds itself to update_threads so kill_update_threads
		 * can interrupt it while it sleeps.
		 */
		public void run() {

			try {
				update_threads.add(this);

				Tile new_tile = new Tile(-1);

				// Slots are numbered row by row, so (x, y) = (2, 0) is slot 2 and (1, 1) is the
				// center slot 4.
				int i = m_y * 3 + m_x;
				if (	!(m_tile[i].tile_coords[0] == m_center_coords[0] + (m_x-1) && 
						m_tile[i].tile_coords[1] == m_center_coords[1] + (m_y-1))

						|| m_tile[i].img == m_loading														) {

					int old_center_x = m_center_coords[0], old_center_y = m_center_coords[1],
							old_x = m_tile[i].tile_coords[0], old_y = m_tile[i].tile_coords[1];
					
					// Wait before fetching. If the center or this slot changed meanwhile, another
					// scroll has queued newer threads, so this one quits without a request.
					Thread.sleep(300);

					if (	old_x != m_tile[m_y*3+m_x].tile_coords[0] || 
							old_y != m_tile[m_y*3+m_x].tile_coords[1] || 
							old_center_x != m_center_coords[0] ||
							old_center_y != m_center_coords[1]) {

						update_threads.remove(this);
						return;
					}

					// the tile coordinates that will be loaded from the server
					new_tile.tile_coords[0] = m_center_coords[0] + (m_x-1);	
					new_tile.tile_coords[1] = m_center_coords[1] + (m_y-1);

					// enable wrapping of the screen to opposite sides, horizontally and vertically
					wrap_tile_id(new_tile.tile_coords);

					// fetch the tile image through the cache manager
					new_tile.img = SysatroBingMap_CacheManager.getTile(new_tile.tile_coords[0], new_tile.tile_coords[1], m_det_level);

					// Check again after the fetch, which can take a long time. Storing the image
					// now would put a tile from an older center into the grid.
					if (	old_x != m_tile[m_y*3+m_x].tile_coords[0] || 
							old_y != m_tile[m_y*3+m_x].tile_coords[1] || 
							old_center_x != m_center_coords[0] ||
							old_center_y != m_center_coords[1]					) {
						update_threads.remove(this);
						return;

					} else {	// tile coordinates have not changed meanwhile
						// store coordinates of new tile into the tile still in the map (loading tile was placed during scrolling)
						m_tile[m_y*3+m_x].tile_coords = new_tile.tile_coords;
						// set correct tile to replace the loading tile
						m_tile[m_y*3+m_x].set_img(new_tile.img, m_y*3+m_x);

						update_threads.remove(this);
						repaint();
					}

				}
			} catch (InterruptedException e) {
			}
		}	// end of run
	}	// end of thread


	public SysatroBingMap_MapManager(Context c, SysatroBingMapLayout app, double new_lat, double new_lng, int new_det_level) {
		m_context = c;
		this.app = app;

		// Zoom levels are clamped to 1..22, here and in zoom_to and goto_location.
		if (new_det_level < 1) new_det_level = 1;
		m_det_level = new_det_level > 22 ? 22 : new_det_level;

		m_lat = new_lat;
		m_lng = new_lng;
		
		// m_loading must be decoded before init_cache_manager and the Tile constructors, which use
		// it. m_pin_green must be decoded before load_pins, because every Pin reads its size in a
		// field initializer.
		m_loading = BitmapFactory.decodeResource(app.getResources(), m_RI.getBingMapLoadingImg());
		m_pin_green = BitmapFactory.decodeResource(app.getResources(), m_RI.getBingMapPinGreenImg());
		m_pin_red = BitmapFactory.decodeResource(app.getResources(), m_RI.getBingMapPinRedImg());
		m_pin_drag = BitmapFactory.decodeResource(app.getResources(), m_RI.getBingMapPinDragImg());
		m_my_position = BitmapFactory.decodeResource(app.getResources(), m_RI.getBingMapMyLocationImg());

		SysatroBingMap_CacheManager.init_cache_manager(m_loading);

		// fill all tiles with the loading image
		for (int i = 0; i < 9; ++i)
			m_tile[i] = new Tile(i);		

		load_pins();
		centerImage();
	}

	protected void init_stage_two() {
		app.setUpGPS();
		showMe();

		// Loads any tiles that are wrong for the position set above.
		expand(UPDATE);
	}
	
	/**
	 * Lays out tiles, pins and the focused pin's label and arrows
	 */
	protected void onDraw() {

		long t1 = new Date().getTime(), t2 = new Date().getTime(), t3 = new Date().getTime();

		// hide the pin label and arrows while a zoom image is shown
		int vis = m_zoom_img == null ? VISIBLE : INVISIBLE;

		boolean focused_pin_found = false;

		// While a pin or settings menu is open, layout is frozen.
		if (!m_open_pin_menu && !m_open_settings_menu) {
			
			if (me != null) {
				update_pin(me);
			} // keep location visible

			refresh_pins();

			app.place_tiles(m_scrollX, m_scrollY);

			// if any tile is null, place 'loading' screen instead
			for (int i = 0; i < 9; ++i) {

				if (m_tile[i] == null) { m_tile[i] = new Tile(i); }

				else if (m_tile[i].img == null) { m_tile[i].set_img(m_loading, i); }
			}

			t2 = new Date().getTime();

			Pin p = get_focused_pin();

			if (p != null) {

				focused_pin_found = true;

				AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)p.img.getLayoutParams();

				app.pin_label.setText(p.m_name);
				// The label is 250 px wide and sits 90 px above the pin. Arrows 0-3 sit up, right,
				// down and left of it, the same order as the dir argument of switch_pins.
				app.pin_label.setLayoutParams(new AbsoluteLayout.LayoutParams(250, 90, params.x - 100, params.y - 90 ));

				app.pin_label.setVisibility(vis);

				app.m_change_pin[0].setLayoutParams(new AbsoluteLayout.LayoutParams(50, 50, params.x + 0, params.y - 120));
				app.m_change_pin[1].setLayoutParams(new AbsoluteLayout.LayoutParams(50, 50, params.x + 110, params.y - 75));
				app.m_change_pin[2].setLayoutParams(new AbsoluteLayout.LayoutParams(50, 50, params.x + 0, params.y - 35));
				app.m_change_pin[3].setLayoutParams(new AbsoluteLayout.LayoutParams(50, 50, params.x - 110, params.y - 75));

				app.set_arrows_visible(vis);
			}

			if (!focused_pin_found) { app.pin_label.setVisibility(INVISIBLE);  app.set_arrows_visible(INVISIBLE); }

			t3 = new Date().getTime();
			
			long[] stage = new long[]{ t2-t1, t3-t2 };

		}
	}

	
	protected void zoom_to(int new_det_level) {

		if (new_det_level != m_det_level) {
			
			// Fixes the current center at the old level before it changes.
			updateCurrentPosition();

			// apply new zoom level
			if (new_det_level < 1) { new_det_level = 1; }
			m_det_level = new_det_level > 22 ? 22 : new_det_level;

			centerImage();

			// refresh images including all tiles and all pins
			expand(REFRESH);

			update_zoom_slider();
			repaint();
		}
	}
	
	protected void goto_location(double lat, double lng, int new_det_level) {
		// apply new zoom level
		if (new_det_level < 1) { new_det_level = 1; }
		m_det_level = new_det_level > 22 ? 22 : new_det_level;
		
		m_lat = lat;
		m_lng = lng;
		
		centerImage();

		// refresh images including all tiles and all pins
		expand(REFRESH);
	}

	protected int get_det_level() { return m_det_level; }

	protected void set_open_settings_menu(boolean open) { m_open_settings_menu = open; }

	protected Pin get_edited_pin() { return m_edited_pin; }

	
	protected void add_pin_from_touch(int x, int y) {

		double[] coords = screenXY_to_geogr_coords(x, y);

		m_open_pin_menu = true;

		Pin p = new Pin(coords[0], coords[1]);
		pins.add(p);
		
		set_pin_visibility(false);
		
		m_edited_pin = p;

		app.set_adding_new_pin(true);
		app.activate_edit_pin_interface(true);

		repaint();
	}

	protected void delete_edited_pin() {

		if (m_edited_pin != null) {

			// The view goes to the recycle pool before the pin is removed.
			if (m_edited_pin.img != null) { recycled_pin_images.add(m_edited_pin.img); m_edited_pin.img = null; }

			pins.remove(m_edited_pin);
			save_pins();
			
			cancel_pin_edit();
		}
	}

	protected void update_edited_pin(String name, String description) {

		if (m_edited_pin != null) {

			m_edited_pin.m_name = name;
			m_edited_pin.m_description = description;

			save_pins();
			cancel_pin_edit();

			m_edited_pin = null;
		}

	}

	/**
	 * m_edited_pin must be set before this is called, because it is read before being cleared.
	 */
	protected void cancel_pin_edit() {
		
		app.activate_edit_pin_interface(false);
		
		hideButtons(false);

		if (m_edited_pin.img != null) { m_edited_pin.img.requestFocus(); }

		m_edited_pin = null;

		m_open_pin_menu = false;

		repaint();
	}

	protected void close_settings_menu() {
		
		app.activate_edit_settings_interface(false);

		m_open_settings_menu = false;

		// unhide all the buttons
		hideButtons(false);

		repaint();

	}

	protected void save_pins() {

		int len = pins.size();

		// One pin per line: lat, lng, name and description separated by tabs. load_pins splits on
		// the same tab.
		String path = m_context.getFileStreamPath("").getPath() + "/Bing_Maps_Pin_Data.txt";

		try{
			// Create file
			FileWriter fstream = new FileWriter(path);
			BufferedWriter out = new BufferedWriter(fstream);

			// write all the data into entries separated by \r\n
			for (int i = 0; i < len; ++i) {
				Pin p = pins.get(i);

				out.write(p.m_pin_lat + "\t" + p.m_pin_lng + "\t" + p.m_name + "\t" + p.m_description + "\r\n");
			}

			//Close the output stream
			out.close();
			fstream.close();

		} catch (Exception e){ //Catch exception if any
			e.printStackTrace();
		}

		if (me != null) { app.removeView(me.img); me.img = null; }	// make sure it gets reset
	}

	protected void load_pins() {

		String path = m_context.getFileStreamPath("").getPath() + "/Bing_Maps_Pin_Data.txt";

		// Clearing first makes the file contents replace the pins in memory.
		pins.clear();

		// load in text file containing all saved pins
		try {
			FileReader fstream = new FileReader(path); 
			BufferedReader in = new BufferedReader(fstream);

			while (true) {

				String line = in.readLine();

				if (line == null) { break; }

				// A line that fails to parse is skipped on its own; the other lines still load.
				try {
					String[] pin_data = line.split("\t");		// 0-lat, 1-lng, 2-name, 3-description

					// A line with only lat and lng loads with an empty name and description.
					String name = pin_data.length > 2 ? pin_data[2] : "";
					String description = pin_data.length > 3 ? pin_data[3] : "";
					double pin_lat = Double.parseDouble(pin_data[0]);
					double pin_lng = Double.parseDouble(pin_data[1]);

					pins.add(new Pin(pin_lat, pin_lng, name, description));

				} catch(Exception e) {

					System.out.println("Failed to read a pin\n" + line + "\n");
					e.printStackTrace();
				}
			}

			in.close();
			fstream.close();

		} catch (Exception e ) {
			System.out.println("Failed to load " + path);
			e.printStackTrace();
		}
	}


	/**
	 * Does not reposition the image itself to correspond with the scroll position
	 */
	private void refresh_pins() {

		int len = pins.size();

		try {

			View focused_obj = app.getFocusedChild();		// get focused object for later re-selection

			for (int i = 0; i < len; ++i) {

				Pin p = pins.get(i);

				// A dragged pin follows the finger instead of its stored lat/lng.
				if (p.m_dragging) {

					AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(p.m_w, p.m_h, p.m_drag_x, p.m_drag_y);
					p.img.setLayoutParams(params);

				} else {

					update_pin(p);
				}
			}

			// keep focus on selected pin unless its menu was clicked
			if (focused_obj != null) {

				focused_obj.requestFocus();
				focused_obj.bringToFront();
			}

			app.bring_buttons_to_front();
			
			if (me != null && me.img != null) {

				me.img.setVisibility(mMy_img_visible ? VISIBLE : INVISIBLE);

				AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) me.img.getLayoutParams();
				// Shifts the own-position image from the pin anchor update_pin gives it.
				params.x -= 10;
				params.y += 5;
				me.img.setLayoutParams(params);
			}

		} catch (Exception e) { e.printStackTrace(); }

		return;
	}

	
	/**
	 * Turns the pin's world pixel into a screen pixel. The pin's offset from the center tile's
	 * top-left corner, plus one cell, gives its place in the 768x768 grid; subtracting the scroll
	 * gives the screen position.
	 */
	private void update_pin(Pin p) {
		
		int[] p_coords = SysatroBingMap_BingApiManager.latLongToPixelXY(p.m_pin_lat, p.m_pin_lng, m_det_level);
		int[] t_coords = SysatroBingMap_BingApiManager.tileXYToPixelXY(m_center_coords[0], m_center_coords[1]);

		p_coords[0] -= t_coords[0];
		p_coords[1] -= t_coords[1];

		p_coords[0] = -m_scrollX + CELL_W + p_coords[0];
		p_coords[1] = -m_scrollY + CELL_H + p_coords[1];

		// now we have approximate coords on a flat surface 3 times the map's width and height, 
		// make sure the pin is in view at least once (but maybe more)
		int[] on_screen_coords = get_on_screen_coords(p_coords[0], p_coords[1]);

		if (on_screen_coords != null) {	// if pin needs to be drawn on the screen

			p_coords[0] =  on_screen_coords[0];
			p_coords[1] =  on_screen_coords[1];

			// Anchors the image so its bottom-center sits on the geographic point.
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(p.m_w, p.m_h, p_coords[0] - p.m_w/2, p_coords[1] - p.m_h);

			if (p.img == null) {

				// assign_image_view returns true only for a newly created view, which must be
				// added to the layout. A recycled view is already a child and only needs new
				// layout params.
				if (p.assign_image_view()) {

					app.addView(p.img, params);

				} else {

					p.img.setLayoutParams(params);
				}

			} else {

				p.img.setLayoutParams(params);
			}

		} else {		// pin is not currently visible on screen

			// Off-screen pins give their view back to the pool instead of removing it, so
			// assign_image_view can reuse it.
			if (p.img != null) { p.img.setVisibility(INVISIBLE); recycled_pin_images.add(p.img); p.img = null; }
		}
	}


	/**
	 * This only works as long as scaled ROW width times 3 is greater than screen width 
	 * @param x
	 * @param y
	 * @return	null if no wrapped position of the point is on the screen
	 */
	private int[] get_on_screen_coords(int x, int y) {

		int mapSize = SysatroBingMap_BingApiManager.mapSize(m_det_level);		// scaled width of full image

		// if any of the x or y values are correctly on-screen, this array will be returned
		int possible_x[] = new int[]{ x - mapSize, x, x + mapSize };
		int possible_y[] = new int[]{ y - mapSize, y, y + mapSize };

		int[] coords = new int[2];

		boolean x_ok = false, y_ok = false;

		// find if one of these are on the screen
		for (int i = 0; i < 3; ++i) {
			int p_x = possible_x[i], p_y = possible_y[i];

			// The margins let a pin partly past an edge still be drawn. If more than one wrapped
			// copy qualifies, the last one in the loop wins.
			if (p_x > -10 && p_x < app.screen_w) { x_ok = true; coords[0] = p_x; }
			if (p_y > -60 && p_y < app.screen_h+60) { y_ok = true; coords[1] = p_y; }
		}

		if (x_ok && y_ok) return coords;

		return null;
	}
	
	protected void set_pin_visibility(boolean visible) {
		
		int len = pins.size();
		
		for (int i = 0; i < len; ++i) {
			
			Pin p = pins.get(i);
			
			if (p.img != null) {
				
				p.img.setVisibility(visible ? VISIBLE : INVISIBLE);
			}
		}
		
		if (me != null && me.img != null) {
			
			me.img.setVisibility(visible ? VISIBLE : INVISIBLE);
		}
	}

	
	protected void centerImage() {

		// Example: screen_w 480 and a pixel 100 px into its tile give m_scrollX = 256 - (240 -
		// 100) = 116. Grid x 356 then lands at screen x 240, the middle of the screen.
		m_center_coords = SysatroBingMap_BingApiManager.latLongToTileXY(m_lat, m_lng, m_det_level);
		int[] pixelXY = SysatroBingMap_BingApiManager.latLongToPixelXY(m_lat, m_lng, m_det_level);

		// scroll to a state where the center tile is in the center of the screen
		// scroll_x and scroll_y need to define a block that will be in the center of the screen
		m_scrollX = CELL_W; m_scrollY = CELL_H;

		// make sure the pixel coordinates are in the correct range
		pixelXY[0] %= CELL_W; pixelXY[1] %= CELL_H;

		// pushing the block back by an amount relative to where its pixel coordinates dictate that its location is within the screen
		m_scrollX -= app.screen_w/2 - pixelXY[0];		// offset plus scale factor
		m_scrollY -= app.screen_h/2 - pixelXY[1];
		
		repaint();
	}

	
	protected void handleScroll(float distX, float distY) {

		// Assumes the screen is smaller than 3 * 256 = 768 px each way; otherwise max_x or max_y
		// would be negative.
		int max_x = CELL_W * 3 - app.screen_w, max_y = CELL_H * 3 - app.screen_h;

		if (!m_open_pin_menu && !m_open_settings_menu) {

			int old_X = m_scrollX, old_Y = m_scrollY, old_cx = m_center_coords[0], old_cy = m_center_coords[1];

			m_scrollX += distX;
			m_scrollY += distY;

			// At an edge of the grid, the tiles shift one cell and the scroll moves one cell back,
			// so the visible picture stays put. old_X shifts too, so the zoom image moves only by
			// the real scroll distance.
			if (m_scrollX <= 0 && distX < 0) { expand(LEFT); m_scrollX += CELL_W; old_X += CELL_W; }

			else if (m_scrollX >= max_x && distX > 0) { expand(RIGHT); m_scrollX -= CELL_W; old_X -= CELL_W; }

			if (m_scrollY <= 0 && distY < 0) { expand(UP); m_scrollY += CELL_H; old_Y += CELL_H; }

			else if (m_scrollY >= max_y && distY > 0) { expand(DOWN); m_scrollY -= CELL_H; old_Y -= CELL_H; }

			// if a zoom just took place
			if (m_processing_zoom) {

				// A change of center tile means the grid was rebuilt. The zoom image is then left
				// where it is for this step.
				if (old_cx == m_center_coords[0] && old_cy == m_center_coords[1]) { // if the center tile didn't change

					m_zoom_img_x -= m_scrollX - old_X;
					m_zoom_img_y -= m_scrollY - old_Y;

					// adjust zoom image by how much the screen scrolled
					update_zoom_img(1);
				}
			}

			repaint();
		}
	}

	/**
	 * manage scroll & flick
	 * @param vx, vy - velocity in x and y components
	 */
	protected void handle_flick(final float vx, final float vy) {

		// A new flick is ignored while the current one is still faster than 20.
		if (	Math.abs(m_flick_vx) > 20 ||
				Math.abs(m_flick_vy) > 20	) {

		} else {

			kill_update_threads();
			new Flick_Thread(vx, vy);
		}
	}

	/**
	 * Decelerating scroll after a flick
	 */
	private class Flick_Thread extends Thread {

		private Flick_Thread(final float vx, final float vy) {
			m_flick_vx = (int)vx;
			m_flick_vy = (int)vy;

			this.setPriority(MAX_PRIORITY);

			this.start();
		}

		@Override
		public void run() {

			// Each 50 ms step scrolls by v/50, then v shrinks by 1.2x. Starting at v = 1000 that
			// is 20 px first, and about 17 steps until both parts drop to 50 or below.
			while (Math.abs(m_flick_vx) > 50 || Math.abs(m_flick_vy) > 50) {

				handleScroll(-m_flick_vx/50, -m_flick_vy/50);

				// The compound assignment truncates the result back to int.
				m_flick_vx /= 1.2;
				m_flick_vy /= 1.2;

				try { Thread.sleep(50); } 
				catch (InterruptedException e) { e.printStackTrace(); }
			}

			// Tiles are checked only after the flick ends, so the many small scrolls do not each
			// start nine fetch threads.
			m_flick_vy = m_flick_vx = 0;

			expand(UPDATE);
		}
	}

	protected void process_zoom(boolean zoom_in) {

		// make sure we don't go beyond our zoom limits
		if (	(zoom_in && m_det_level < 22) || 
				(!zoom_in && m_det_level > 1)	) {

			m_processing_zoom = true;

			// combine all tiles into one image of the visible screen area
			m_zoom_img = combine_all_tiles();
			
			// The screen center must be converted with the old level, before m_det_level changes.
			updateCurrentPosition();

			// apply new zoom level
			m_det_level += zoom_in ? 1 : -1;

			centerImage();

			// just update position and paste new tiles, need to wait for threads to finish before clearing zoom image
			handleScroll(0, 0);
			// The new level starts as loading tiles. The scaled snapshot in m_zoom_img covers them
			// while Update_Tile_Thread fetches the real ones.
			expand(REFRESH);

			// animate the zoom image in its own thread
			new Zoom_Thread(zoom_in);

			update_zoom_slider();
		}
	}
	
	protected void updateCurrentPosition() {
		double[] coords = screenXY_to_geogr_coords(app.screen_w/2, app.screen_h/2);
		
		m_lat = coords[0];
		m_lng = coords[1];
		
		centerImage();
	}

	private class Zoom_Thread extends Thread {	// thread used to zoom in or out

		private boolean m_zooming_in;

		public Zoom_Thread(boolean zoom_in) { m_zooming_in = zoom_in; this.start(); }

		@Override
		public void run() {

			m_zoom_img_x = 0; m_zoom_img_y = 0;

			// enlarge the image when zooming in and shrink it when zooming out
			int cycles;
			double factor, shift_x, shift_y;
			if (m_zooming_in) {
				// Zoom in: 6 steps of 1.11 give about 1.87x, and each step crops a margin of one
				// sixth of a third of the screen. Zoom out: 10 steps of 0.933 give about 0.50x,
				// and the image drifts toward the center.
				cycles = 6;
				factor = 1.11;
				shift_x = app.screen_w * 0.33 / cycles;
				shift_y = app.screen_h * 0.33 / cycles;

			} else {
				cycles = 10;
				factor = 0.933;
				shift_x = app.screen_w * 0.27 / cycles;
				shift_y = app.screen_h * 0.27 / cycles;
			}

			// disable zoom and exit buttons
			hideButtons(true);

			if (m_zoom_img != null) {

				for (int i = 0; i < cycles; ++i) {

					m_zoom_img = scaleBitmap(m_zoom_img, factor, factor);

					// crop the image to keep it within the screen dimensions
					if (m_zooming_in) {

						int w = m_zoom_img.getWidth() - (int)shift_x;
						int h = m_zoom_img.getHeight() - (int)shift_y;

						if (w > app.screen_w + shift_x && h > app.screen_h + shift_y) { w = app.screen_w; h = app.screen_h; }

						m_zoom_img = Bitmap.createBitmap(m_zoom_img, (int)shift_x, (int)shift_y, w, h);

					} else { m_zoom_img_x += shift_x; m_zoom_img_y += shift_y; }

					update_zoom_img(0);
					repaint();
				}

				// enable zoom and exit buttons
				hideButtons(false);
				repaint();

				// The snapshot stays up for 4 s after the animation so the new tiles have time to
				// arrive before it is cleared.
				try { Thread.sleep(4000); } catch (Exception e) { }

				m_zoom_img = null;
				m_processing_zoom = false;

				update_zoom_img(0);
				repaint();
			} else {
				
				// enable zoom and exit buttons in any case
				hideButtons(false);
			}
		}	// end of thread
	}

	/**
	 * This is the inverse of update_pin. With m_scrollX 116, the center tile's corner is at screen
	 * x 140, so screen x 240 is 100 px into the center tile.
	 */
	protected double[] screenXY_to_geogr_coords(int x, int y) {

		int c_tile_corner_x, c_tile_corner_y, dist_c_tile_x, dist_c_tile_y, dist_to_screen_c_x, dist_to_screen_c_y;

		// determine pixel coordinates of the center tile's corner
		int t_coords[] = SysatroBingMap_BingApiManager.tileXYToPixelXY(m_center_coords[0], m_center_coords[1]);

		// determine new pixel coordinates of center tile's corner
		c_tile_corner_x = -(m_scrollX - CELL_W); c_tile_corner_y = -(m_scrollY - CELL_H);

		// determine the number of pixel units from center tile corner to the given point (horizontal and vertical)
		dist_c_tile_x = x - c_tile_corner_x; dist_c_tile_y = y - c_tile_corner_y;

		dist_to_screen_c_x = dist_c_tile_x; dist_to_screen_c_y = dist_c_tile_y;

		// add the pixel coordinates of the center tile's corner to the distance between corner and point
		t_coords[0] += dist_to_screen_c_x; t_coords[1] += dist_to_screen_c_y;

		return SysatroBingMap_BingApiManager.pixelXYToLatLong(t_coords[0], t_coords[1], m_det_level);

	}


	/**
	 * @return the visible part of all tiles combined into one image, or null if that fails
	 */
	private Bitmap combine_all_tiles() {

		int w = CELL_W, h = CELL_H;

		int[] pixels = new int[3 * w * 3 * h];

		Bitmap screen = null;

		try {
			// A 1000x1000 canvas holds the whole 768x768 grid. Any failure, such as a scroll
			// outside the grid, leaves screen null, and Zoom_Thread then skips the animation.
			Bitmap full = Bitmap.createBitmap(1000, 1000, Bitmap.Config.RGB_565);

			for (int i = 0; i < 9; ++i) {

				// get all pixel info from all relevant images
				m_tile[i].img.getPixels(pixels, 0, w, 0, 0, w, h);

				// set all pixel info into the whole image
				full.setPixels(pixels, 0, w, w * (i%3), h * (i/3), w, h);
			}

			// return the visible portion
			screen = Bitmap.createBitmap(full, m_scrollX, m_scrollY, app.screen_w, app.screen_h);

		} catch(Exception e) { /* if this doesn't work then avoid using the zoom image altogether */ }

		// ensure that neither is negative
		if (m_scrollX < 0) m_scrollX = 0;
		if (m_scrollY < 0) m_scrollY = 0;

		return screen;
	}

	// contains info about each tile
	class Tile {
		private Bitmap img;
		private int[] tile_coords = new int[2];

		private Tile(int id) {

			// id -1 makes a scratch tile that posts no view update; Update_Tile_Thread uses it to
			// hold a fetched image.
			if (id != -1) { set_img(m_loading, id); }
		}

		private void set_img(Bitmap img, int id) {

			this.img = img; 
			
			// Views change only on the handler's thread, and set_img can run on worker threads, so
			// it posts a message.
			Message m = new Message();
			m.what = HANDLER_UPDATE_TILE;
			m.arg1 = id;
			myViewUpdateHandler.sendMessage(m); 
		}
	}



	protected Bitmap scaleBitmap(Bitmap bmp, double sX, double sY) {

		Matrix m = new Matrix();
		m.postScale((float)sX, (float)sY);

		Bitmap result;

		try {
			result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		} catch(OutOfMemoryError e) {
			// On OutOfMemoryError the loading image comes back instead of a scaled copy, so the
			// caller never gets null.
			result = m_loading;
		}

		return result;
	}

	protected void repaint() { 

		Message m = new Message();
		m.what = HANDLER_REFRESH;
		myViewUpdateHandler.sendMessage(m); 
	}

	protected void update_zoom_slider() {

		Message m = new Message();
		m.what = HANDLER_UPDATE_SLIDER;
		myViewUpdateHandler.sendMessage(m); 
	}

	// HANDLER HANDLER HANDLER HANDLER HANDLER

	Handler myViewUpdateHandler = new Handler() {

		// Every view change from worker threads is posted here. A Handler made without a Looper
		// binds to the creating thread, so this manager must be built on the UI thread.
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case HANDLER_REFRESH:
				onDraw(); break;

			case HANDLER_UPDATE_SLIDER:
				app.update_zoom_slider_position(); break;

			case HANDLER_DELETE_PINS:

				while (!pins.isEmpty()) {
					Pin p = pins.remove(0);
					app.removeView(p.img);
				}
				break;

			case HANDLER_HIDE_BUTTONS:
				app.hide_main_view_buttons(true); 
				set_pin_visibility(false);
				break;
			case HANDLER_SHOW_BUTTONS:
				set_pin_visibility(true);
				app.hide_main_view_buttons(false); 
				break;

			case HANDLER_UPDATE_TILE:

				int id = msg.arg1;
				app.set_tile_image(m_tile[id].img, id);
				app.invalidate();
				break;

			case HANDLER_UPDATE_ZOOM_IMG:

				if (msg.arg1 == 0) { app.set_zoom_img(m_zoom_img, m_zoom_img_x, m_zoom_img_y); }

				else { app.set_zoom_img(m_zoom_img_x, m_zoom_img_y); }	// else, just move the image
				
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void wrap_tile_id(int[] tile_coords) {

		// tiles_long is the number of tiles per side at this level.
		int tiles_long = SysatroBingMap_BingApiManager.mapSize(m_det_level) / CELL_W, good = 1;

		// check that horizontally is ok
		if (tile_coords[0] < 0) { tile_coords[0] += tiles_long; good = 0; }
		if (tile_coords[0] >= tiles_long) { tile_coords[0] -= tiles_long; good = 0; }

		// check that vertically is ok
		if (tile_coords[1] < 0) { tile_coords[1] += tiles_long; good = 0; }
		// Wrapping repeats until both coordinates are within 0..tiles_long-1.
		if (tile_coords[1] >= tiles_long) { tile_coords[1] -= tiles_long; good = 0; }

		// if both were good, then return
		if (good == 1) return;

		// else, recursively check again
		wrap_tile_id(tile_coords);
	}

	private void kill_update_threads() {

		// Threads are removed as they are interrupted, so the loop always ends.
		while(!update_threads.isEmpty()) {
			try { update_threads.remove(0).interrupt(); } 
			catch (Exception e) {}
		}
	}

	/**
	 * make small scroll adjustments in a new thread
	 * @param distX
	 * @param distY
	 */
	protected void slowly_scroll_by(int distX, int distY) { new SlowScrollThread(distX, distY); }

	private class SlowScrollThread extends Thread {

		private float m_stepX, m_stepY;
		private boolean m_jump = false;
		private double m_jump_lat, m_jump_lng;

		private SlowScrollThread(int distX, int distY) {

			// The whole distance is spread over 30 steps of 10 ms each, about 300 ms in total.
			m_stepX = distX / 30.0f;
			m_stepY = distY / 30.0f;

			this.start();
		}

		private SlowScrollThread(int distX, int distY, double jump_lat, double jump_lng) {

			m_stepX = distX / 30.0f;
			m_stepY = distY / 30.0f;

			m_jump_lat = jump_lat;
			m_jump_lng = jump_lng;
			m_jump = true;

			this.start();
		}


		public void run() {

			for (int i = 0; i < 30; ++i) {

				// whole pixels, so the steps add up to the distance (handleScroll keeps no fractions)
				handleScroll((int)(m_stepX * (i + 1)) - (int)(m_stepX * i), (int)(m_stepY * (i + 1)) - (int)(m_stepY * i));
				try { Thread.sleep(10); } catch (Exception e) { e.printStackTrace(); }
			}

			if (m_jump) {

				goto_location(m_jump_lat, m_jump_lng, m_det_level);
			}
		}

	}

	protected void scroll_to_coords(double to_lat, double to_lng) {
		
			// determine actual scrolling needs
			updateCurrentPosition();
			int[] from_pixel = SysatroBingMap_BingApiManager.latLongToPixelXY(m_lat, m_lng, m_det_level);
			int[] to_pixel = SysatroBingMap_BingApiManager.latLongToPixelXY(to_lat, to_lng, m_det_level);
			int dx = to_pixel[0]-from_pixel[0], dy = to_pixel[1]-from_pixel[1];

			// Targets within 500 px are scrolled to directly in 30 steps. Farther targets get a
			// short scroll in their direction, then a jump.
			if (Math.abs(dx) < 500 && Math.abs(dy) < 500) {
				slowly_scroll_by(dx, dy);
				
			} else {
				int fake_dx, fake_dy;
				
				if (Math.abs(dx) > Math.abs(dy)) {
					
					// The longer axis is scaled to 400 px. Example: dx 1200 and dy 600 give
					// fake_dx 400 and fake_dy 600 / 3 = 200. That axis is at least 500 here, so
					// the divisor is never zero.
					fake_dx = 400 * (dx > 0 ? 1 : -1);
					fake_dy = dy / Math.abs(dx/400);
					
				} else {
					
					fake_dx = dx / Math.abs(dy/400);
					fake_dy = 400 * (dy > 0 ? 1 : -1);
				}
				
				new SlowScrollThread(fake_dx, fake_dy, to_lat, to_lng);
			}
	}
	
	protected void showMe() {

		// before the first fix there is no position to show
		if (me != null) scroll_to_coords(mMyLat, mMyLng); 
	}
	
	/**
	 * Add a pin to the map
	 * @param geoPointJSON
	 * @param title
	 * @param snippet
	 */
	protected void addOverlay(String geoPointJSON, String title, String snippet) {
		
		try {

			JSONObject json = new JSONObject(geoPointJSON);
			
			Pin p = new Pin(json.getDouble("latitude"), json.getDouble("longitude"), title, snippet);
			pins.add(p);
			repaint();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void clearOverlays() {
		
		Message m = new Message();
		m.what = HANDLER_DELETE_PINS;
		myViewUpdateHandler.sendMessage(m); 
	}

	private void hideButtons(boolean hide) {

		Message m = new Message();
		if (hide) { m.what = HANDLER_HIDE_BUTTONS; }
		else { m.what = HANDLER_SHOW_BUTTONS; }
		myViewUpdateHandler.sendMessage(m);
	}

	protected String getMapCenter() {
		JSONObject center = new JSONObject();
		
		updateCurrentPosition();
		
		String s = null;
		try {
			
			center.put("latitude", m_lat);
			center.put("longitude", m_lng);
			
			s =  center.toString();
		} catch (JSONException e) {
		}
		
		return s;
	}
	
	/**
	 * Latitude span in degrees at center
	 * @return
	 */
	protected double getLatitudeSpan() {

		double[] top_coords = screenXY_to_geogr_coords(app.screen_w/2, 0);
		double[] bottom_coords = screenXY_to_geogr_coords(app.screen_w/2, app.screen_h);
		
		return Math.abs(bottom_coords[0]-top_coords[0]);
	}
	
	/**
	 * longitude span in degrees at center
	 * @return
	 */
	protected double getLongitudeSpan() {
		
		double[] left_coords = screenXY_to_geogr_coords(0, app.screen_h/2);
		double[] right_coords = screenXY_to_geogr_coords(app.screen_w, app.screen_h/2);

		return Math.abs(right_coords[1]-left_coords[1]);
	}
	
	protected String getOverlays() {
		String result = "[";
		int len = pins.size();
		Pin p;
		
		for(int i = 0; i < len; ++i) {
			
			p = pins.get(i);
			result += "{\"latitude\":" + p.m_pin_lat + ",\"longitude\":" + p.m_pin_lng + ",\"title\":" + JSONObject.quote(p.m_name) + ",\"snippet\":" + JSONObject.quote(p.m_description) + "}";
			
			if (i < len-1) result += ",";
		}
		
		result += "]";

		return result;
	}


	class Pin implements View.OnFocusChangeListener, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
		private ImageView img = null;
		/**
		 * m_w and m_h come from m_pin_green, so that bitmap must already be decoded when any Pin
		 * is created. The own-position pin overwrites them in set_my_position.
		 */
		private int m_drag_x, m_drag_y, m_w = m_pin_green.getWidth(), m_h = m_pin_green.getHeight();
		private boolean m_dragging = false, m_touching = false;
		private long time_start = 0;
		private String m_name = "New Pin", m_description = "";
		protected double m_pin_lat, m_pin_lng;

		Pin(double lat, double lng) { m_pin_lat = lat; m_pin_lng = lng; }
		Pin(double lat, double lng, String name, String description) { m_pin_lat = lat; m_pin_lng = lng; m_name = name; m_description = description; }

		private boolean assign_image_view() {

			boolean new_img = false;

			if (img == null) {

				// The own-position view gets no listeners and is neither clickable nor focusable,
				// so it cannot be edited or dragged.
				if (this == me) {

					img = new ImageView(m_context);
					img.setImageBitmap(m_my_position);
					new_img = true;
					
				} else {
					
					if (recycled_pin_images.size() != 0) {	

						// A recycled view gets its listeners set to this pin again, since it may
						// have belonged to another pin.
						img = recycled_pin_images.remove(0); }else{ img = new ImageView(m_context);
						new_img = true;
						}
	
							img.setOnClickListener(this);
	
						img.setOnFocusChangeListener(this);
						img.setOnLongClickListener(this);
						img.setOnTouchListener(this);
						img.setImageBitmap(m_pin_green);
	
						img.setClickable(true);
						img.setFocusableInTouchMode(true);
						img.setVisibility(VISIBLE);
				}
			}

			return new_img;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if (hasFocus) { img.setImageBitmap(m_pin_red); } 

			else { img.setImageBitmap(m_pin_green); }
		}

		@Override
		public void onClick(View v) {

			System.out.println("Pin pressed*******");
			
			// Ignores the click that comes right after a touch release or drag.
			if (new Date().getTime() - time_start < 200) return;

			m_edited_pin = this;

			m_open_pin_menu = true;
			
			set_pin_visibility(false);
			
			app.activate_edit_pin_interface(true);

			repaint();
		}

		@Override
		public boolean onLongClick(View v) {

			if (m_touching) {

				m_dragging = true;

				img.requestFocus();
				img.setImageBitmap(m_pin_drag);

				time_start = new Date().getTime();

				repaint();
			}
			
			// Returning false here and in onTouch lets the view keep running its own click and
			// long-click detection.
			return false;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			double[] coords;

			// position the dragged pin relative to the raw touch point
			final int eventaction = event.getAction();
			m_drag_x = (int) event.getRawX() - m_w/2;
			// The dragged pin floats 70 px above the finger so it stays visible.
			m_drag_y = (int) event.getRawY() - m_h - 70;

			switch (eventaction ) {

			case MotionEvent.ACTION_DOWN: m_touching = true; break;

			case MotionEvent.ACTION_UP:
				System.out.println("Pin released*******");

				// A drag is committed only if the finger stayed down more than 800 ms after the
				// long click began.
				if (m_dragging) {

					m_dragging = false;
					m_touching = false;

					// don't allow accidental placement
					if (new Date().getTime() - time_start > 800) {

						coords = screenXY_to_geogr_coords(m_drag_x + m_w/2, m_drag_y + m_h);

						img.setImageBitmap(m_pin_red);

						// set new pin location
						m_pin_lat = coords[0];
						m_pin_lng = coords[1];
						save_pins();
					}

					// onClick compares against this time, so the click that follows a drag's
					// release does not open the pin menu.
					time_start = new Date().getTime();
				}
				break;
			}

			repaint();
			return false;
		}
		
		protected String getName() {
			return m_name;
		}
		
		protected String getDescription() {
			return m_description;
		}
	}

	protected void set_my_position(double myLat, double myLng) {

		mMyLat = myLat;
		mMyLng = myLng;

		// The own-position pin is sized from its own bitmap and is not in pins, so it is never
		// saved or deleted with them.
		if (me == null) { me = new Pin(mMyLat, mMyLng); me.m_w = m_my_position.getWidth(); me.m_h = m_my_position.getHeight(); }

		else { me.m_pin_lat = mMyLat; me.m_pin_lng = mMyLng; }

		// A zero scroll only updates the layout and repaints with the new position.
		handleScroll(0, 0);
	}
	
	protected void setMyImageVisible(boolean visible) {
		
		mMy_img_visible = visible;
		
		repaint();
	}

	private void expand(int direction) {

		// Each pair is {source slot, target slot}. Within one column or row, the order of the
		// pairs makes every slot get read before it is overwritten. For a move right, 1->0 comes
		// before 2->1, so slot 1 still holds its old image when it is copied.
		int[][] 
		translate_down = {{3,6},{4,7},{5,8},{0,3},{1,4},{2,5}},
		translate_right = {{1,2},{4,5},{7,8},{0,1},{3,4},{6,7}},
		translate_up = {{3,0},{4,1},{5,2},{6,3},{7,4},{8,5}},
		translate_left = {{1,0},{4,3},{7,6},{2,1},{5,4},{8,7}};

		kill_update_threads();		// no need to keep waiting on the previous threads

		int i;

		switch(direction) {

		case RIGHT: 
			++m_center_coords[0];
			wrap_tile_id(m_center_coords);
			shiftTiles(translate_left);

			// The column that scrolled into view starts with fresh loading tiles. Their
			// tile_coords are {0,0}, so Update_Tile_Thread treats them as out of date.
			m_tile[2] = new Tile(2);
			m_tile[5] = new Tile(5);
			m_tile[8] = new Tile(8);

			refresh_map();
			break;

		case LEFT:
			--m_center_coords[0];
			wrap_tile_id(m_center_coords);
			shiftTiles(translate_right);

			m_tile[0] = new Tile(0);
			m_tile[3] = new Tile(3);
			m_tile[6] = new Tile(6);

			refresh_map();
			break;

		case DOWN:
			++m_center_coords[1];
			wrap_tile_id(m_center_coords);
			shiftTiles(translate_up);

			m_tile[6] = new Tile(6);
			m_tile[7] = new Tile(7);
			m_tile[8] = new Tile(8);

			refresh_map();
			break;

		case UP:
			--m_center_coords[1];
			wrap_tile_id(m_center_coords);
			shiftTiles(translate_down);

			m_tile[0] = new Tile(0);
			m_tile[1] = new Tile(1);
			m_tile[2] = new Tile(2);

			refresh_map();
			break;

		case REFRESH:

			// Every slot is marked as loading so refresh_map fetches all nine again.
			for (i = 0; i < 9; ++i) { m_tile[i].set_img(m_loading, i); }
			refresh_map();

			break;

		case UPDATE: refresh_map();					// replace all tiles which aren't in the right position
		}

		repaint();
	}

	private void refresh_map() { for (int y = 0; y < 3; ++y) {

		for (int x = 0; x < 3; ++x) {
			// launches a new thread which verifies correctness of the tiles
			new Update_Tile_Thread(x,y);
		}
	} repaint(); }

	private void shiftTiles(int[][] trans_matrix) {

		for (int i = 0; i < trans_matrix.length; ++i) {

			// Only the bitmap moves between slots; tile_coords stay behind. refresh_map then finds
			// shifted slots whose coordinates differ from what the new center expects, and reloads
			// them.
			m_tile[trans_matrix[i][1]].set_img(m_tile[trans_matrix[i][0]].img, trans_matrix[i][1]);
		}
	}
	
	// BUTTON HANDLERS
	
	/**
	 * direction: 0 = up; 1 = right, 2 = down, 3 = left
	 * 
	 * @param dir
	 */
	protected void switch_pins(int dir) {
		// 0-up, 1-right, 2-down or 3-left	
		
		int 
		len = pins.size(),
		min_d = 1000, 
		d = 0;
		
		Pin 
		closest_p = null;

		
		if (dir >= 0 && dir <= 3) {
			get_focused_pin();
			
			Pin focused_p = get_focused_pin();
			
			if (focused_p == null) return;
			
			Log.e("FOCUSED PIN", focused_p.m_name);
			
			int focused_x = focused_p.img.getLeft(), focused_y = focused_p.img.getTop();
			
			for (int i = 0; i < len; ++i) {
				
				Pin p = pins.get(i);
				
				if (p.img == null) continue;

				int dx = p.img.getLeft() - focused_x, dy = p.img.getTop() - focused_y;
				switch(dir) {
					case UP: d = -dy; break;
					case RIGHT: d = dx; break;
					case DOWN: d = dy; break;
					case LEFT: d = -dx; break;
				}

				// Only pins strictly in the chosen direction and less than 1000 px away along that
				// axis count.
				if (Math.abs(d) < min_d && d > 0) { min_d = d; closest_p = p; }
			}

			if (closest_p != null) { closest_p.img.requestFocus(); }
			onDraw();
		} 
	}
	
	private Pin get_focused_pin() {
		
		int len = pins.size();
		
		ImageView focused = null;
		
		// If the focused child is not an ImageView the cast throws, and the method returns null.
		try { focused = (ImageView)app.getFocusedChild(); } catch (Exception e) { }
		
		if (focused == null) return null;
		
		for (int i = 0; i < len; ++i) {
			
			Pin p = pins.get(i);
			
			if (p.img == focused) { return p; }
		}
		
		return null;
	}
	
	private void update_zoom_img(int just_move) {
		
		Message m = new Message();
		m.what = HANDLER_UPDATE_ZOOM_IMG;
		m.arg1 = just_move;
		myViewUpdateHandler.sendMessage(m);
		
	}
	
	protected Context m_context;
	private SysatroBingMapLayout app;
	
	protected SysatroResources m_RI = new SysatroResources();
}
