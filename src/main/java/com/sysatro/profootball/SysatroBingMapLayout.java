/*
 * Hosts a tiled, pannable map screen inside an absolute layout. It builds its own overlay buttons,
 * nine tile image views and zoom marks, finds the pin-edit and settings panels by id among its
 * children, and sends gestures, trackball moves, clicks and slider drags to the map manager it
 * creates in onCreate. The manager is handed this layout and calls back into the protected methods
 * here to move tiles, swap tile bitmaps, show the zoom image and open or close the edit panels.
 * onCreate must run before any handler, since nearly every method uses the manager or the views it
 * builds. Once setUpGPS registers it, it also receives location updates and passes each non-null
 * fix to the manager, and it answers the host activity's menu and back key by clicking whichever
 * panel button is visible.
 */
package com.sysatro.profootball;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * Acts as its own click, touch, gesture and location listener, so each callback below tells its
 * sources apart by comparing the view reference against the fields.
 */
public class SysatroBingMapLayout extends AbsoluteLayout implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener, LocationListener{

	/**
	 * Menu item ids added in onMenuOpened and dispatched in onOptionsItemSelected; TEST is handled
	 * there but never added to the menu.
	 */
	private static final int ADD_PIN = 3;
	private static final int BACK = 1;
	/**
	 * Size in pixels of one tile view, so the three-by-three grid in place_tiles spans 768 by 768
	 * pixels.
	 */
	private static final int CELL_H = 256;
	private static final int CELL_W = 256;
	private static final int EXIT = 0;
	private static final int SETTINGS = 2;
	private static final int TEST = 5;
	private static final int TRACK_ME = 4;

	/**
	 * Static, so these flags are shared by every instance in the process; once m_initialized is
	 * true, try_init never runs onCreate again.
	 */
	private static boolean mIntegrated = false;
	private static boolean m_initialized = false;
	private Activity mActivity;
	private ImageView invisible_focus_holder;
	private ImageButton mShow_me_btn;
	private ImageButton m_add_pin_btn;
	private ImageView m_bing_logo;
	private ImageButton m_settings_btn;
	private ImageView m_yp_logo;
	private ImageView m_zoom_img;
	private SysatroBingMap_MapManager map;
	private ImageView new_zoom_mark, old_zoom_mark;
	private Button pin_edit_cancel;
	private Button pin_edit_delete;
	private Button pin_edit_save;
	protected TextView pin_label;
	private TextView place_pin_prompt;
	private Button settings_edit_cache_empty;
	private Button settings_edit_cancel;
	private Button settings_edit_save;

	/**
	 * Nine tile views in row-major order: index i sits in column i % 3 and row i / 3.
	 */
	private ImageView[] m_tile = new ImageView[9];
	private ImageButton zoom_in, zoom_out;

	/**
	 * Pixel spacing between zoom levels on the slider; position_buttons sets it to 8 when the
	 * usable height is under 280 and to 18 otherwise.
	 */
	private int zoom_notch = 8;

	protected SysatroResources m_RI = new SysatroResources();
	/**
	 * Set by the first click on the empty-cache button so that only the second click empties;
	 * cleared when the settings panel is deactivated.
	 */
	private boolean empty_cache_confirmation = false;

	/**
	 * Whether the zoom slider is shown; the toggle's text mirrors it, and hide_main_view_buttons
	 * reads that text rather than this flag.
	 */
	private boolean setting_zoom = false;
	/**
	 * Each touch-down while this is true asks the manager for a pin; only the pin-edit buttons,
	 * Exit and the back key clear it.
	 */
	private boolean m_add_pin_mode = false;
	/**
	 * False until the first location callback, which always recenters on the user; after that only
	 * tracking_me recenters.
	 */
	private boolean m_GPS_init = false;
	/**
	 * Passes the touches from onTouchEvent to the onDown, onScroll, onFling and onSingleTapUp
	 * callbacks of this class.
	 */
	protected GestureDetector gestureScanner = new GestureDetector(this);
	protected int screen_w = 0, screen_h = 0;
	/**
	 * Set through set_adding_new_pin; while true the pin-edit panel hides Cancel, so the back key
	 * falls to Delete instead.
	 */
	private boolean adding_new_pin = false;
	private boolean tracking_me = false;
	
	/**
	 * Height in pixels taken off the display height and off raw touch y to get coordinates inside
	 * the app.
	 */
	private int sys_bar_h = 50;
	/**
	 * Top of the zoom scale in layout pixels; level 1 sits here and each higher level adds one
	 * zoom_notch.
	 */
	private int zoom_scale_to_app_top = 60;
	private Button zoom_slider;
	private Button zoom_toggle;

	/**
	 * Four arrow views in up, right, down, left order; a clicked arrow's index goes to
	 * switch_pins.
	 */
	protected ImageView[] m_change_pin = new ImageView[4];

	private Context m_context;

	/**
	 * Twice this layout's distance from the screen top; zero means not measured yet, and the
	 * bottom-anchored buttons are raised by it.
	 */
	protected int m_vert_offset = 0;

