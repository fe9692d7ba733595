/*
 * Bridges Android location services to JavaScript running in the app's web view. One-shot requests
 * and watches each build a Criteria from an optional enableHighAccuracy flag, pick an enabled
 * provider, and register a listener on the main looper. The listener is kept so it can be removed
 * later. Listeners turn fixes and provider outages into JSON and push them to the page by loading
 * a javascript: URL that calls widget.geolocation callbacks. LocationRunnable packs a call and its
 * arguments so it can be run later, and one shared instance holds the listener collections until
 * stopLocationUpdates drops it.
 */
package com.sysatro.profootball;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so callers reach the single shared instance through getInstance.
 */
public class SysatroLocation implements ISysatroLocation
{
	
	/************************************************************************
	 * All enum
	 ***********************************************************************/
	
	public static class LocationRunnable implements Runnable
	{
		/**
		 * Each run id selects which ISysatroLocation method run() invokes, and each expects a
		 * fixed argument order supplied through pushArg.
		 */
		public static final int RUN_GETCURRENTPOSITION = 0;
		public static final int RUN_WATCHPOSITION = 1;
		public static final int RUN_CLEARWATCH = 2;

		/**
		 * Arguments start empty and must be pushed in the order run() reads them before the
		 * runnable runs.
		 */
		public LocationRunnable(ISysatroLocation location, int runId)
		{
			m_location = location;
			m_runId = runId;
			m_arguments = new ArrayList<Object>();
		}
		
		public void pushArg(Object arg)
		{
			m_arguments.add(arg);
		}
		
		/**
		 * Boxes the int as an Integer, so the Integer casts in run() succeed for watch and clear
		 * ids.
		 */
		public void pushArg(int arg)
		{
			m_arguments.add(Integer.valueOf(arg));
		}

		@Override
		public void run()
		{
			// RUN_GETCURRENTPOSITION reads options JSON at index 0. RUN_WATCHPOSITION reads the id
			// at 0 and options at 1, and RUN_CLEARWATCH reads the id at 0. A missing argument
			// throws IndexOutOfBoundsException, a wrong type throws ClassCastException, and an
			// unknown id does nothing.
			switch (m_runId)
			{
			case RUN_GETCURRENTPOSITION:
				{
					String getPositionOptionsJSON = (String)m_arguments.get(0);
					m_location.getCurrentPosition(getPositionOptionsJSON);
				}
				break;
			case RUN_WATCHPOSITION:
				{
					Integer watchSubscriptionId = (Integer)(m_arguments.get(0));
					String watchPositionOptionsJSON = (String)m_arguments.get(1);
					m_location.watchPosition(watchSubscriptionId, watchPositionOptionsJSON);
				}
				break;
			case RUN_CLEARWATCH:
				{
					Integer clearSubscriptionId = (Integer)(m_arguments.get(0));
					m_location.clearWatch(clearSubscriptionId);
				}
				break;
			}
		}

		private ISysatroLocation m_location;
		private int m_runId;
		private ArrayList<Object> m_arguments;
	}
	
	/************************************************************************
	 * Constructor and Static methods
	 ***********************************************************************/	
	
	private SysatroLocation(Context context)
	{
		// One-shot listeners go in a list, while watch listeners are keyed by subscription id so
		// clearWatch can find them.
		m_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		m_getCurrentPositionListeners = new ArrayList<LocationListener>();
		m_watchPositionListeners = new Hashtable<Integer, LocationListener>();
	}
	
	/**
	 * The context is used only when the instance is first created; later calls return the existing
	 * instance and ignore the argument.
	 */
	public static SysatroLocation getInstance(Context context)
	{
		if (s_this == null)
			s_this = new SysatroLocation(context);
		
		return s_this;
	}
	
