/*
 * Maps each screen, string and image the app looks up to its constant in the generated Android R
 * class. The class has no fields and each getter returns one fixed int, so any instance gives the
 * same answers and callers reach resources through an object instead of naming R directly. Most
 * getters return view ids for findViewById; a few return string or drawable resource ids, and
 * getMainViewId returns a layout resource.
 */
package com.sysatro.profootball;

/**
 * Getters are grouped by screen area: splash, embedded web pages, map, video, ads, navigation bar,
 * progress, grid, gallery and list, then strings, images and the Bing map panels.
 */
public class SysatroResources
{
	public int getMainLayoutId() { return R.id.mainLayout; }
	/**
	 * Unlike its neighbours this returns an R.layout value, used for inflating or setContentView,
	 * not a view id to pass to findViewById.
	 */
	public int getMainViewId() { return R.layout.mainview; }
	
	/**
	 * SysatroSplashLayout asks for ids of these names to find itself in the activity and to find
	 * its SysatroSplashView child.
	 */
	public int getSplashLayoutId() { return R.id.splashLayout; }
	public int getSplashViewId() { return R.id.splashView; }
	
	public int getWebLayoutId() { return R.id.webLayout; }
	public int getWebViewId() { return R.id.mainWebView; }
	/**
	 * A second web view id and a button id, distinct from the mainWebView id above.
	 */
	public int getExtWebViewId() { return R.id.extWebView; }
	public int getExtButtonId() { return R.id.extButton; }
	
	public int getMapLayoutId() { return R.id.mapLayout; }
	public int getMapViewId() { return R.id.mapView; }
	/**
	 * The zoom controls have their own layout id, separate from the map view itself.
	 */
	public int getZoomLayoutId() { return R.id.mapZoomLayout; }
	
	public int getVideoLayoutId() { return R.id.videoLayout; }
	public int getVideoViewId() { return R.id.videoView; }

	/**
	 * The ad container, a padding view and one view id per ad network.
	 */
	public int getAdLayoutId() { return R.id.adLayout; }
    public int getAdPaddingId() { return R.id.ad_padding; }
    public int getAdMarvelViewId() { return R.id.ad_marvel; }
    public int getAdMobViewId() { return R.id.ad_mob; }
    public int getIVDopiaViewId() { return R.id.ad_marvel; }
    
	public int getNavbarLayoutId() { return R.id.navbarLayout; }
	public int getNavbarBackgroundImageId() { return R.id.navbarBackgroundImage; }
	public int getNavbarLeftId() { return R.id.navbarLeft; }
	public int getNavbarMiddleId() { return R.id.navbarMiddle; }
	public int getNavbarRightId() { return R.id.navbarRight; }
	
	public int getProgressLayoutId() { return R.id.progressBarLayout; }
	public int getProgressBarId() { return R.id.loadingProgressBar; }
	
	public int getGridLayoutId() { return R.id.gridLayout; }
	public int getGridViewId() { return R.id.gridView; }
	
	public int getGalleryLayoutId() { return R.id.galleryLayout; }
	public int getListLayoutId() { return R.id.listLayout; }
	public int getListViewId() { return R.id.listView; }
	
	/**
	 * These four return string resource ids, not the text; pass them to Context.getString or
	 * Resources.getString to read the configured values.
	 */
	public int getWidgetZipFileNameId() { return R.string.WidgetZipFileName; }
	public int getPackageIdId() { return R.string.PackageId; }
	public int getDefaultActivityId() { return R.string.DefaultActivity; }
	public int getContentUriId() { return R.string.ContentUri; }
	
	/**
	 * Drawable ids for the splash image and for the pin marker drawn on the map.
	 */
	public int getSplashId() { return R.drawable.splash; }
	public int getMapPinId() { return R.drawable.map_pin; }
	
	/**
	 * Three drawables for a button's plain, focused and pressed looks.
	 */
	public int getButtonId() { return R.drawable.button; }
	public int getButtonFocusedId() { return R.drawable.button_focused; }
	public int getButtonPressedId() { return R.drawable.button_pressed; }
		
// Begin Bing Map Items
	public int getBingMapLayout() { return R.id.bing_map_layout; }
	
	// Settings
	public int getBingMapSettingsEditLayout() { return R.id.bing_map_settings_edit_layout; }
	/**
	 * Ids inside the Bing map settings panel: save, cancel, a cache-empty button and a cache text
	 * view.
	 */
	public int getBingMapSettingsSaveButton() { return R.id.bing_map_settings_edit_save_btn; }
	public int getBingMapSettingsCancelButton() { return R.id.bing_map_settings_edit_cancel_btn; }
	public int getBingMapSettingsCacheEmptyButton() { return R.id.bing_map_settings_edit_cache_empty_btn; } 
	public int getBingMapSettingsCacheText() { return R.id.bing_map_settings_edit_cache_txt; }

	// Add Pin
	public int getBingMapPinEditLayout() { return R.id.bing_map_pin_edit_layout; }
	/**
	 * Ids of the pin editing panel, with save, cancel and delete buttons and name and description
	 * fields.
	 */
	public int getBingMapPinEditSaveButton() { return R.id.bing_map_pin_edit_save_btn; }
	public int getBingMapPinEditCancelButton() { return R.id.bing_map_pin_edit_cancel_btn; }
	public int getBingMapPinEditDeleteButton() { return R.id.bing_map_pin_edit_delete_btn; }
	public int getBingMapPinEditNameText() { return R.id.bing_map_pin_edit_name_txt; }
	public int getBingMapPinEditDescriptionText() { return R.id.bing_map_pin_edit_description_txt; } 
	
	//Images
	public int getBingMapZoomOutImg() { return R.drawable.zoom_out; }
	/**
	 * Although some names end in Button or Mark, every getter from here to getBingPinLabel returns
	 * a drawable id, not a view id.
	 */
	public int getBingMapZoomInImg() { return R.drawable.zoom_in; }
	public int getBingMapShowMeImg() { return R.drawable.show_me; }
	public int getBingMapAddPinButton() { return R.drawable.add_pin_btn; }
	public int getBingMapOldZoomMark() { return R.drawable.old_zoom_mark; }
	public int getBingMapNewZoomMark() { return R.drawable.new_zoom_mark; }
	public int getBingMapMyLocationImg() { return R.drawable.mylocation; }
	public int getBingMapPinRedImg() { return R.drawable.pin_red; }
	public int getBingMapPinGreenImg() { return R.drawable.pin_green; }
	
	//pin add edit panel
	public int getBingMapBingImg() { return R.drawable.bing_logo; }
	/**
	 * Logos, a loading image, a drag marker, four arrows, a settings icon and a pin label image.
	 */
	public int getBingMapYPImg() { return R.drawable.yp_logo; }
	public int getBingMapLoadingImg() { return R.drawable.loading; }
	public int getBingMapPinDragImg() { return R.drawable.pin_drag; }
	public int getBingMapArrowUp() { return R.drawable.arrow_up; }
	public int getBingMapArrowRight() { return R.drawable.arrow_right; }
	public int getBingMapArrowDown() { return R.drawable.arrow_down; }
	public int getBingMapArrowLeft() { return R.drawable.arrow_left; }
	public int getBingSettings() {return R.drawable.settings; }
	public int getBingPinLabel() {return R.drawable.pin_label; }
	
// End Bing Maps Items	
	public int getPhotoCaptionText() { return R.id.photoCaption; }
	public int getCameraLayout(){ return R.id.camera; }
}