	public SysatroBingMapLayout(Context c, AttributeSet attribute_set) {
		super(c, attribute_set);
		m_context = c;
	}
	
	/**
	 * Sets up in a fixed order: screen size, cache path, views, then the map manager, so any
	 * callback from the manager finds the tiles and buttons already created. The icicle bundle is
	 * not read.
	 */
	public void onCreate(Bundle icicle, Activity activity, boolean integrated) {
		m_initialized = true;
		this.mIntegrated = integrated;
		mActivity = activity;

		// Fixed starting center and detail level, handed to the map manager below.
		double lat = 37.68544841205141;
		double lng = -121.7275071144104;

		int det_level = 12;
		screen_w = activity.getWindowManager().getDefaultDisplay().getWidth();
		// The system bar height is subtracted here and in rotate.
		screen_h = activity.getWindowManager().getDefaultDisplay().getHeight() - sys_bar_h;

		// The cache root is set before the map manager is built, so the path is already in place
		// when the manager starts. The tiles get a folder of their own, as emptying the cache
		// deletes every file in it but the .txt ones.
		SysatroBingMap_CacheManager.mRoot_path = activity.getFileStreamPath("BingMapCache").getPath();

		initialize_views();

		map = new SysatroBingMap_MapManager(m_context, this, lat, lng, det_level);
		map.init_stage_two();

		reset_offset();
	}

	/**
	 * Runs onCreate only while the static flag is false, casting the constructor's context to the
	 * activity.
	 */
	private void try_init(Bundle icicle, boolean integrated) {
		if (!m_initialized ) {
			this.onCreate(icicle, (Activity) m_context, integrated);
		}
	}

	/**
	 * Measures only while the offset is zero; if the layout sits at the very top, the offset stays
	 * zero and a later call measures again.
	 */
	protected void reset_offset() {
		if(m_vert_offset == 0){
			// This weird little trick is where the map view is in relation to the view() screen (top)
			try {
				int[] pos = new int[2];
				this.getLocationOnScreen(pos);
				// Example: a layout whose top is 25 pixels down the screen gets an offset of 50,
				// which position_buttons subtracts from the bottom-anchored tops.
				m_vert_offset = pos[1] * 2;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even when measuring failed, so the buttons are placed with whatever offset is
			// known.
			position_buttons();
		}
	}

	/**
	 * Creates the overlays and adds them in order; AbsoluteLayout draws children in that order, so
	 * the tiles added later draw over earlier buttons until bring_buttons_to_front lifts them.
	 */
	protected void initialize_views() {
		zoom_out = new ImageButton(m_context);
		zoom_in = new ImageButton(m_context);
		mShow_me_btn = new ImageButton(m_context);
		m_add_pin_btn = new ImageButton(m_context);
		m_settings_btn = new ImageButton(m_context);
		zoom_toggle = new Button(m_context);
		zoom_slider = new Button(m_context);
		old_zoom_mark = new ImageView(m_context);
		new_zoom_mark = new ImageView(m_context);
		place_pin_prompt = new TextView(m_context);
		invisible_focus_holder = new ImageView(m_context);
		m_bing_logo = new ImageView(m_context);
		m_yp_logo = new ImageView(m_context);
		m_zoom_img = new ImageView(m_context);



		zoom_out.setOnClickListener(this);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), m_RI.getBingMapZoomOutImg());
		zoom_out.setImageBitmap(bmp);

		addView(zoom_out);

		zoom_in.setOnClickListener(this);
		bmp = BitmapFactory.decodeResource(getResources(), m_RI.getBingMapZoomInImg());
		zoom_in.setImageBitmap(bmp);

		addView(zoom_in);

		mShow_me_btn.setOnClickListener(this);
		bmp = BitmapFactory.decodeResource(getResources(), m_RI.getBingMapShowMeImg());
		mShow_me_btn.setImageBitmap(bmp);

		addView(mShow_me_btn);

		m_add_pin_btn.setOnClickListener(this);
		bmp = BitmapFactory.decodeResource(getResources(), m_RI.getBingMapAddPinButton());
		m_add_pin_btn.setImageBitmap(bmp);

		addView(m_add_pin_btn);

		m_settings_btn.setOnClickListener(this);
		bmp = BitmapFactory.decodeResource(getResources(), m_RI.getBingSettings());
		m_settings_btn.setImageBitmap(bmp);

		addView(m_settings_btn);

		bmp = BitmapFactory.decodeResource(getResources(), m_RI.getBingMapBingImg());
		m_bing_logo.setImageBitmap(bmp);
		addView(m_bing_logo);

		bmp = BitmapFactory.decodeResource(getResources(), m_RI.getBingMapYPImg());
		m_yp_logo.setImageBitmap(bmp);

		addView(m_yp_logo);

		zoom_toggle.setOnClickListener(this);
		zoom_toggle.setText(setting_zoom ? "Hide Zoom Slider" : "Show Zoom Slider");

		addView(zoom_toggle);

		addView(m_zoom_img);

