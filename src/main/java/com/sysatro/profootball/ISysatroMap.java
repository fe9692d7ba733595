/*
 * Every map call page script can make. SysatroActivity's stub posts each call that returns nothing
 * to the UI thread and then waits on it, while each getter reads the map layout directly on the
 * calling thread.
 */
package com.sysatro.profootball;

/**
 * The map screen as page script drives it ("ISysatroMap").
 */
public interface ISysatroMap
{
	public void show();
	public void hide();
	/**
	 * Points travel as JSON text and are parsed by the map layout, not by the stub.
	 */
	public void animateTo(String geoPointJSON);
	public void scrollBy(int xPixel, int yPixel);
	public void setCenter(String geoPointJSON);
	public void setZoom(int zoomLevel);
	public void zoomIn();
	public void zoomOut();
	public void addOverlay(String geoPointJSON, String title, String snippet);
	public void clearOverlays();
	public String getOverlays();
	public void showMyLocation(boolean show);
	public void setBuiltInZoomControls(boolean show);
	public double getLatitudeSpan();
	public double getLongitudeSpan();
	public String getMapCenter();
	public int getMaxZoomLevel();
	public int getZoomLevel();
	public boolean isSatellite();
	public boolean isStreetView();
	public boolean isTraffic();
	public void setSatellite(boolean on);
	public void setStreetView(boolean on);
	public void setTraffic(boolean on);
	public void search(String terms);
}
