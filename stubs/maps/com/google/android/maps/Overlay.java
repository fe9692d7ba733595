/*
 * Stand-in for the old Google Maps add-on (com.google.android.maps), which no registry serves: a
 * small working replacement holding only what this project's code calls. Something a MapView
 * draws over the map and offers taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay
{
    void draw(Canvas canvas, MapView mapView)
    {
    }

    /** A tap at view pixel (x, y); true when the overlay used it. */
    boolean tapAt(int x, int y, MapView mapView)
    {
        return false;
    }
}