		// A 1x1 focusable view placed off screen at -10, -10; onSingleTapUp moves focus here to
		// take it off the other children.
		int invisible_w = 1;
		int invisible_h = 1;
		invisible_focus_holder.setLayoutParams(new AbsoluteLayout.LayoutParams(invisible_w, invisible_h, -10, -10));
		invisible_focus_holder.setFocusableInTouchMode(true);
		addView(invisible_focus_holder);

		zoom_slider.setTextSize(17);
		zoom_slider.setOnTouchListener(this);
		zoom_slider.setVisibility(setting_zoom ? View.VISIBLE : View.INVISIBLE);

		addView(zoom_slider);
		pin_label = new TextView(m_context);
		pin_label.setTextSize(15);
		pin_label.setGravity(android.view.Gravity.CENTER);

		bmp = BitmapFactory.decodeResource(this.getResources(), m_RI.getBingPinLabel());
		Drawable bmpDraw = new BitmapDrawable(bmp);
		pin_label.setBackgroundDrawable(bmpDraw);
		pin_label.setPadding(30, 10, 30, 20);
		pin_label.setTextColor(Color.WHITE);
		pin_label.setOnClickListener(this);
		addView(pin_label);

		int[] img_ids = {m_RI.getBingMapArrowUp(),
				m_RI.getBingMapArrowRight(),
				m_RI.getBingMapArrowDown(),
				m_RI.getBingMapArrowLeft()};

		for ( int i = 0;i < 4; i++ ) {
			m_change_pin[i] = new ImageView(m_context);
			m_change_pin[i].setImageBitmap(BitmapFactory.decodeResource(this.getResources(), img_ids[i] ));
			addView(m_change_pin[i]);

			m_change_pin[i].setClickable(true);
			m_change_pin[i].setOnClickListener(this);
		}

		set_arrows_visible(View.INVISIBLE);

		// One loading bitmap is decoded once and shared by all nine tiles until set_tile_image
		// replaces each.
		bmp = BitmapFactory.decodeResource(getResources(), m_RI.getBingMapLoadingImg());

		for ( int i = 0; i < 9; i++) {
			m_tile[i] = new ImageView(m_context);
			m_tile[i].setLayoutParams( new AbsoluteLayout.LayoutParams( CELL_W, CELL_H, 0, 0) );
			m_tile[i].setImageBitmap(bmp);
			addView(m_tile[i]);
		}


		// Lays the grid out from the origin before the manager supplies real offsets.
		place_tiles(0, 0);
		// These buttons are not created here but looked up by id among this layout's children, so
		// the panels must already be inside it, or the listener call fails on a null view.
		pin_edit_save = (Button) findViewById(m_RI.getBingMapPinEditSaveButton());
		pin_edit_save.setOnClickListener(this);

		pin_edit_cancel = (Button) findViewById(m_RI.getBingMapPinEditCancelButton());
		pin_edit_cancel.setOnClickListener(this);

		pin_edit_delete = (Button) findViewById(m_RI.getBingMapPinEditDeleteButton());
		pin_edit_delete.setOnClickListener(this);

		settings_edit_save = (Button) findViewById(m_RI.getBingMapSettingsSaveButton());
		settings_edit_save.setOnClickListener(this);

		settings_edit_cancel = (Button) findViewById(m_RI.getBingMapSettingsCancelButton());
		settings_edit_cancel.setOnClickListener(this);

		settings_edit_cache_empty = (Button) findViewById(m_RI.getBingMapSettingsCacheEmptyButton());
		settings_edit_cache_empty.setOnClickListener(this);

		bmp = BitmapFactory.decodeResource(getResources(), m_RI.getBingMapOldZoomMark());
		old_zoom_mark.setImageBitmap(bmp);
		// The marks are sized to their own bitmaps; onTouch later sizes both marks from
		// old_zoom_mark's width and height.
		addView(old_zoom_mark, new AbsoluteLayout.LayoutParams(bmp.getWidth(), bmp.getHeight(), 140, 0));
		old_zoom_mark.setVisibility(View.INVISIBLE);

		bmp = BitmapFactory.decodeResource(getResources(), m_RI.getBingMapNewZoomMark());
		new_zoom_mark.setImageBitmap(bmp);
		addView(new_zoom_mark, new AbsoluteLayout.LayoutParams(bmp.getWidth(), bmp.getHeight(), 110, 0));
		new_zoom_mark.setVisibility(View.INVISIBLE);

		place_pin_prompt.setText("  Place Pin");
		place_pin_prompt.setBackgroundColor(Color.RED);
		place_pin_prompt.setTextColor(Color.BLACK);
		place_pin_prompt.setTextSize(20);
		place_pin_prompt.setTypeface(Typeface.DEFAULT_BOLD);
		place_pin_prompt.setVisibility(View.INVISIBLE);