	/**
	 * Unregisters every tracked listener from the LocationManager, then clears the shared
	 * reference so the next getInstance builds a new instance.
	 */
	public void stopLocationUpdates()
	{
		int index;
		for (index = 0; index < m_getCurrentPositionListeners.size(); ++index)
		{
			LocationListener listener = m_getCurrentPositionListeners.get(index);
			m_locationManager.removeUpdates(listener);
		}

		for (Enumeration<LocationListener> listeners = m_watchPositionListeners.elements(); listeners.hasMoreElements(); )
		{
			LocationListener listener = listeners.nextElement();
			m_locationManager.removeUpdates(listener);
		}
		
		s_this = null;
	}
	
	/************************************************************************
	 * Methods
	 ***********************************************************************/
	
	@Override
	public String getLastKnownPosition()
	{
		// A default Criteria sets no accuracy or power requirement, leaving the manager free to
		// choose among enabled providers.
		Criteria criteria = new Criteria();
		// Passing true restricts the choice to enabled providers. The result is null when no
		// provider is enabled or no fix is cached.
		String provider = m_locationManager.getBestProvider(criteria, true);
		if (provider == null)
			return null;
		Location lastFix = m_locationManager.getLastKnownLocation(provider);
		
		// For example, a fix at latitude 48.85 becomes
		// {"timestamp":...,"coords":{"latitude":48.85,...}} through LocationToJSON.
		if (lastFix != null)
		{
			JSONObject locationJSON = LocationToJSON(lastFix);
			return locationJSON.toString();
		}

		return null;
	}

