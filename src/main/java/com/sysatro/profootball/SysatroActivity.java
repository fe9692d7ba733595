/*
 * Hosts the widget runtime. onCreate looks up each screen layout by the resource id m_RI gives,
 * lets each one initialise itself, then binds WidgetService; once the service connects, the widget
 * manager is fetched and continueLoading installs and loads a widget and asks the web layout to
 * load its two web clients. The get...Stub methods build the objects page script calls: most void
 * calls are wrapped in the screen's Runnable and posted with runOnUiThread, only the map stub
 * waiting for them, while getters read the screen directly on the calling thread. Menu, key and
 * configuration events go to the widget selector or the tile map while those are active.
 */
package com.sysatro.profootball;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.sysatro.IWidget;
import com.sysatro.IWidgetManager;
import com.sysatro.IWidgetService;
import com.sysatro.IWidgetServiceListener;
import com.sysatro.Log;
import com.sysatro.service.Utils;
import com.sysatro.service.WidgetService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The widget runtime's activity: lays out the screens, binds WidgetService, loads the widget and
 * hands it to the web layout together with the objects its page script calls. Page script calls
 * arrive on the WebView's bridge thread, so each object runs them on the UI thread through the
 * screen's own Runnable; getters ask the screen directly.
 */
public class SysatroActivity extends Activity
{
	private static final String TAG = "com.sysatro.profootball.SysatroActivity";

	/**
	 * Set only in onCreate and never cleared, so getInstance returns the activity that ran
	 * onCreate last, or null before any has.
	 */
	private static SysatroActivity s_this = null;

	/** Set by a subclass before onCreate to use its own resources. */
	protected SysatroResources m_RI = null;

	SysatroWebLayout m_webLayout;
	private SysatroSplashLayout m_splashLayout;
	private SysatroProgressBarLayout m_progressBarLayout;
	private SysatroNavigationBarLayout m_navbarLayout;
	private SysatroVideoLayout m_videoLayout;
	private SysatroGridLayout m_gridLayout;
	private SysatroGalleryLayout m_galleryLayout;
	private SysatroListLayout m_listLayout;
	private SysatroMapLayout m_mapLayout;
	private SysatroBingMapLayout m_bingMapLayout;
	private SysatroCookieFileManager m_cookieFileManager;
	private SysatroSocialStub m_socialStub;
	private SysatroCamera m_camera;
	private SysatroWidgetSelectionManager m_widgetSelectionManager;
	/**
	 * Filled only through the menu stub; an item's index in this list is also its menu item id,
	 * which is how a chosen item is found again.
	 */
	private ArrayList<SysatroMenuItem> m_menuItems = new ArrayList<SysatroMenuItem>();

	/**
	 * Null until the service connects; the service and the manager go back to null on disconnect,
	 * while m_widget is set by continueLoading.
	 */
	private IWidgetService m_widgetService;
	private IWidgetManager m_widgetManager;
	private IWidget m_widget;

	/**
	 * Only logs install and uninstall progress, which reaches logcat only while Log's flag is
	 * switched on.
	 */
	private IWidgetServiceListener m_serviceListener = new IWidgetServiceListener.Stub() {
		public void onWidgetInstallStart() {
			Log.d(TAG, "installing a widget");
		}

		public void onWidgetInstallFile(String path) {
			Log.d(TAG, "installed " + path);
		}

		public void onWidgetUninstall(String widgetId) {
			Log.d(TAG, "uninstalled " + widgetId);
		}
	};

	private ServiceConnection m_connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_widgetService = IWidgetService.Stub.asInterface(service);
			try {
				m_widgetService.setWidgetServiceListener(m_serviceListener);
				m_widgetManager = m_widgetService.getWidgetManager();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// A null path with builtIn false reuses a widget unpacked earlier when
			// content/config.xml exists, and otherwise installs the bundled asset.
			continueLoading(null, false);
		}