		addView(place_pin_prompt);

	}

	/**
	 * Each call puts a view on top, so the last ones end topmost: the logos highest and the focus
	 * holder lowest among the overlays.
	 */
	protected void bring_buttons_to_front(){
		invisible_focus_holder.bringToFront();
		m_zoom_img.bringToFront();
		pin_label.bringToFront();

		this.m_change_pin[0].bringToFront();
		this.m_change_pin[1].bringToFront();
		this.m_change_pin[2].bringToFront();
		this.m_change_pin[3].bringToFront();

		zoom_out.bringToFront();
		zoom_in.bringToFront();
		zoom_toggle.bringToFront();
		zoom_slider.bringToFront();

		m_add_pin_btn.bringToFront();
		m_settings_btn.bringToFront();

		old_zoom_mark.bringToFront();
		new_zoom_mark.bringToFront();

		place_pin_prompt.bringToFront();

		mShow_me_btn.bringToFront();
		m_yp_logo.bringToFront();
		m_bing_logo.bringToFront();
	}

	/**
	 * Places the overlays from screen_w, screen_h and m_vert_offset, so it must run again after
	 * any of them changes, as rotate and reset_offset do.
	 */
	private void position_buttons() {
		int v = m_vert_offset;

		int zoom_sz = 60;

		zoom_out.setLayoutParams( new AbsoluteLayout.LayoutParams( zoom_sz, zoom_sz, -3, 0) );
		// The 3-pixel shifts push the zoom buttons slightly past the left and right edges.
		zoom_in.setLayoutParams( new AbsoluteLayout.LayoutParams( zoom_sz, zoom_sz, screen_w - zoom_sz  + 3, 0) );

		// Example: with screen_h 430 and offset 50, settings sits at top 310, show-me at 264 and
		// add-pin at 218, stacked up from the bottom.
		m_settings_btn.setLayoutParams(new AbsoluteLayout.LayoutParams( 50, 50, screen_w - 50 + 3, screen_h - 50 - 20 - v) );
		mShow_me_btn.setLayoutParams(new AbsoluteLayout.LayoutParams( 50, 50, screen_w - 50 + 3, screen_h - 116 - v) );

		m_add_pin_btn.setLayoutParams(new AbsoluteLayout.LayoutParams( 50, 50, screen_w - 50 + 3, screen_h - 162 - v) );

		m_bing_logo.setLayoutParams(new AbsoluteLayout.LayoutParams(55, 25, 10, screen_h - 15 - v ));
		m_yp_logo.setLayoutParams(new AbsoluteLayout.LayoutParams(26, 31, screen_w - 40, screen_h - 20 - v));

		place_pin_prompt.setLayoutParams(new AbsoluteLayout.LayoutParams(110, 30, screen_w/2 - 55, 50));

		zoom_toggle.setLayoutParams(new AbsoluteLayout.LayoutParams(140, 50, screen_w/2 - 70, 0));

		// The scale spans 21 notches, levels 1 to 22, so a short screen gets tighter spacing: 168
		// pixels at 8 or 378 at 18, below a scale top of 60.
		zoom_notch = (screen_h < 280) ? 8:18;
		// Re-placed here because the slider's top depends on the notch just chosen.
		update_zoom_slider_position();
	}

	protected void set_arrows_visible( int _visibility ) {
		for (int i = 0;i < 4; i++ ) {
			this.m_change_pin[i].setVisibility(_visibility);
		}
	}

	/**
	 * Calls updateCurrentPosition before the display size is re-read, then re-places the buttons
	 * and has the manager center again.
	 */
	protected void rotate() {
		map.updateCurrentPosition();
		screen_w = mActivity.getWindowManager().getDefaultDisplay().getWidth();
		screen_h = mActivity.getWindowManager().getDefaultDisplay().getHeight() - sys_bar_h;
		position_buttons();
		map.centerImage();
	}

	/**
	 * Every touch on the layout itself goes to the gesture detector, and its result is returned.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return gestureScanner.onTouchEvent(me);
	}

	/**
	 * Negates the event's raw values and scales them by 40 before scrolling the map; a raw x of
	 * 0.1 becomes a scroll of -4.
	 */
	public boolean onTrackballEvent(MotionEvent event) {
		float temp_x = -event.getRawX(), temp_y = -event.getRawY();
		float scroll_mul_fact = 40;
		map.handleScroll(scroll_mul_fact * temp_x, scroll_mul_fact * temp_y);
		return true;
	}

	/**
	 * Dispatches on the clicked view by identity; each branch either hands the action to the map
	 * manager or flips a local mode flag and its matching view.
	 */
	public void onClick(View v) {

		if(v == zoom_in) {
			map.process_zoom(true);

		}else if(v == zoom_out) {
			map.process_zoom(false);

		}else if( v == pin_edit_cancel ) {
			this.m_add_pin_mode = false;	
			map.cancel_pin_edit();

		}else if( v == pin_edit_save ) {
			this.m_add_pin_mode = false;
			// Concatenating with an empty string turns the Editable into a String.
			String name = "" + ((EditText)findViewById(m_RI.getBingMapPinEditNameText())).getText();
			String description = "" + ((EditText)findViewById(m_RI.getBingMapPinEditDescriptionText())).getText();
			map.update_edited_pin( name, description );

		}else if( v == pin_edit_delete ) {
			this.m_add_pin_mode = false;
			map.delete_edited_pin();
			
		}else if( v == settings_edit_save ) {
			// The cache field must hold a decimal integer; otherwise nothing is saved and the menu
			// stays open.
			try {
				SysatroBingMap_CacheManager.set_max_cache_size( Integer.parseInt(""+((EditText)findViewById(m_RI.getBingMapSettingsCacheText())).getText()) );
				map.close_settings_menu();
			} catch (NumberFormatException e) { }
			
		}else if( v == settings_edit_cancel ) {
			map.close_settings_menu();
			
		}else if( v == settings_edit_cache_empty ) {

			// Two-step confirmation: the first click only relabels the button, and the second
			// empties the cache and closes the menu.
			if (this.empty_cache_confirmation) {
				// empty cache
				SysatroBingMap_CacheManager.emptyDirectory();
				map.close_settings_menu();
			}else{
				// presents are you sure button
				this.empty_cache_confirmation = true;
				settings_edit_cache_empty.setText("Are you sure?");
			}
		}else if(v == zoom_toggle){
			setting_zoom = !setting_zoom;
			zoom_toggle.setText(setting_zoom ? "Hide Zoom Slider" : "Show Zoom Slider");
			zoom_slider.setVisibility(setting_zoom ? View.VISIBLE : View.INVISIBLE);
		} else if( v == m_add_pin_btn ) {
			// Toggles pin mode; the prompt shows while it is on, and a second click turns it off
			// without placing a pin.
			this.m_add_pin_mode = (!this.m_add_pin_mode);
			show_place_pin_prompt( ( m_add_pin_mode ) ? View.VISIBLE : View.INVISIBLE );

		}else if( v == m_settings_btn ) {
			// Tells the manager the menu is open and hides pins before the panel shows, which also
			// hides the main buttons.
			map.set_open_settings_menu(true);
			map.set_pin_visibility(false);
			activate_edit_settings_interface(true);

		}else if( v == mShow_me_btn ) {
			this.map.showMe();

		}else if( v == pin_label ) {
			// A click on the label is passed on to whichever child currently has focus, if any.
			if (this.getFocusedChild() != null) this.getFocusedChild().performClick();

		} else {
			// Only the arrow whose reference matches is found, so exactly one switch_pins call
			// happens, with an index from 0 to 3.
			if (v == m_change_pin[0] || v == m_change_pin[1] || v == m_change_pin[2] || v == m_change_pin[3]) {
				for (int i = 0; i < 4; i++ ) {
					if (v == this.m_change_pin[i] ) {
						map.switch_pins( i );
					}
				}
			}
		}
	}

	/**
	 * The slider top is linear in the level. Example: level 12 with notch 18 gives (12 - 1) * 18 +
	 * 60 = 258.
	 */
	protected void update_zoom_slider_position() {
		int w = 130, h = 50;
		int top = (map.get_det_level() - 1) * zoom_notch + zoom_scale_to_app_top;
		zoom_slider.setLayoutParams(new AbsoluteLayout.LayoutParams( w, h, -3, top));
		zoom_slider.setText("/\\Zoom " + map.get_det_level() + "\\/");
	}

	/**
	 * Shows or hides the pin-edit panel and hides the main view while it is open. On open the form
	 * is filled from the manager's edited pin, if any; on close the new-pin flag is cleared and
	 * the map repainted.
	 */
	protected void activate_edit_pin_interface(boolean activate) {
		findViewById(m_RI.getBingMapPinEditLayout()).setVisibility((activate) ? View.VISIBLE : View.INVISIBLE);
		if(!activate){
			adding_new_pin = false;
		}
		hide_main_view_buttons(activate);

		if(activate && map.get_edited_pin() != null){
			// Cancel is hidden for a brand-new pin, leaving Save and Delete, so set_adding_new_pin
			// must be called before this.
			pin_edit_cancel.setVisibility(this.adding_new_pin ? View.INVISIBLE : View.VISIBLE);
			((EditText)findViewById(m_RI.getBingMapPinEditNameText())).setText(map.get_edited_pin().getName());
			((EditText)findViewById(m_RI.getBingMapPinEditDescriptionText())).setText(map.get_edited_pin().getDescription());
		}		
		if(!activate){
			map.repaint(); // make sure pin is where it should be
		}
	}

	/**
	 * Refills the cache field with the stored maximum on open and on close alike, so unsaved edits
	 * are dropped. A call with false clears the confirmation before the label is chosen, so the
	 * button shows the size label again afterwards.
	 */
	protected void activate_edit_settings_interface(boolean activate) {
		findViewById(m_RI.getBingMapSettingsEditLayout()).setVisibility((activate) ? View.VISIBLE : View.INVISIBLE);
		hide_main_view_buttons(activate);
		((EditText)findViewById(m_RI.getBingMapSettingsCacheText())).setText(""
				+ (SysatroBingMap_CacheManager.get_max_cache_size()));
		if(!activate){
			empty_cache_confirmation = false;
		}
		if(this.empty_cache_confirmation){
			settings_edit_cache_empty.setText("Are you sure?");
		}else{
			// Example: a cache of 1.23456 MB reads Empty 1.235 MB cache, since #.### keeps at most
			// three decimals and drops trailing zeros.
			settings_edit_cache_empty.setText("Empty " + new DecimalFormat( "#.###" ).format(SysatroBingMap_CacheManager.getCacheSizeMB()) + " MB cache");	
		}
		if(!activate){
			map.repaint(); // make sure pin is where it should be
		}
	}

	/**
	 * Only the zoom slider has this listener. It turns the raw touch y into a distance below the
	 * scale top, snaps it to a notch and moves the slider and new mark there; the zoom is applied
	 * only on release, and true is always returned so the slider takes all its touches.
	 */
	public boolean onTouch(View v, MotionEvent event ) {
		int y_off =  this.getTop();
		int action = event.getAction();
		// Raw y is measured from the screen top, so the system bar and this layout's top are
		// removed to get a y inside the layout.
		int dist_to_top = (int)event.getRawY() - sys_bar_h - y_off;
		int dist_to_scale_top = dist_to_top - zoom_scale_to_app_top;
		int h = zoom_slider.getHeight();

		if(v == zoom_slider){
			switch (action) {

			case MotionEvent.ACTION_MOVE:
				int w = zoom_slider.getWidth(), x = zoom_slider.getLeft();
				// snap to the nearest zoom notch
				int mid_mark = (dist_to_scale_top) / zoom_notch * zoom_notch + zoom_notch / 2;

				// Example with notch 18: at 100 below the scale top the middle is 90 + 9 = 99 and
				// 100 is past it, so the mark becomes 108, level 7; at 95 the middle is also 99,
				// and the mark becomes 90, level 6.
				if(dist_to_scale_top > mid_mark){
					mid_mark += zoom_notch / 2;
				}else{
					mid_mark -= zoom_notch / 2;
				}

				// Clamped to notches 0 to 21, that is levels 1 to 22.
				if(mid_mark < 0){
					mid_mark = 0;
				}else if (mid_mark > zoom_notch * 21) {
					mid_mark = zoom_notch * 21;
				}

				int loc = zoom_scale_to_app_top + mid_mark;

				zoom_slider.setLayoutParams(new AbsoluteLayout.LayoutParams( w, h, x, loc));

				new_zoom_mark.setLayoutParams(new AbsoluteLayout.LayoutParams( this.old_zoom_mark.getWidth(), this.old_zoom_mark.getHeight(), 120, loc + h / 2 - 9 ));

				// The label level follows from the slider top as (top - 60) / notch + 1.
				int zoom_level = (zoom_slider.getTop() - zoom_scale_to_app_top) / zoom_notch + 1;
				zoom_slider.setText("/\\Zoom " + zoom_level + "\\/");

				break;

			case MotionEvent.ACTION_DOWN:
				// On press both marks go to the slider's current middle; during the drag only the
				// new mark follows, so the old one keeps showing the starting level.
				old_zoom_mark.setLayoutParams(new AbsoluteLayout.LayoutParams( this.old_zoom_mark.getWidth(), this.old_zoom_mark.getHeight(), 160, zoom_slider.getTop() + h / 2 - 9 ));
				new_zoom_mark.setLayoutParams(new AbsoluteLayout.LayoutParams( this.old_zoom_mark.getWidth(), this.old_zoom_mark.getHeight(), 120, zoom_slider.getTop() + h / 2 - 9 ));

				old_zoom_mark.setVisibility(View.VISIBLE);
				new_zoom_mark.setVisibility(View.VISIBLE);
				zoom_slider.setText("/\\Zoom " + map.get_det_level() + "\\/");

				break;

			case MotionEvent.ACTION_UP:
				// Release turns the slider top into a level and applies it, then both marks are
				// hidden.
				zoom_level = (zoom_slider.getTop() - zoom_scale_to_app_top) / zoom_notch + 1;
				map.zoom_to(zoom_level);
				map.handleScroll(0, 0); // update maps
				old_zoom_mark.setVisibility(View.INVISIBLE);
				new_zoom_mark.setVisibility(View.INVISIBLE);
				break;
			}
		}

		return true;
	}

	/**
	 * In pin mode each touch-down adds a pin 5 pixels left and 10 down from the touch and hides
	 * the prompt, while pin mode stays on. Returning true lets the detector go on to report
	 * scrolls, flings and taps.
	 */
	public boolean onDown(MotionEvent e) {
		if( m_add_pin_mode ) {
			map.add_pin_from_touch((int)e.getX() - 5, (int)e.getY() + 10 );
			place_pin_prompt.setVisibility(View.INVISIBLE);

		}
		return true;
	}

	/**
	 * The fling velocity goes to the manager as the detector reports it, in pixels per second.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		map.handle_flick(velocityX, velocityY);
		return true;
	}

	public void onLongPress(MotionEvent e) { }

	/**
	 * The distances are the movement since the previous scroll callback, passed on unchanged.
	 */
	public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
		map.handleScroll(distanceX, distanceY);
		return true;
	}

	public void onShowPress(MotionEvent e) { }

	/**
	 * While the pin label shows, a tap only moves focus to the hidden holder and redraws;
	 * otherwise the tap's offset from the center goes to slowly_scroll_by. Example: on a 480 by
	 * 430 area, a tap at 300, 100 gives 60 and -115.
	 */
	public boolean onSingleTapUp( MotionEvent e ) {

		int distX = (int)(e.getX() - screen_w / 2);
		int distY = (int)(e.getY() - screen_h / 2);

		if( pin_label.getVisibility() == View.VISIBLE ) {
			invisible_focus_holder.requestFocus();
			map.onDraw();
		} else {
			map.slowly_scroll_by( distX, distY );
		}

		return true;
	}

	/**
	 * Picks the button that stands for going back: Cancel in the pin panel if shown, else Delete,
	 * then Cancel in the settings panel; null when no open panel has one visible. The pin panel
	 * wins if both are open.
	 */
	protected Button getBackButton() {
		int settings_visibility = findViewById(m_RI.getBingMapSettingsEditLayout()).getVisibility();
		int pin_edit_visibility = findViewById(m_RI.getBingMapPinEditLayout()).getVisibility();

		if (pin_edit_visibility == View.VISIBLE) {
			if(pin_edit_cancel.getVisibility() == View.VISIBLE){
				return pin_edit_cancel;
			}else if (pin_edit_delete.getVisibility() == View.VISIBLE){
				return pin_edit_delete;
			}
		}
		if (settings_visibility == View.VISIBLE ) {
			if(settings_edit_cancel.getVisibility() == View.VISIBLE){
				return settings_edit_cancel;
			}
		}
		
		return null;
	}

	/**
	 * Hides or restores the whole main view, tiles included, while a panel is open. The slider is
	 * first hidden and then shown again only when the toggle is visible and reads Hide Zoom
	 * Slider, so its state is carried by the toggle's text.
	 */
	protected void hide_main_view_buttons( boolean hide ) {
		int vis = ((hide) ? View.INVISIBLE : View.VISIBLE);
		zoom_out.setVisibility(vis);
		zoom_in.setVisibility(vis);
		zoom_toggle.setVisibility(vis);
		zoom_slider.setVisibility(View.INVISIBLE);
		
		if(zoom_toggle.getVisibility() == View.VISIBLE && zoom_toggle.getText().equals("Hide Zoom Slider")){
			zoom_slider.setVisibility(View.VISIBLE);
		}
		
		mShow_me_btn.setVisibility(vis);
		m_add_pin_btn.setVisibility(vis);
		m_settings_btn.setVisibility(vis);
		pin_label.setVisibility(vis);
		// The prompt comes back only if pin mode is still on.
		place_pin_prompt.setVisibility((hide) ? View.INVISIBLE : ((this.m_add_pin_mode) ? View.VISIBLE : View.INVISIBLE));
		invisible_focus_holder.setVisibility(vis);

		this.m_change_pin[0].setVisibility(vis);
		this.m_change_pin[1].setVisibility(vis);
		this.m_change_pin[2].setVisibility(vis);
		this.m_change_pin[3].setVisibility(vis);


		for (int i = 0; i < 9; i++) {
			m_tile[i].setVisibility(vis);
		}

	}

	protected void show_place_pin_prompt( int visibility ) {
		place_pin_prompt.setVisibility(visibility);
	}

	protected void set_adding_new_pin( boolean val ) {
		adding_new_pin = val;
	}

	protected SysatroBingMap_MapManager get_map() {
		return map;
	}

	/**
	 * Rebuilds the menu on each opening: the four main items when both panels are INVISIBLE,
	 * otherwise a single Back item.
	 */
	public void onMenuOpened(int featureId, Menu menu) {
		if(menu != null){
			String tracking_str = (tracking_me ?  "Don't Track Me" : "Track Me");
			int settings_visibility = findViewById(m_RI.getBingMapSettingsEditLayout()).getVisibility();
			int pin_edit_visibility = findViewById(m_RI.getBingMapPinEditLayout()).getVisibility();

			menu.clear();

			if( settings_visibility == View.INVISIBLE && pin_edit_visibility == View.INVISIBLE ) {

				menu.add(0, ADD_PIN, 0, "Add Pin");
				menu.add(0, TRACK_ME, 1, tracking_str);
				menu.add(0, SETTINGS, 2, "Settings");
				menu.add(0, EXIT, 3, "Exit");
			} else {
				menu.add(0, BACK, 0, "Back");
			}
		}
	}

	/**
	 * Saves pins, then stops the location updates sent to this listener.
	 */
	protected void onDestroy() {
		map.save_pins();
		((LocationManager)this.mActivity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	/**
	 * Menu items reuse the on-screen buttons through performClick, so they take the same path as a
	 * tap. Track Me only flips the flag read by onLocationChanged. Returns true for every id,
	 * unknown ones included.
	 */
	public boolean onOptionsItemSelected(MenuItem item, Activity super_act) {
		switch (item.getItemId()) {
		case BACK:
			Button backButton = this.getBackButton();
			if(backButton != null){
				backButton.performClick();
			}
			break;
		case SETTINGS:
			m_settings_btn.performClick();
			break;
		case EXIT:
			this.m_add_pin_mode = false;	
			super_act.finish();
			break;
		case ADD_PIN:
			m_add_pin_btn.performClick();
			break;
		case TRACK_ME:
			tracking_me = !tracking_me;
			break;
		case TEST:
			break;
		}
		return true;
	}

	/**
	 * Back first closes an open panel through its back button, then leaves pin mode; only when
	 * neither applies does the key go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Button backButton = this.getBackButton();
			if(backButton != null){
				backButton.performClick();
				return true;
			}
			
			if(m_add_pin_mode) {
				this.m_add_pin_mode = false;
				show_place_pin_prompt(View.INVISIBLE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Expects a JSON object with numeric latitude and longitude fields and jumps there at the
	 * current detail level; bad JSON or a missing field is printed and otherwise ignored.
	 */
	public void setCenter(String geoPointJSON) {
		try {
			JSONObject json = new JSONObject(geoPointJSON);
			map.goto_location(json.getDouble("latitude"), json.getDouble("longitude"), map.get_det_level());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the same input as setCenter but hands the point to scroll_to_coords instead of
	 * jumping.
	 */
	public void animateTo(String geoPointJSON) {
		try {
			JSONObject json = new JSONObject(geoPointJSON);
			map.scroll_to_coords(json.getDouble("latitude"), json.getDouble("longitude"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void slowly_scroll_by( int distX, int distY) {
		map.slowly_scroll_by(distX, distY);
	}

	/**
	 * Sets the slider state directly and keeps the toggle text in step, since
	 * hide_main_view_buttons reads that text.
	 */
	protected void show_zoom_control(boolean show) {
		setting_zoom = show;
		zoom_toggle.setText(setting_zoom ? "Hide Zoom Slider" : "Show Zoom Slider");
		zoom_slider.setVisibility(setting_zoom ? View.VISIBLE : View.INVISIBLE);
		zoom_slider.setText("/\\Zoom " + map.get_det_level() + "\\/");
	}

	/**
	 * Moves the zoom image to x, with y counted below the stored offset, keeping its current size.
	 */
	protected void set_zoom_img( int x, int y ) {
		AbsoluteLayout.LayoutParams slp =(AbsoluteLayout.LayoutParams) m_zoom_img.getLayoutParams();
		m_zoom_img.setLayoutParams(new AbsoluteLayout.LayoutParams(slp.width, slp.height, x, m_vert_offset + y));
		m_zoom_img.setVisibility(View.VISIBLE);
		invalidate();
	}

	/**
	 * A null bitmap hides the zoom image; otherwise it is shown at the bitmap's own size with its
	 * top-left at x, y.
	 */
	protected void set_zoom_img( Bitmap img, int x, int y ) {
		if (img == null ) {
			m_zoom_img.setVisibility( View.INVISIBLE);
		} else {
			m_zoom_img.setImageBitmap(img);
			set_zoom_img( x, y );
			m_zoom_img.setLayoutParams(new AbsoluteLayout.LayoutParams(img.getWidth(), img.getHeight(), x, y));
			m_zoom_img.setVisibility( View.VISIBLE);
			invalidate();
		}
	}

	/**
	 * Shifts the grid so the map offset lands at the layout's origin. Example: offsets 100 and 50
	 * put tile 4, the center one, at 156, 206.
	 */
	protected void place_tiles( int mapOffsetX, int mapOffsetY ) {

		for ( int j = 0; j < 9; j++ ) {
			for ( int i = 0; i < 9; i++ ) {
				int y = i / 3;
				int x = i % 3;
				m_tile[i].setLayoutParams( new AbsoluteLayout.LayoutParams(
						CELL_W, CELL_H,
						(-mapOffsetX + x * CELL_W),
						(-mapOffsetY + y * CELL_H) ));
			}
		}
	}

	/**
	 * id runs from 0 to 8 in the same row-major order as place_tiles.
	 */
	protected void set_tile_image( Bitmap bmp, int id ) {
		this.m_tile[id].setImageBitmap(bmp);
	}
    
	//////////////////////////////////////// GPS interface

	protected static boolean isIntegrated() {
		// Reports the flag passed to the latest onCreate; being static, it is shared across
		// instances.
		return mIntegrated;
	}

	/**
	 * Seeds the map with the last fix of the first enabled provider, then registers for GPS
	 * updates at least 2 seconds and 4 meters apart; onDestroy removes the registration.
	 */
	protected void setUpGPS() {
		
		LocationManager lm = (LocationManager)this.mActivity.getSystemService(Context.LOCATION_SERVICE);

		String provider = lm.getProviders(true).get(0);

		Location loc = lm.getLastKnownLocation( provider );

		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				2000L,
				(float) 4.0,
				this);
		if (loc != null) {
			map.set_my_position( loc.getLatitude(),
					loc.getLongitude() );
		}

	}


	public void onLocationChanged(Location location) {
		if (location != null) {
			map.set_my_position( location.getLatitude(),
					location.getLongitude() );
		}
		// The first callback always recenters, later ones only while Track Me is on; this runs
		// even when the location is null.
		if (!this.m_GPS_init || this.tracking_me) {
			map.showMe();
			m_GPS_init = true;
		}

	}

	/**
	 * Provider and status changes are ignored.
	 */
	public void onProviderDisabled(String provider) {

	}


	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
