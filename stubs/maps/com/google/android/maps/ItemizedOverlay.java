/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves: a
 * small working replacement holding only what this project's code calls. An overlay of items, each
 * drawn with the marker at its point; a tap inside an item's marker is reported to onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
    private final Drawable m_marker;
    private final ArrayList<Item> m_items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker)
    {
        m_marker = defaultMarker;
    }

    /** Sets the marker's bounds so its bottom centre sits on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker)
    {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    /** Reads the items anew: size() of them, from createItem(i). */
    protected final void populate()
    {
        m_items.clear();
        for (int i = 0; i < size(); i++)
            m_items.add(createItem(i));
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    public final Item getItem(int i)
    {
        return m_items.get(i);
    }

    protected boolean onTap(int index)
    {
        return false;
    }

    void draw(Canvas canvas, MapView mapView)
    {
        for (Item item : m_items)
        {
            Point p = mapView.toPixels(item.getPoint());
            canvas.save();
            canvas.translate(p.x, p.y);
            m_marker.draw(canvas);
            canvas.restore();
        }
    }

    boolean tapAt(int x, int y, MapView mapView)
    {
        // topmost (last drawn) item first
        for (int i = m_items.size() - 1; i >= 0; i--)
        {
            Point p = mapView.toPixels(m_items.get(i).getPoint());
            if (m_marker.getBounds().contains(x - p.x, y - p.y) && onTap(i))
                return true;
        }
        return false;
    }
}