		public void onServiceDisconnected(ComponentName name) {
			// m_widget is kept; getWidgetService and getWidgetManager return null until the
			// service connects again.
			m_widgetService = null;
			m_widgetManager = null;
		}
	};

	public static SysatroActivity getInstance()
	{
		// Gives code with no reference to the activity a way to reach it, e.g. the layouts and
		// helpers made in onCreate.
		return s_this;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		// Set before anything else, so getInstance already returns this activity while the layouts
		// below initialise.
		s_this = this;
		// The default resource set is used only when none was given, and it must exist before
		// setContentView asks it for the main view id.
		if (m_RI == null)
			m_RI = new SysatroResources();

		super.onCreate(icicle);
		// Every layout below is looked up in this content view, so setContentView has to run
		// first; an id missing from the view makes findViewById return null and the following
		// onCreate call throw.
		setContentView(m_RI.getMainViewId());

		m_splashLayout = (SysatroSplashLayout)findViewById(m_RI.getSplashLayoutId());
		m_splashLayout.onCreate(icicle, this);
		m_progressBarLayout = (SysatroProgressBarLayout)findViewById(m_RI.getProgressLayoutId());
		m_progressBarLayout.onCreate(icicle, this);
		m_webLayout = (SysatroWebLayout)findViewById(m_RI.getWebLayoutId());
		m_webLayout.onCreate(icicle, this);
		m_navbarLayout = (SysatroNavigationBarLayout)findViewById(m_RI.getNavbarLayoutId());
		m_navbarLayout.onCreate(icicle, this);
		m_videoLayout = (SysatroVideoLayout)findViewById(m_RI.getVideoLayoutId());
		m_videoLayout.onCreate(icicle, this);
		m_gridLayout = (SysatroGridLayout)findViewById(m_RI.getGridLayoutId());
		m_gridLayout.onCreate(icicle, this);
		m_galleryLayout = (SysatroGalleryLayout)findViewById(m_RI.getGalleryLayoutId());
		m_galleryLayout.onCreate(icicle, this);
		m_listLayout = (SysatroListLayout)findViewById(m_RI.getListLayoutId());
		m_listLayout.onCreate(icicle, this);
		m_mapLayout = (SysatroMapLayout)findViewById(m_RI.getMapLayoutId());
		m_mapLayout.onCreate(icicle, this);
		m_bingMapLayout = (SysatroBingMapLayout)findViewById(m_RI.getBingMapLayout());
		m_bingMapLayout.onCreate(icicle, this, true);

		// These helpers get the activity itself and are made once here; getCookieFileManager and
		// getSocialStub return these same objects.
		m_cookieFileManager = new SysatroCookieFileManager(this);
		m_socialStub = new SysatroSocialStub(this);
		m_camera = new SysatroCamera(this);
		m_widgetSelectionManager = new SysatroWidgetSelectionManager(this);

		// the widget is loaded once the service is connected and knows this activity's listener
		bindService(new Intent(this, WidgetService.class), m_connection, BIND_AUTO_CREATE);
	}

	/**
	 * Loads the widget chosen in the widget selector (a .wgz URL), or when path is null (no
	 * downloaded widget) the built-in one.
	 */
	protected void continueLoadingAfterWidgetSelection(String path)
	{
		// builtIn is passed as true, so a null path installs the bundled asset again even when a
		// widget is already unpacked.
		continueLoading(path, true);
	}

	/**
	 * Loads the widget at path; when path is null, the asset named by WidgetZipFileName if builtIn
	 * is set or nothing is unpacked, else the one unpacked before; else the bootstrap widget. Then
	 * hands it to the web layout.
	 */
	private void continueLoading(String path, boolean builtIn)
	{
		try {
			// A path is installed from that URL; whichever install runs, loadFromUnpacked below
			// reads what it unpacked.
			if (path != null)
				m_widgetManager.installFromUrl(path);
			else if (builtIn || !new File(getFilesDir(), "content/config.xml").exists())
				m_widgetManager.installFromAsset(getString(m_RI.getWidgetZipFileNameId()));
			m_widget = m_widgetManager.loadFromUnpacked();
			if (m_widget == null)
				m_widget = m_widgetManager.loadFromBootstrap();
		} catch (RemoteException e) {
			// A remote failure is only printed; the web layout is still told to load below, with
			// m_widget left as it was.
			e.printStackTrace();
		}

		// Runs on every load, including after the widget selector has chosen a new widget.
		m_webLayout.LoadWebViewClientMain();
		m_webLayout.LoadWebViewClientExt();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Location updates for the map run only while the activity is in the foreground: resumed
		// here after the superclass call, paused in onPause before it.
		m_mapLayout.resumeLocationUpdates();
	}

	@Override
	protected void onPause()
	{
		m_mapLayout.pauseLocationUpdates();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// The tile map, the location instance getInstance hands out and the service binding made
		// in onCreate are all released before the superclass call.
		m_bingMapLayout.onDestroy();
		SysatroLocation.getInstance(this).stopLocationUpdates();
		unbindService(m_connection);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The selector's layout is rebuilt only while it runs; the tile map is rotated on every
		// change.
		if (m_widgetSelectionManager.running())
			m_widgetSelectionManager.refresh_layout();
		m_bingMapLayout.rotate();
	}

	private boolean isBingMapShown()
	{
		// GONE and INVISIBLE both count as hidden.
		return m_bingMapLayout.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While the tile map is visible it sees each key first; only a key it doesn't consume
		// reaches the default handling, such as back.
		if (isBingMapShown() && m_bingMapLayout.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true lets the menu be shown; its items are built in onPrepareOptionsMenu each
		// time it opens.
		return true;
	}

	/**
	 * The widget selector's menu while it runs, else the items page script added through "IMenu"
	 * and "Select Widget", which starts the selector; the native map builds its own when it opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Rebuilt from scratch on each opening, so items added or enabled by page script since the
		// last opening show up.
		menu.clear();
		if (m_widgetSelectionManager.running()) {
			menu.add("Delete History");
		} else {
			for (int i = 0; i < m_menuItems.size(); i++) {
				SysatroMenuItem item = m_menuItems.get(i);
				// Item id and order both equal the list index; with two script items their ids are
				// 0 and 1, and Select Widget comes third.
				MenuItem menuItem = menu.add(0, i, i, item.getLabel());
				menuItem.setEnabled(item.isEnabled());
				if (item.getImageUrl() != null)
					menuItem.setIcon(loadDrawableResource(item.getImageUrl()));
			}
			// Select Widget shares id 0 with the first script item, which is why
			// onOptionsItemSelected tests its title before any id.
			menu.add(0, 0, m_menuItems.size(), "Select Widget");
		}
		return menu.size() > 0 || isBingMapShown();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// While the tile map is visible it gets the opening menu before the superclass handles it.
		if (isBingMapShown())
			m_bingMapLayout.onMenuOpened(featureId, menu);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Checked in order: the running selector takes every choice, then the visible tile map,
		// then Select Widget by title, then script items by id; any other choice is ignored but
		// still reported as handled.
		if (m_widgetSelectionManager.running()) {
			m_widgetSelectionManager.process_menu_selection(item);
		} else if (isBingMapShown()) {
			return m_bingMapLayout.onOptionsItemSelected(item, this);
		} else if ("Select Widget".equals(item.getTitle())) {
			m_widgetSelectionManager.setupWidgetSelector();
		} else if (item.getItemId() < m_menuItems.size()) {
			// JSONObject.quote turns the id into one JavaScript string literal, e.g. news becomes
			// "news" with the quotes, and any quote or backslash inside is escaped.
			String id = JSONObject.quote(m_menuItems.get(item.getItemId()).getId());
			// The handler runs only if page script has defined widget.menu.onclick; otherwise
			// choosing the item does nothing.
			getWebView().loadUrl("javascript:if (widget.menu && widget.menu.onclick) {widget.menu.onclick(" + id + ");}");
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Only Delete Link is handled; every context choice is reported as handled.
		if ("Delete Link".equals(item.getTitle()))
			m_widgetSelectionManager.process_delete_menu_selection(item);
		return true;
	}

	public SysatroResources getResourceInterface()
	{
		return m_RI;
	}

	public int getMainLayoutId()
	{
		return m_RI.getMainLayoutId();
	}

	public int getSplashId()
	{
		return m_RI.getSplashId();
	}

	public WebView getWebView()
	{
		return m_webLayout.getWebView();
	}

	public SysatroProgressBarLayout getProgressBarLayout()
	{
		return m_progressBarLayout;
	}

	public IWidget getWidget()
	{
		return m_widget;
	}

	public IWidgetService getWidgetService()
	{
		return m_widgetService;
	}

	public IWidgetManager getWidgetManager()
	{
		return m_widgetManager;
	}

	public void show_dialog(String message)
	{
		// The activity's title becomes the dialog's title.
		Utils.show_dialog(getTitle().toString(), message);
	}

	/**
	 * Loads an image from the web (a URL with a scheme) or from the widget's own files (a path
	 * relative to its base URL); null when it can't be had.
	 */
	public Drawable loadDrawableResource(String url)
	{
		try {
			InputStream is;
			// Any "://" marks a full URL opened directly; anything else is a path under the
			// widget's base URL.
			if (url.indexOf("://") >= 0) {
				is = new URL(url).openStream();
			} else {
				String base = getWidget().getBaseUrl();
				if (base.startsWith("file:///android_asset"))
					is = getAssets().open(base.substring(22) + "/" + url);
				else
					is = getContentResolver().openInputStream(Uri.parse(base + "/" + url));
			}
			Drawable drawable = Drawable.createFromStream(is, url);
			is.close();
			return drawable;
		} catch (Exception e) {
			// Any failure, such as a bad URL, a missing file or getWidget returning null, yields
			// null and not an exception.
			return null;
		}
	}

	public Object getActivityStub()
	{
		// Both URL openers forward to the web layout on the calling thread, with no post to the UI
		// thread.
		return new Object() {
			public void openUrlInWebViewExt(String url) {
				m_webLayout.openUrlInWebViewExt(url);
			}

			public void openUrlExternal(String url) {
				m_webLayout.openUrlExternal(url);
			}
		};
	}

	public ISysatroLocation getLocationStub()
	{
		return new ISysatroLocation() {
			// Arguments are pushed in parameter order, e.g. watchPosition(3, opts) pushes Integer
			// 3 then opts; the call returns once the runnable is queued.
			private void run(int runId, Object... args) {
				SysatroLocation.LocationRunnable r = new SysatroLocation.LocationRunnable(SysatroLocation.getInstance(SysatroActivity.this), runId);
				for (Object arg : args)
					r.pushArg(arg);
				runOnUiThread(r);
			}

			public String getLastKnownPosition() {
				// Read straight from the location instance on the calling thread, so the answer is
				// there on return.
				return SysatroLocation.getInstance(SysatroActivity.this).getLastKnownPosition();
			}

			public void getCurrentPosition(String optionsJSON) {
				run(SysatroLocation.LocationRunnable.RUN_GETCURRENTPOSITION, optionsJSON);
			}

			public void watchPosition(int subscriptionId, String optionsJSON) {
				run(SysatroLocation.LocationRunnable.RUN_WATCHPOSITION, subscriptionId, optionsJSON);
			}

			public void clearWatch(int subscriptionId) {
				run(SysatroLocation.LocationRunnable.RUN_CLEARWATCH, subscriptionId);
			}
		};
	}

	public ISysatroMap getMapStub()
	{
		return new ISysatroMap() {
			private void run(int runId, Object... args) {
				SysatroMapLayout.MapRunnable r = new SysatroMapLayout.MapRunnable(m_mapLayout, runId);
				for (Object arg : args)
					r.pushArg(arg);
				runOnUiThread(r);
				// Only the map stub calls waitForCompletion after posting; the other stubs return
				// as soon as the runnable is queued.
				r.waitForCompletion();
			}

			public void show() { run(SysatroMapLayout.MapRunnable.RUN_SHOW); }
			public void hide() { run(SysatroMapLayout.MapRunnable.RUN_HIDE); }
			public void animateTo(String geoPointJSON) { run(SysatroMapLayout.MapRunnable.RUN_ANIMATETO, geoPointJSON); }
			// Numbers and flags are boxed into the Object varargs, e.g. scrollBy(10, -5) pushes
			// Integer 10 then Integer -5.
			public void scrollBy(int xPixel, int yPixel) { run(SysatroMapLayout.MapRunnable.RUN_SCROLLBY, xPixel, yPixel); }
			public void setCenter(String geoPointJSON) { run(SysatroMapLayout.MapRunnable.RUN_SETCENTER, geoPointJSON); }
			public void setZoom(int zoomLevel) { run(SysatroMapLayout.MapRunnable.RUN_SETZOOM, zoomLevel); }
			public void zoomIn() { run(SysatroMapLayout.MapRunnable.RUN_ZOOMIN); }
			public void zoomOut() { run(SysatroMapLayout.MapRunnable.RUN_ZOOMOUT); }
			public void addOverlay(String geoPointJSON, String title, String snippet) { run(SysatroMapLayout.MapRunnable.RUN_ADDOVERLAY, geoPointJSON, title, snippet); }
			public void clearOverlays() { run(SysatroMapLayout.MapRunnable.RUN_CLEAROVERLAYS); }
			public void showMyLocation(boolean show) { run(SysatroMapLayout.MapRunnable.RUN_SHOWMYLOCATION, show); }
			public void setBuiltInZoomControls(boolean show) { run(SysatroMapLayout.MapRunnable.RUN_SETBUILTINZOOMCONTROLS, show); }
			public void setSatellite(boolean on) { run(SysatroMapLayout.MapRunnable.RUN_SETSATELLITE, on); }
			public void setStreetView(boolean on) { run(SysatroMapLayout.MapRunnable.RUN_SETSTREETVIEW, on); }
			public void setTraffic(boolean on) { run(SysatroMapLayout.MapRunnable.RUN_SETTRAFFIC, on); }
			public void search(String terms) { run(SysatroMapLayout.MapRunnable.RUN_SEARCH, terms); }
			// Getters skip the Runnable and read the map layout on the calling thread.
			public String getOverlays() { return m_mapLayout.getOverlays(); }
			public double getLatitudeSpan() { return m_mapLayout.getLatitudeSpan(); }
			public double getLongitudeSpan() { return m_mapLayout.getLongitudeSpan(); }
			public String getMapCenter() { return m_mapLayout.getMapCenter(); }
			public int getMaxZoomLevel() { return m_mapLayout.getMaxZoomLevel(); }
			public int getZoomLevel() { return m_mapLayout.getZoomLevel(); }
			public boolean isSatellite() { return m_mapLayout.isSatellite(); }
			public boolean isStreetView() { return m_mapLayout.isStreetView(); }
			public boolean isTraffic() { return m_mapLayout.isTraffic(); }
		};
	}

	/** The native tile map; its map manager posts its own view changes, so those calls go to it directly. */
	public Object getBingMapStub()
	{
		return new Object() {
			public void show() {
				runOnUiThread(new Runnable() {
					public void run() {
						// bringToFront puts the tile map above the other layouts each time it is
						// shown.
						m_bingMapLayout.setVisibility(View.VISIBLE);
						m_bingMapLayout.bringToFront();
					}
				});
			}

			public void hide() {
				runOnUiThread(new Runnable() {
					public void run() {
						m_bingMapLayout.setVisibility(View.GONE);
					}
				});
			}

			public void addOverlay(String geoPointJSON, String title, String snippet) { m_bingMapLayout.get_map().addOverlay(geoPointJSON, title, snippet); }
			public void clearOverlays() { m_bingMapLayout.get_map().clearOverlays(); }
			public String getOverlays() { return m_bingMapLayout.get_map().getOverlays(); }
			public String getMapCenter() { return m_bingMapLayout.get_map().getMapCenter(); }
			public double getLatitudeSpan() { return m_bingMapLayout.get_map().getLatitudeSpan(); }
			public double getLongitudeSpan() { return m_bingMapLayout.get_map().getLongitudeSpan(); }

			// The argument is final so the posted Runnable can capture it; the call returns before
			// the map moves.
			public void setCenter(final String geoPointJSON) {
				runOnUiThread(new Runnable() {
					public void run() {
						m_bingMapLayout.setCenter(geoPointJSON);
					}
				});
			}

			public void animateTo(final String geoPointJSON) {
				runOnUiThread(new Runnable() {
					public void run() {
						m_bingMapLayout.animateTo(geoPointJSON);
					}
				});
			}
		};
	}

	public ISysatroMedia getMediaStub()
	{
		return new ISysatroMedia() {
			private void run(int runId, Object... args) {
				SysatroVideoLayout.VideoRunnable r = new SysatroVideoLayout.VideoRunnable(m_videoLayout, runId);
				for (Object arg : args)
					r.pushArg(arg);
				// Posted without waiting, so play returns before the video has started.
				runOnUiThread(r);
			}

			public void show() { run(SysatroVideoLayout.VideoRunnable.RUN_SHOW); }
			public void hide() { run(SysatroVideoLayout.VideoRunnable.RUN_HIDE); }
			public void play(String url) { run(SysatroVideoLayout.VideoRunnable.RUN_PLAY, url); }
			public void stop() { run(SysatroVideoLayout.VideoRunnable.RUN_STOP); }
		};
	}

	/**
	 * Page script's options menu items, shown when the menu opens; choosing one calls
	 * widget.menu.onclick(id).
	 */
	public Object getMenuStub()
	{
		return new Object() {
			public void add(String id, String label, String imageUrl) {
				// No check for a duplicate id is made; setEnabled then changes every item sharing
				// that id.
				m_menuItems.add(new SysatroMenuItem(id, label, imageUrl));
			}

			public void setEnabled(String id, boolean enabled) {
				// An unknown id changes nothing; a change shows the next time the menu is
				// prepared.
				for (SysatroMenuItem item : m_menuItems)
					if (item.getId().equals(id))
						item.setEnabled(enabled);
			}
		};
	}

	public ISysatroNavigationBar getNavigationBarStub()
	{
		return new ISysatroNavigationBar() {
			private void run(int runId, Object... args) {
				SysatroNavigationBarLayout.NavBarRunnable r = new SysatroNavigationBarLayout.NavBarRunnable(m_navbarLayout, runId);
				for (Object arg : args)
					r.pushArg(arg);
				// Navigation bar calls are posted and return at once, in the order page script
				// made them.
				runOnUiThread(r);
			}

			public void show() { run(SysatroNavigationBarLayout.NavBarRunnable.RUN_SHOW); }
			public void hide() { run(SysatroNavigationBarLayout.NavBarRunnable.RUN_HIDE); }
			public void setColor(String color) { run(SysatroNavigationBarLayout.NavBarRunnable.RUN_SETCOLOR, color); }
			public void setBackgroundImage(String url) { run(SysatroNavigationBarLayout.NavBarRunnable.RUN_SETBACKGROUNDIMAGE, url); }
			public void setup(String arrayJSON) { run(SysatroNavigationBarLayout.NavBarRunnable.RUN_SETUP, arrayJSON); }
			public void setTextColor(String color) { run(SysatroNavigationBarLayout.NavBarRunnable.RUN_SETTEXTCOLOR, color); }
			public void setTextSize(int size) { run(SysatroNavigationBarLayout.NavBarRunnable.RUN_SETTEXTSIZE, size); }
			public void setFont(String font) { run(SysatroNavigationBarLayout.NavBarRunnable.RUN_SETFONT, font); }
		};
	}

	public ISysatroPhotoGrid getPhotoGridStub()
	{
		return new ISysatroPhotoGrid() {
			private void run(int runId, Object... args) {
				SysatroGridLayout.GridRunnable r = new SysatroGridLayout.GridRunnable(m_gridLayout, runId);
				for (Object arg : args)
					r.pushArg(arg);
				runOnUiThread(r);
			}

			public void show() { run(SysatroGridLayout.GridRunnable.RUN_SHOW); }
			public void hide() { run(SysatroGridLayout.GridRunnable.RUN_HIDE); }
			// Read on the calling thread, so a size asked for right after add or clear may not
			// count that change yet.
			public int getSize() { return m_gridLayout.getSize(); }
			public int getColumns() { return m_gridLayout.getColumns(); }
			public void setColumns(int columns) { run(SysatroGridLayout.GridRunnable.RUN_SETCOLUMNS, columns); }
			public void clear() { run(SysatroGridLayout.GridRunnable.RUN_CLEAR); }
			public void add(String imageUrl) { run(SysatroGridLayout.GridRunnable.RUN_ADD, imageUrl); }
		};
	}

	public ISysatroPhotoGallery getPhotoGalleryStub()
	{
		return new ISysatroPhotoGallery() {
			private void run(int runId, Object... args) {
				SysatroGalleryLayout.GalleryRunnable r = new SysatroGalleryLayout.GalleryRunnable(m_galleryLayout, runId);
				for (Object arg : args)
					r.pushArg(arg);
				runOnUiThread(r);
			}

			public void show() { run(SysatroGalleryLayout.GalleryRunnable.RUN_SHOW); }
			public void hide() { run(SysatroGalleryLayout.GalleryRunnable.RUN_HIDE); }
			public int getSize() { return m_galleryLayout.getSize(); }
			public int getIndex() { return m_galleryLayout.getIndex(); }
			// Posted, so getIndex called straight after may still return the old index until the
			// UI thread has run this.
			public void setIndex(int index) { run(SysatroGalleryLayout.GalleryRunnable.RUN_SETINDEX, index); }
			public void clear() { run(SysatroGalleryLayout.GalleryRunnable.RUN_CLEAR); }
			public void add(String imageUrl, String caption) { run(SysatroGalleryLayout.GalleryRunnable.RUN_ADD, imageUrl, caption); }
		};
	}

	public ISysatroListView getListViewStub()
	{
		return new ISysatroListView() {
			private void run(int runId, Object... args) {
				SysatroListLayout.ListRunnable r = new SysatroListLayout.ListRunnable(m_listLayout, runId);
				for (Object arg : args)
					r.pushArg(arg);
				runOnUiThread(r);
			}

			public void show() { run(SysatroListLayout.ListRunnable.RUN_SHOW); }
			public void hide() { run(SysatroListLayout.ListRunnable.RUN_HIDE); }
			public int getSize() { return m_listLayout.getSize(); }
			public void clear() { run(SysatroListLayout.ListRunnable.RUN_CLEAR); }
			// The three strings are pushed in this order: title, description, image URL.
			public void add(String title, String description, String imageUrl) { run(SysatroListLayout.ListRunnable.RUN_ADD, title, description, imageUrl); }
		};
	}

	/** No caller names what "ISysatroSysInfo" offers. */
	public Object getSysInfoStub()
	{
		return new Object();
	}

	/** No caller names what "ISysatroAdManager" offers. */
	public Object getAdManager()
	{
		return new Object();
	}

	public SysatroCookieFileManager getCookieFileManager()
	{
		return m_cookieFileManager;
	}

	/** The camera for page script: a preview in the camera view, snapshots, then close. */
	public Object getMultimedia()
	{
		return new Object() {
			public void createCamera() {
				// Each camera action is posted to the UI thread and returns at once; isRunning
				// reads the camera directly, so right after createCamera it may not yet report it
				// running.
				runOnUiThread(new Runnable() {
					public void run() {
						m_camera.createCamera();
					}
				});
			}

			public void takeSnapshot(final String filename, final boolean lowRes) {
				runOnUiThread(new Runnable() {
					public void run() {
						m_camera.takeSnapshot(filename, lowRes);
					}
				});
			}

			public void close() {
				runOnUiThread(new Runnable() {
					public void run() {
						m_camera.close();
					}
				});
			}

			public boolean isRunning() {
				return m_camera.isRunning();
			}
		};
	}

	public ISysatroSocial getSocialStub()
	{
		// Returns the single object made in onCreate, unlike the stub getters above that build a
		// new object on each call.
		return m_socialStub;
	}
}
