/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves: a
 * small working replacement holding only what this project's code calls. Follows LocationManager
 * while enabled and draws a dot at the latest fix; it has no compass.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay implements LocationListener
{
    private final MapView m_mapView;
    private final LocationManager m_locationManager;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GeoPoint m_myLocation;

    public MyLocationOverlay(Context context, MapView mapView)
    {
        m_mapView = mapView;
        m_locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        m_paint.setColor(Color.BLUE);
    }

    /** Listens to every enabled provider; the newest fix from any of them counts. */
    public void enableMyLocation()
    {
        for (String provider : m_locationManager.getProviders(true))
            m_locationManager.requestLocationUpdates(provider, 1000, 0, this);
    }

    public void disableMyLocation()
    {
        m_locationManager.removeUpdates(this);
    }

    public void enableCompass()
    {
        // no compass in this stand-in
    }

    public void disableCompass()
    {
    }

    /** The latest fix, or null before the first one. */
    public GeoPoint getMyLocation()
    {
        return m_myLocation;
    }

    public void onLocationChanged(Location location)
    {
        m_myLocation = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
        m_mapView.invalidate();
    }

    void draw(Canvas canvas, MapView mapView)
    {
        if (m_myLocation != null)
        {
            Point p = mapView.toPixels(m_myLocation);
            canvas.drawCircle(p.x, p.y, 8, m_paint);
        }
    }
}