	@Override
	public void getCurrentPosition(String optionsJSON)
	{
		try
		{			
			Criteria criteria = new Criteria();
			
			// A null options string leaves Criteria at its defaults, and malformed JSON throws
			// JSONException, reported below as ERROR_UNKNOWN_ERROR. If enableHighAccuracy is true,
			// accuracy becomes ACCURACY_FINE; if false, ACCURACY_COARSE; if absent, it stays
			// unset.
			if (optionsJSON != null)
			{
				JSONObject jsonOptions = new JSONObject(optionsJSON);
				
				if (jsonOptions.has("enableHighAccuracy"))
				{
					if (jsonOptions.getBoolean("enableHighAccuracy"))
						criteria.setAccuracy(Criteria.ACCURACY_FINE);
					else
						criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				}
			}
			
			String provider = m_locationManager.getBestProvider(criteria, true);
			// A minimum time and distance of 0 ask for every update, but OnceLocationListener
			// unregisters on its first fix, making this a single request. Delivery on the main
			// looper keeps callbacks, and the web view calls they make, on the UI thread.
			LocationListener listener = new OnceLocationListener(this);
			m_locationManager.requestLocationUpdates(provider, 0, 0, listener,
					Looper.getMainLooper());

			// Tracked so stopLocationUpdates can remove it if no fix or outage arrives first.
			m_getCurrentPositionListeners.add(listener);
		}
		catch (SecurityException se)
		{
			se.printStackTrace();
			JSONObject locationErrorData = ErrorToJSON(ERROR_PERMISSION_DENIED,
					se.toString());
			notifyGetCurrentPosition(false, locationErrorData.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JSONObject locationErrorData = ErrorToJSON(ERROR_UNKNOWN_ERROR,
					e.toString());
			notifyGetCurrentPosition(false, locationErrorData.toString());
		}

	}

	/**
	 * Options are handled as in getCurrentPosition, but the listener stays registered and reports
	 * each fix under subscriptionId until clearWatch or stopLocationUpdates removes it.
	 */
	@Override
	public void watchPosition(int subscriptionId, String optionsJSON)
	{
		try
		{
			Criteria criteria = new Criteria();

			if (optionsJSON != null)
			{
				JSONObject jsonOptions = new JSONObject(optionsJSON);

				if (jsonOptions.has("enableHighAccuracy"))
				{
					if (jsonOptions.getBoolean("enableHighAccuracy"))
						criteria.setAccuracy(Criteria.ACCURACY_FINE);
					else
						criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				}
			}

			String provider = m_locationManager.getBestProvider(criteria, true);
			LocationListener listener = new MyLocationListener(subscriptionId);
			m_locationManager.requestLocationUpdates(provider, 0, 0, listener,
					Looper.getMainLooper());
			
			// Keyed by id so clearWatch(subscriptionId) can look it up and unregister it.
			m_watchPositionListeners.put(subscriptionId, listener);
		}
		catch (SecurityException se)
		{
			se.printStackTrace();
			JSONObject locationErrorData = ErrorToJSON(ERROR_PERMISSION_DENIED,
					se.toString());
			notifyWatchPosition(subscriptionId,	false, locationErrorData.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JSONObject locationErrorData = ErrorToJSON(ERROR_UNKNOWN_ERROR,
					e.toString());
			notifyWatchPosition(subscriptionId,	false, locationErrorData.toString());
		}
	}

	@Override
	public void clearWatch(int subscriptionId)
	{
		// An unknown or already cleared id finds no listener and is ignored.
		LocationListener listener = m_watchPositionListeners.get(subscriptionId);

		if (listener != null)
		{
			m_locationManager.removeUpdates(listener);
			m_watchPositionListeners.remove(subscriptionId);
		}
	}

	/**
	 * OnceLocationListener calls this on its first fix or outage. It is removed from the manager
	 * and from the tracking list, so stopLocationUpdates no longer sees it.
	 */
	public void cancelGetCurrent(LocationListener listener)
	{
		if (listener != null)
		{
			m_locationManager.removeUpdates(listener);
			m_getCurrentPositionListeners.remove(listener);
		}
	}

	/************************************************************************
	 * Static methods
	 ***********************************************************************/
	
	public static JSONObject LocationToJSON(Location location)
	{
		// Returns null if any put throws JSONException, for example on a NaN or infinite double.
		JSONObject locationData = null;

		try
		{
			long timeStamp = location.getTime();

			// Values pass through unconverted: degrees for latitude, longitude and heading, metres
			// for altitude and accuracy, and metres per second for speed.
			JSONObject coordsData = new JSONObject()
					.put("latitude", location.getLatitude())
					.put("longitude", location.getLongitude())
					.put("altitude", location.getAltitude())
					.put("accuracy", location.getAccuracy())
					.put("altitudeAccuracy", location.getAccuracy())
					.put("heading", location.getBearing())
					.put("speed", location.getSpeed());

			locationData = new JSONObject().put("timestamp", timeStamp).put(
					"coords", coordsData);
		}
		catch (JSONException jse)
		{
			jse.printStackTrace();
		}

		return locationData;
	}

	/**
	 * Builds {"code":errorCode,"message":message} with a code from the ERROR_* constants, or
	 * returns null on JSONException.
	 */
	public static JSONObject ErrorToJSON(int errorCode, String message)
	{
		JSONObject locationErrorData = null;

		try
		{
			locationErrorData = new JSONObject().put("code", errorCode).put(
					"message", message);
		}
		catch (JSONException jse)
		{
			jse.printStackTrace();
		}

		return locationErrorData;
	}

	/**
	 * Loads a URL such as javascript:if (widget.geolocation._notifyGetCurrentPosition)
	 * {widget.geolocation._notifyGetCurrentPosition(true,{...});} into the shared web view.
	 * resultJSON is inserted as a raw object literal, not a quoted string, and the guard skips the
	 * call when the page defines no such callback.
	 */
	public static void notifyGetCurrentPosition(boolean success,
			String resultJSON)
	{
		StringBuffer strCmd = new StringBuffer();
		strCmd.append("javascript:");
		strCmd.append("if (widget.geolocation._notifyGetCurrentPosition) {");
		strCmd.append("widget.geolocation._notifyGetCurrentPosition(");
		strCmd.append(success);
		strCmd.append(",");
		strCmd.append(resultJSON);
		strCmd.append(");");
		strCmd.append("}");
		
		SysatroWebLayout.getInstance().getWebView().loadUrl(strCmd.toString());
	}

	/**
	 * Works like notifyGetCurrentPosition, with the subscription id as the first argument, e.g.
	 * _notifyWatchPosition(3,false,{"code":2,"message":"gps"}).
	 */
	public static void notifyWatchPosition(int id, boolean success,
			String resultJSON)
	{
		StringBuffer strCmd = new StringBuffer();
		strCmd.append("javascript:");
		strCmd.append("if (widget.geolocation._notifyWatchPosition) {");
		strCmd.append("widget.geolocation._notifyWatchPosition(");
		strCmd.append(id);
		strCmd.append(",");
		strCmd.append(success);
		strCmd.append(",");
		strCmd.append(resultJSON);
		strCmd.append(");");
		strCmd.append("}");
		
		SysatroWebLayout.getInstance().getWebView().loadUrl(strCmd.toString());
	}
	
	/************************************************************************
	 * Inner Classes
	 ***********************************************************************/
	
	private static class MyLocationListener implements LocationListener
	{
		/**
		 * Reports fixes for one watch subscription; outages are reported as errors, but the
		 * listener stays registered.
		 */
		public MyLocationListener(int subscriptionId)
		{
			m_subscriptionId = subscriptionId;
		}

		@Override
		public void onLocationChanged(Location location)
		{
			if (location != null)
			{
				JSONObject locationData = LocationToJSON(location);
				notifyWatchPosition(m_subscriptionId, true, locationData.toString());
			}
		}

		/**
		 * Enable and disable events of the provider are not forwarded to the page.
		 */
		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		/**
		 * Only OUT_OF_SERVICE is reported, as ERROR_POSITION_UNAVAILABLE with the provider name as
		 * message; the other status values produce nothing.
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			switch (status)
			{
			case LocationProvider.OUT_OF_SERVICE:
				JSONObject locationErrorData = ErrorToJSON(ERROR_POSITION_UNAVAILABLE, provider);
				notifyWatchPosition(m_subscriptionId, false, locationErrorData.toString());
				break;
			}
		}
		
		private int m_subscriptionId;
	}

	/**
	 * The -1 id passed up is never read, because these overrides report through
	 * notifyGetCurrentPosition instead of notifyWatchPosition.
	 */
	private static class OnceLocationListener extends MyLocationListener
	{
		public OnceLocationListener(SysatroLocation sysatroLocation)
		{
			super(-1);
			m_sysatroLocation = sysatroLocation;
		}

		@Override
		public void onLocationChanged(Location location)
		{
			// Unregisters before notifying, so later updates from the provider no longer reach
			// this listener.
			m_sysatroLocation.cancelGetCurrent(this);
			
			if (location != null)
			{
				JSONObject locationData = LocationToJSON(location);
				notifyGetCurrentPosition(true, locationData.toString());
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			switch (status)
			{
			case LocationProvider.OUT_OF_SERVICE:
				// An outage also ends a one-shot request, reporting one failure.
				m_sysatroLocation.cancelGetCurrent(this);
				
				JSONObject locationErrorData = ErrorToJSON(ERROR_POSITION_UNAVAILABLE, provider);
				notifyGetCurrentPosition(false, locationErrorData.toString());
				break;
			}
		}

		private SysatroLocation m_sysatroLocation;
	}

	/************************************************************************
	 * Constants
	 ***********************************************************************/
	
	private static final int ERROR_UNKNOWN_ERROR = 0;
	/**
	 * Numbers placed in the code field by ErrorToJSON.
	 */
	private static final int ERROR_PERMISSION_DENIED = 1;
	private static final int ERROR_POSITION_UNAVAILABLE = 2;
	private static final int ERROR_TIMEOUT = 3;
	
	/************************************************************************
	 * Private members
	 ***********************************************************************/

	private static SysatroLocation s_this;
	private LocationManager m_locationManager;
	/**
	 * Pending one-shot listeners; individual entries leave through cancelGetCurrent.
	 */
	private ArrayList<LocationListener> m_getCurrentPositionListeners;
	/**
	 * Active watch listeners keyed by subscription id; entries leave through clearWatch.
	 */
	private Hashtable<Integer, LocationListener> m_watchPositionListeners;
}
