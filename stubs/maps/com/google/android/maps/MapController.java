/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves: a
 * small working replacement holding only what this project's code calls. Moves and zooms its
 * MapView; moves happen at once, without animation.
 */
package com.google.android.maps;

public class MapController
{
    private final MapView m_mapView;

    MapController(MapView mapView)
    {
        m_mapView = mapView;
    }

    public void setZoom(int zoomLevel)
    {
        m_mapView.moveTo(null, zoomLevel);
    }

    public void zoomIn()
    {
        setZoom(m_mapView.getZoomLevel() + 1);
    }

    public void zoomOut()
    {
        setZoom(m_mapView.getZoomLevel() - 1);
    }

    public void setCenter(GeoPoint point)
    {
        m_mapView.moveTo(point, m_mapView.getZoomLevel());
    }

    public void animateTo(GeoPoint point)
    {
        setCenter(point);
    }

    /** Moves the centre by this many view pixels (right and down are positive). */
    public void scrollBy(int x, int y)
    {
        setCenter(m_mapView.fromPixels(m_mapView.getWidth() / 2 + x, m_mapView.getHeight() / 2 + y));
    }
}
