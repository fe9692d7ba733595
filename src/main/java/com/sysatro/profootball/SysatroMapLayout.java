/*
 * Wraps a map view in a RelativeLayout and exposes camera moves, pins, the my-location marker, map
 * layers and address search through plain and JSON-string arguments. Points cross this boundary as
 * JSON objects with decimal "latitude" and "longitude", converted to and from microdegree
 * GeoPoints by the two private helpers. A static field holds one shared instance, set by the
 * constructor or found later in the activity's view tree. onCreate must run first, since every map
 * method goes through the view and controller it caches. MapRunnable packs a call id and boxed
 * arguments so one map call can be handed to another thread while the caller blocks until it has
 * run.
 */
package com.sysatro.profootball;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysatroMapLayout extends RelativeLayout implements ISysatroMap
{
    /**
     * Shared instance: each constructed layout overwrites it, and getInstance looks the layout up
     * by id only while it is still null.
     */
    private static SysatroMapLayout s_this = null;

    private SysatroActivity m_activity;
    private MapView m_mapView;
    private MapController m_mapControl;

    public SysatroMapLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        s_this = this;
    }

    /**
     * Must be called before any other map method: it finds the map view child by the id from the
     * activity's resources and caches its controller, and until then both fields are null.
     */
    public void onCreate(Bundle icicle, SysatroActivity activity)
    {
        m_activity = activity;
        SysatroResources resources = activity.getResourceInterface();
        int mapViewId = resources.getMapViewId();
        m_mapView = (MapView)findViewById(mapViewId);
        m_mapControl = m_mapView.getController();

        m_mapControl.setZoom(11);
    }

    /**
     * Turns location fixes and the compass back on for each MyLocationOverlay in the list, pairing
     * with pauseLocationUpdates; with no such overlay it does nothing.
     */
    public void resumeLocationUpdates()
    {
        List<Overlay> overlays = m_mapView.getOverlays();

        for (int i = overlays.size() - 1; i >= 0; i--)
        {
            // check for MyLocationOverlay
            Overlay overlay = overlays.get(i);
            if (overlay instanceof MyLocationOverlay)
            {
                MyLocationOverlay myLocation = (MyLocationOverlay)overlay;
                myLocation.enableMyLocation();
                myLocation.enableCompass();
            }
        }
    }

    /**
     * Stops location and compass updates but leaves the overlays in place, so
     * resumeLocationUpdates can restart them later.
     */
    public void pauseLocationUpdates()
    {
        List<Overlay> overlays = m_mapView.getOverlays();

        for (int i = overlays.size() - 1; i >= 0; i--)
        {
            // check for MyLocationOverlay
            Overlay overlay = overlays.get(i);
            if (overlay instanceof MyLocationOverlay)
            {
                MyLocationOverlay myLocation = (MyLocationOverlay)overlay;
                myLocation.disableMyLocation();
                myLocation.disableCompass();
            }
        }
    }

    /**
     * The class-level lock keeps concurrent first calls from racing on the lookup; if findViewById
     * finds nothing, s_this stays null and the lookup is tried again on the next call.
     */
    public synchronized static SysatroMapLayout getInstance()
    {
        SysatroMapLayout instance = null;

        if (s_this != null)
        {
            instance = s_this;
        }
        else
        {
            SysatroActivity activity = SysatroActivity.getInstance();
            int id = activity.getResourceInterface().getMapLayoutId();
            instance = s_this = (SysatroMapLayout)activity.findViewById(id);
        }

        return instance;
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
        // Raises the map above its siblings in the parent so it is drawn on top once visible.
        bringToFront();
    }

    public void hide()
    {
        // GONE, unlike INVISIBLE, also frees the space the map took in the layout.
        setVisibility(View.GONE);
    }

    public void animateTo(String geoPointJSON)
    {
        GeoPoint geoPoint = JSONToGeoPoint(geoPointJSON);
        m_mapControl.animateTo(geoPoint);
    }

    public void scrollBy(int xPixel, int yPixel)
    {
        m_mapControl.scrollBy(xPixel, yPixel);
    }

    public void setCenter(String geoPointJSON)
    {
        GeoPoint geoPoint = JSONToGeoPoint(geoPointJSON);
        m_mapControl.setCenter(geoPoint);
    }

    public void setZoom(int zoomLevel)
    {
        m_mapControl.setZoom(zoomLevel);
    }

    public void zoomIn()
    {
        m_mapControl.zoomIn();
    }

    public void zoomOut()
    {
        m_mapControl.zoomOut();
    }

    /**
     * Each call adds a separate one-item MapOverlay with the activity's pin drawable, so five pins
     * mean five overlays; the add runs under the list's lock like getOverlays and showMyLocation,
     * and invalidate redraws the map.
     */
    public void addOverlay(String geoPointJSON, String title, String snippet)
    {
        SysatroResources resources = m_activity.getResourceInterface();
        int mapPinId = resources.getMapPinId();
        Drawable drawable = getResources().getDrawable(mapPinId);
        GeoPoint geoPoint = JSONToGeoPoint(geoPointJSON);

        List<Overlay> overlays = m_mapView.getOverlays();
        synchronized (overlays)
        {
            MapOverlay mapOverlay = new MapOverlay(drawable, m_activity, geoPoint, title, snippet);
            overlays.add(mapOverlay);
        }
        m_mapView.invalidate();
    }

    /**
     * Walking from the end means removing index i never shifts an entry still to be visited;
     * my-location overlays are kept so the location dot survives a clear.
     */
    public void clearOverlays()
    {
        List<Overlay> overlays = m_mapView.getOverlays();

        // remove everything except MyLocationOverlay
        for (int i = overlays.size() - 1; i >= 0; i--)
            if (!(overlays.get(i) instanceof MyLocationOverlay))
                overlays.remove(i);

        m_mapView.invalidate();
    }

    /**
     * Builds a JSON array string with one {geoPoint, title, snippet} object per item of each
     * ItemizedOverlay, in list order, plus a "My location" entry for each MyLocationOverlay that
     * has a fix; an empty list gives "[]" and a JSONException gives null.
     */
    public String getOverlays()
    {
        String geoPoints = null;

        try
        {
            List<Overlay> overlays = m_mapView.getOverlays();
            JSONArray geoPointsArray = new JSONArray();

            synchronized (overlays)
            {
                int size = overlays.size();

                for (int i = 0; i < size; i++)
                {
                    Overlay overlay = overlays.get(i);
                    
                    if (overlay instanceof ItemizedOverlay)
                    {
                        ItemizedOverlay itemizedOverlay = (ItemizedOverlay)overlay;
                        int items = itemizedOverlay.size();

                        for (int j = 0; j < items; j++)
                        {
                            OverlayItem overlayItem = itemizedOverlay.getItem(j);
                            GeoPoint geoPoint = overlayItem.getPoint();
                            String title = overlayItem.getTitle();
                            String snippet = overlayItem.getSnippet();

                            JSONObject geoPointObject = new JSONObject();
                            geoPointObject.put("geoPoint", GeoPointToJSON(geoPoint));
                            geoPointObject.put("title", title);
                            geoPointObject.put("snippet", snippet);
                            geoPointsArray.put(geoPointObject);
                        }
                    }
                    else if (overlay instanceof MyLocationOverlay)
                    {
                        MyLocationOverlay myLocationOverlay = (MyLocationOverlay)overlay;
                        GeoPoint geoPoint = myLocationOverlay.getMyLocation();
                        String title = "My location";
                        String snippet = "";
                        // Before the first fix getMyLocation returns null, and such an overlay is
                        // left out of the array.
                        if (geoPoint != null)
                        {
                            JSONObject geoPointObject = new JSONObject();
                            geoPointObject.put("geoPoint", GeoPointToJSON(geoPoint));
                            geoPointObject.put("title", title);
                            geoPointObject.put("snippet", snippet);
                            geoPointsArray.put(geoPointObject);
                        }
                    }
                }
            }

            // get geoPoints JSON array as string
            geoPoints = geoPointsArray.toString();
        }
        catch (JSONException jse)
        {
            jse.printStackTrace();
        }

        return geoPoints;
    }

    /**
     * With show true, a new overlay is created and enabled only if none exists, so repeated calls
     * never stack markers; with show false, each one found is disabled and removed, scanning
     * backwards so removal keeps indices valid.
     */
    public void showMyLocation(boolean show)
    {
        List<Overlay> overlays = m_mapView.getOverlays();
        synchronized (overlays)
        {
            boolean foundMyLocationOverlay = false;

            for (int i = overlays.size() - 1; i >= 0; i--)
            {
                // check for MyLocationOverlay
                Overlay overlay = overlays.get(i);
                if (overlay instanceof MyLocationOverlay)
                {
                    // found instance
                    foundMyLocationOverlay = true;

                    if (!show)
                    {
                        // disable and remove
                        MyLocationOverlay myLocation = (MyLocationOverlay)overlay;
                        myLocation.disableMyLocation();
                        myLocation.disableCompass();
                        overlays.remove(i);
                    }
                }
            }

            if (show && !foundMyLocationOverlay)
            {
                MyLocationOverlay myLocation = new MyLocationOverlay(m_activity, m_mapView);
                myLocation.enableMyLocation();
                myLocation.enableCompass();
                overlays.add(myLocation);
            }
        }
        m_mapView.invalidate();
    }

    /**
     * The zoom container is emptied first so turning controls on twice never adds them twice; with
     * false it simply stays empty.
     */
    public void setBuiltInZoomControls(boolean show)
    {
        SysatroResources resources = m_activity.getResourceInterface();
        int zoomLayoutId = resources.getZoomLayoutId();
        ViewGroup zoomLayout = (ViewGroup)findViewById(zoomLayoutId);
        zoomLayout.removeAllViews();

        if (show)
            zoomLayout.addView(m_mapView.getZoomControls());
    }

    public double getLatitudeSpan()
    {
        // The view reports spans in microdegrees, so 150000 becomes 0.15 degrees; getLongitudeSpan
        // below works the same way.
        return ((double)m_mapView.getLatitudeSpan()) / 1E6;
    }

    public double getLongitudeSpan()
    {
        return ((double)m_mapView.getLongitudeSpan()) / 1E6;
    }

    /**
     * Returns the centre as a JSON string of decimal latitude and longitude, or null when the view
     * reports no centre.
     */
    public String getMapCenter()
    {
        String geoPointJSON = null;

        GeoPoint geoPoint = m_mapView.getMapCenter();
        if (geoPoint != null)
        {
            JSONObject jsonObject = GeoPointToJSON(geoPoint);
            geoPointJSON = jsonObject.toString();
        }

        return geoPointJSON;
    }

    public int getMaxZoomLevel()
    {
        return m_mapView.getMaxZoomLevel();
    }

    public int getZoomLevel()
    {
        return m_mapView.getZoomLevel();
    }

    public boolean isSatellite()
    {
        return m_mapView.isSatellite();
    }    

    public boolean isStreetView()
    {
        return m_mapView.isStreetView();
    }

    public boolean isTraffic()
    {
        return m_mapView.isTraffic();
    }

    public void setSatellite(boolean on)
    {
        m_mapView.setSatellite(on);
    }

    public void setStreetView(boolean on)
    {
        m_mapView.setStreetView(on);
    }

    public void setTraffic(boolean on)
    {
        m_mapView.setTraffic(on);
    }

    /**
     * Geocodes the terms to at most one address on the calling thread and sends it as
     * {geoPoint:{latitude,longitude}, title} to the page's searchDone handler; no match means no
     * callback, and any exception, such as a geocoder I/O failure, is printed and swallowed.
     */
    public void search(String terms)
    {
        try
        {
            // search for terms
            Geocoder geocoder = new Geocoder(m_activity);
            List<Address> addresses = geocoder.getFromLocationName(terms, 1);

            for (int i = 0; i < addresses.size(); i++)
            {
                // get address
                Address address = addresses.get(i);

                StringBuffer sb = new StringBuffer();
                {
                    // combine address lines
                    for (int j = 0; j <= address.getMaxAddressLineIndex(); j++)
                    {
                        // The separator goes only between lines, so "1 Main St" and "Springfield"
                        // become "1 Main St, Springfield".
                        if (sb.length() > 0)
                            sb.append(", ");
                        sb.append(address.getAddressLine(j));
                    }
                }

                JSONObject geoPointObject = new JSONObject();
                {
                    geoPointObject.put("latitude", address.getLatitude());
                    geoPointObject.put("longitude", address.getLongitude());
                }

                JSONObject jsonObject = new JSONObject();
                {
                    jsonObject.put("geoPoint", geoPointObject);
                    jsonObject.put("title", sb);
                }

                // escape for use inside a single-quoted JavaScript string
                String escapedJSON = jsonObject.toString().replace("\\", "\\\\").replace("'", "\\'");

                // call widget.ui.control.map.searchDone
                StringBuffer sb2 = new StringBuffer();
                // Loading a "javascript:" URL runs the script in the page; the escaping above
                // handles backslashes before quotes so the backslash put in front of each quote is
                // not doubled, and the if-guard skips the call when the page defines no
                // searchDone.
                sb2.append("javascript:");
                sb2.append("if (widget.ui.control.map.searchDone) {");
                sb2.append("widget.ui.control.map.searchDone('");
                sb2.append(escapedJSON);
                sb2.append("');");
                sb2.append("}");
                SysatroWebLayout.getInstance().getWebView().loadUrl(sb2.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Divides the microdegree ints by 1E6, so a latitude of 51500000 becomes 51.5; returns null if
     * building the object throws.
     */
    private JSONObject GeoPointToJSON(GeoPoint geoPoint)
    {
        JSONObject jsonObject = null;

        double latitude = (double)geoPoint.getLatitudeE6() / 1E6;
        double longitude = (double)geoPoint.getLongitudeE6() / 1E6;

        try
        {
            jsonObject = new JSONObject().put("latitude", latitude).put("longitude", longitude);
        }
        catch (JSONException jse)
        {
            jse.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Parses {"latitude":51.5,"longitude":-2.25} into 51500000 and -2250000; the int cast drops
     * digits past the sixth decimal, and a malformed string or missing key gives null.
     */
    private GeoPoint JSONToGeoPoint(String geoPointJSON)
    {
        GeoPoint geoPoint = null;

        try
        {
            JSONObject geoPointObject = new JSONObject(geoPointJSON);
            int latitude = (int)(geoPointObject.getDouble("latitude") * 1E6);
            int longitude = (int)(geoPointObject.getDouble("longitude") * 1E6);
            geoPoint = new GeoPoint(latitude, longitude);
        }
        catch (JSONException jse)
        {
            jse.printStackTrace();
        }

        return geoPoint;
    }

    /**
     * An overlay holding exactly one pin: size is fixed at 1 and createItem always builds the item
     * from the stored point, title and snippet, whatever the index.
     */
    private static class MapOverlay extends ItemizedOverlay<OverlayItem>
    {
        private Context m_context;
        private GeoPoint m_geoPoint;
        private String m_title;
        private String m_snippet;

        public MapOverlay(Drawable defaultMarker, Context context, GeoPoint geoPoint, String title, String snippet)
        {
            super(defaultMarker);
            m_context = context;
            m_geoPoint = geoPoint;
            m_title = title;
            m_snippet = snippet;
            // Anchors the marker's bottom centre on the point, so a pin's tip marks the location.
            boundCenterBottom(defaultMarker);
            // Must follow the field assignments, since populate calls size and createItem, which
            // read them.
            populate();
        }

        protected OverlayItem createItem(int i)
        {
            OverlayItem overlayItem = new OverlayItem(m_geoPoint, m_title, m_snippet);
            return overlayItem;
        }

        /**
         * Shows a long toast of "title: snippet"; with a null snippet the coordinates follow
         * instead, e.g. "Stadium: 51.5,-2.25", and a null title drops the prefix. Returning true
         * marks the tap as handled.
         */
        protected boolean onTap(int i)
        {
            OverlayItem overlayItem = getItem(i);
            String title = overlayItem.getTitle();
            String snippet = overlayItem.getSnippet();

            StringBuilder sb = new StringBuilder();
            if (title != null)
            {
                sb.append(title);
                sb.append(": ");
            }
            if (snippet != null)
            {
                sb.append(snippet);
            }
            else
            {
                sb.append((double)m_geoPoint.getLatitudeE6() / 1E6);
                sb.append(",");
                sb.append((double)m_geoPoint.getLongitudeE6() / 1E6);
            }

            Toast.makeText(m_context, sb.toString(), Toast.LENGTH_LONG).show();

            return true;
        }

        /**
         * Fixed at one, matching the single item createItem builds.
         */
        public int size()
        {
            return 1;
        }
    }

    /**
     * Usage: construct with a RUN_ id, push arguments in the order the target method takes them,
     * run it on another thread, then call waitForCompletion to block until run has finished.
     */
    public static class MapRunnable implements Runnable
    {
        public static final int RUN_SHOW = 0;
        public static final int RUN_HIDE = 1;
        public static final int RUN_ANIMATETO = 2;
        public static final int RUN_SCROLLBY = 3;
        public static final int RUN_SETCENTER = 4;
        public static final int RUN_SETZOOM = 5;
        public static final int RUN_ZOOMIN = 6;
        public static final int RUN_ZOOMOUT = 7;
        public static final int RUN_ADDOVERLAY = 8;
        public static final int RUN_CLEAROVERLAYS = 9;
        public static final int RUN_SHOWMYLOCATION = 10;
        public static final int RUN_SETBUILTINZOOMCONTROLS = 11;
        public static final int RUN_SETSATELLITE = 12;
        public static final int RUN_SETSTREETVIEW = 13;
        public static final int RUN_SETTRAFFIC = 14;
        public static final int RUN_SEARCH = 15;

        private int m_runId;
        private ISysatroMap m_map;
        private Object m_returnValue;
        private ArrayList<Object> m_arguments;
        /**
         * Written and read only while holding this runnable's monitor, so the waiting thread sees
         * the update.
         */
        private boolean m_completed;

        public MapRunnable(ISysatroMap map, int runId)
        {
            m_map = map;
            m_runId = runId;
            m_arguments = new ArrayList<Object>();
        }

        public void pushArg(Object arg)
        {
            m_arguments.add(arg);
        }

        public void pushArg(boolean arg)
        {
            // Booleans and ints are boxed because run casts each argument back to Boolean or
            // Integer by position.
            m_arguments.add(arg ? Boolean.TRUE : Boolean.FALSE);
        }

        public void pushArg(int arg)
        {
            m_arguments.add(Integer.valueOf(arg));
        }

        public Object getReturnValue()
        {
            return m_returnValue;
        }

        public void run()
        {
            // An id with no matching case runs nothing, yet completion is still signalled below.
            switch (m_runId)
            {
                case RUN_SHOW:
                    m_map.show();
                    break;
                case RUN_HIDE:
                    m_map.hide();
                    break;
                case RUN_ANIMATETO:
                {
                    String geoPointJSON = (String)m_arguments.get(0);
                    m_map.animateTo(geoPointJSON);
                    break;
                }
                case RUN_SCROLLBY:
                {
                    // Arguments are read by position, so x must be pushed before y.
                    Integer xPixel = (Integer)m_arguments.get(0);
                    Integer yPixel = (Integer)m_arguments.get(1);
                    m_map.scrollBy(xPixel, yPixel);
                    break;
                }
                case RUN_SETCENTER:
                {
                    String geoPointJSON = (String)m_arguments.get(0);
                    m_map.setCenter(geoPointJSON);
                    break;
                }
                case RUN_SETZOOM:
                {
                    int zoomLevel = (Integer)m_arguments.get(0);
                    m_map.setZoom(zoomLevel);
                    break;
                }
                case RUN_ZOOMIN:
                    m_map.zoomIn();
                    break;
                case RUN_ZOOMOUT:
                    m_map.zoomOut();
                    break;
                case RUN_ADDOVERLAY:
                {
                    String geoPointJSON = (String)m_arguments.get(0);
                    String title = (String)m_arguments.get(1);
                    String snippet = (String)m_arguments.get(2);
                    m_map.addOverlay(geoPointJSON, title, snippet);
                    break;
                }
                case RUN_CLEAROVERLAYS:
                    m_map.clearOverlays();
                    break;
                case RUN_SHOWMYLOCATION:
                {
                    Boolean show = (Boolean)m_arguments.get(0);
                    m_map.showMyLocation(show);
                    break;
                }
                case RUN_SETBUILTINZOOMCONTROLS:
                {
                    Boolean show = (Boolean)m_arguments.get(0);
                    m_map.setBuiltInZoomControls(show);
                    break;
                }
                case RUN_SETSATELLITE:
                {
                    Boolean on = (Boolean)m_arguments.get(0);
                    m_map.setSatellite(on);
                    break;
                }
                case RUN_SETSTREETVIEW:
                {
                    Boolean on = (Boolean)m_arguments.get(0);
                    m_map.setStreetView(on);
                    break;
                }
                case RUN_SETTRAFFIC:
                {
                    Boolean on = (Boolean)m_arguments.get(0);
                    m_map.setTraffic(on);
                    break;
                }
                case RUN_SEARCH:
                {
                    String terms = (String)m_arguments.get(0);
                    m_map.search(terms);
                    break;
                }
            }

            // Signalling comes after the switch, so waiters wake only once the map call has
            // returned.
            synchronized (this)
            {
                m_completed = true;
                notifyAll();
            }
        }

        /**
         * Looping on the flag makes spurious wakeups harmless and returns at once if run already
         * finished; an interruption is printed and ends the wait early.
         */
        public void waitForCompletion()
        {
            synchronized (this)
            {
                try
                {
                    while (!m_completed)
                        wait();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
