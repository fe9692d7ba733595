/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves: a
 * small working replacement holding only what this project's code calls. One marked point.
 */
package com.google.android.maps;

public class OverlayItem
{
    private final GeoPoint m_point;
    private final String m_title;
    private final String m_snippet;

    public OverlayItem(GeoPoint point, String title, String snippet)
    {
        m_point = point;
        m_title = title;
        m_snippet = snippet;
    }

    public GeoPoint getPoint()
    {
        return m_point;
    }

    public String getTitle()
    {
        return m_title;
    }

    public String getSnippet()
    {
        return m_snippet;
    }
}
