/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves: a
 * small working replacement holding only what this project's code calls. It fetches and shows no
 * map imagery: it keeps the centre, zoom level, mode flags and overlays, works out spans and pixel
 * positions with Web-Mercator tile math (256 << zoom pixels around the world), paints a plain
 * background with its overlays on top, and hands taps to the overlays.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup
{
    private static final int MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;

    private final List<Overlay> m_overlays = Collections.synchronizedList(new ArrayList<Overlay>());
    private final MapController m_controller = new MapController(this);
    private GeoPoint m_center = new GeoPoint(0, 0);
    private int m_zoom = 1;
    private boolean m_satellite;
    private boolean m_streetView;
    private boolean m_traffic;

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // a ViewGroup skips onDraw unless told otherwise
        setWillNotDraw(false);
    }

    public MapController getController()
    {
        return m_controller;
    }

    /** The live list drawn by the map; callers lock it while changing it. */
    public List<Overlay> getOverlays()
    {
        return m_overlays;
    }

    /** A new, parentless pair of zoom buttons that zoom this map. */
    public ZoomControls getZoomControls()
    {
        ZoomControls zoomControls = new ZoomControls(getContext());
        zoomControls.setOnZoomInClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                m_controller.zoomIn();
            }
        });
        zoomControls.setOnZoomOutClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                m_controller.zoomOut();
            }
        });
        return zoomControls;
    }

    /** Microdegrees of latitude from the top to the bottom edge of the view. */
    public int getLatitudeSpan()
    {
        return fromPixels(0, 0).getLatitudeE6() - fromPixels(0, getHeight()).getLatitudeE6();
    }

    /** Microdegrees of longitude across the view, at most the whole world. */
    public int getLongitudeSpan()
    {
        return (int)(Math.min(getWidth() / worldSize(), 1) * 360E6);
    }

    public GeoPoint getMapCenter()
    {
        return m_center;
    }

    public int getMaxZoomLevel()
    {
        return MAX_ZOOM;
    }

    public int getZoomLevel()
    {
        return m_zoom;
    }

    public boolean isSatellite()
    {
        return m_satellite;
    }

    public boolean isStreetView()
    {
        return m_streetView;
    }

    public boolean isTraffic()
    {
        return m_traffic;
    }

    public void setSatellite(boolean on)
    {
        m_satellite = on;
        invalidate();
    }

    public void setStreetView(boolean on)
    {
        m_streetView = on;
        invalidate();
    }

    public void setTraffic(boolean on)
    {
        m_traffic = on;
        invalidate();
    }

    /** Used by MapController: a null centre keeps the current one; zoom is kept in 1..max. */
    void moveTo(GeoPoint center, int zoom)
    {
        if (center != null)
            m_center = center;
        m_zoom = Math.max(1, Math.min(zoom, MAX_ZOOM));
        invalidate();
    }

    /** View pixel of a point. */
    Point toPixels(GeoPoint point)
    {
        double size = worldSize();
        int x = (int)Math.round(worldX(point, size) - worldX(m_center, size)) + getWidth() / 2;
        int y = (int)Math.round(worldY(point, size) - worldY(m_center, size)) + getHeight() / 2;
        return new Point(x, y);
    }

    /** Point under a view pixel; longitude wraps round the world, latitude stops at the poles' edge. */
    GeoPoint fromPixels(int x, int y)
    {
        double size = worldSize();
        double worldX = worldX(m_center, size) + x - getWidth() / 2;
        double worldY = Math.max(0, Math.min(worldY(m_center, size) + y - getHeight() / 2, size));

        double longitude = worldX / size * 360 - 180;
        longitude -= 360 * Math.floor((longitude + 180) / 360);
        double latitude = 90 - 360 * Math.atan(Math.exp((worldY / size - 0.5) * 2 * Math.PI)) / Math.PI;
        return new GeoPoint((int)Math.round(latitude * 1E6), (int)Math.round(longitude * 1E6));
    }

    private double worldSize()
    {
        return 256.0 * (1 << m_zoom);
    }

    private static double worldX(GeoPoint point, double size)
    {
        return (point.getLongitudeE6() / 1E6 + 180) / 360 * size;
    }

    private static double worldY(GeoPoint point, double size)
    {
        double latitude = Math.max(-MAX_LATITUDE, Math.min(point.getLatitudeE6() / 1E6, MAX_LATITUDE));
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // holds no child views
    }

    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(m_satellite ? 0xFF4A5A48 : 0xFFEAE6DA);
        synchronized (m_overlays)
        {
            for (Overlay overlay : m_overlays)
                overlay.draw(canvas, this);
        }
    }

    /** A touch that ends is a tap, offered to the topmost overlay first. */
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            synchronized (m_overlays)
            {
                for (int i = m_overlays.size() - 1; i >= 0; i--)
                    if (m_overlays.get(i).tapAt((int)event.getX(), (int)event.getY(), this))
                        break;
            }
        }
        return true;
    }
}
