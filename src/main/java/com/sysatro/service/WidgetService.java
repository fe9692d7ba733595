package com.sysatro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.sysatro.IMessage;
import com.sysatro.IWidgetManager;
import com.sysatro.IWidgetService;
import com.sysatro.IWidgetServiceListener;
import com.sysatro.IXMLHttpRequest;
import com.sysatro.Log;
import com.sysatro.profootball.SysatroWebLayout;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * WidgetService is the service layer for a Sysatro widget.
 *
 */
public class WidgetService extends Service
{
	private static final String TAG = "com.sysatro.service.WidgetService";
	
	private static WidgetService s_widgetService;
	
	private WidgetManager widgetManager;
	
	private IWidgetService m_widgetServiceStub = new IWidgetService.Stub()
	{
		private ConcurrentLinkedQueue<IMessage> m_messageQueue = new ConcurrentLinkedQueue<IMessage>();
		
		/**
		 * Gets the widget manager
		 * @return Returns a reference to the widget manager
		 */
		public IWidgetManager getWidgetManager()
			throws DeadObjectException
		{
			return WidgetService.this.getWidgetManager().getWidgetManagerStub();
		}
		
		/**
		 * Sets the widget service listener
		 * @param serviceListener A reference to the widget service listener
		 */
		public void setWidgetServiceListener(IWidgetServiceListener serviceListener)
		{
			m_serviceListener = serviceListener;
		}
		
		/**
		 * Gets a message
		 * @return Returns a reference to a message
		 */
		public synchronized IMessage getMessage()
			throws DeadObjectException
		{
			return !m_messageQueue.isEmpty() ? m_messageQueue.poll() : null;
		}
		
		public void postMessage(IMessage message)
			throws DeadObjectException
		{
			m_messageQueue.add(message);
			// dispatch a message by injecting script; use the widget.onmessage() callback to handle
			StringBuffer buffer = new StringBuffer();
			buffer.append("javascript:");
			buffer.append("widget.onmessage();");
			final String url = buffer.toString();
			final WebView webView = SysatroWebLayout.getInstance().getWebView();
			webView.post(new Runnable() {
				public void run() {
					webView.loadUrl(url);
				}
			});
		}
		
		/**
		 * Gets a XMLHttpRequest object
		 * @return Returns a reference to a XMLHttpRequest object
		 */
		public IXMLHttpRequest getXMLHttpRequest()
			throws DeadObjectException
		{
			return new XMLHttpRequest();
		}
		
		/**
		 * Gets some device information
		 * @return Returns some device information
		 */
		public String getDeviceInfo()
			throws DeadObjectException
		{
			String s = "{}";
			
			try
			{
				TelephonyManager tm = (TelephonyManager)WidgetService.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
				JSONObject deviceObj = new JSONObject();
				deviceObj.put("id", tm.getSubscriberId());
				deviceObj.put("platformName", "Android");
				deviceObj.put("deviceSoftwareVersion", tm.getDeviceSoftwareVersion());
				deviceObj.put("iso", tm.getNetworkCountryIso());
				s = deviceObj.toString();
			}
			catch (Exception e) {}
			
			return s;					
		}

		/**
		 * Gets some location information
		 * @return Returns some location information
		 */
		public String getLocationInfo()
			throws DeadObjectException
		{
			String s = "{}";
			
			try
			{
				JSONObject locObj = new JSONObject();

				LocationManager lm = (LocationManager)WidgetService.getInstance().getSystemService(Context.LOCATION_SERVICE);
				
				Criteria cr = new Criteria();
				cr.setAccuracy(Criteria.ACCURACY_COARSE);
				String provider = lm.getBestProvider(cr, true);
				
				if (provider != null)
				{
					Location loc = lm.getLastKnownLocation(provider);
					locObj.put("latitude", Double.toString(loc.getLatitude()));
					locObj.put("longitude", Double.toString(loc.getLongitude()));
					
					try
					{
						Geocoder geo = new Geocoder(WidgetService.getInstance());
						List<Address> addrList = geo.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
						if (addrList.size() > 0)
							locObj.put("address", addrList.get(0).toString());
					}
					catch (IOException e) {}
				}
					
				s = locObj.toString();
			}
			catch (Exception e){}
			
			return s;
		}
		
		/**
		 * Saves settings and closes all running widgets
		 */
		public void pause()
		{
			if (WidgetService.this.widgetManager != null)
			{
				Vector<Widget> widgets = WidgetService.this.widgetManager.getWidgets();
				
				WidgetService.this.widgetManager.save();
				for (int i = widgets.size() - 1; i >= 0; i--)
					widgets.get(i).close();
			}
		}
		
		public void resume()
		{
		}
		
		public void playMedia(String location)
		{
		}
		
		public void setLoggingFlag(int isLogging)
			throws DeadObjectException
		{
			Log.setLoggingFlag((isLogging == 0) ? false : true);
		}
		
		public void logDebug(String tag, String message)
			throws DeadObjectException
		{
			Log.d(tag, message);
		}

		public void logError(String tag, String message)
			throws DeadObjectException
		{
			Log.e(tag, message);
		}
	};
	
	private IWidgetServiceListener m_serviceListener;
	
	/**
	 * Get the current instance of the object.
	 */
	public static synchronized WidgetService getInstance()
	{
		return s_widgetService;
	}
		
	/**
	 * Returns the binder for the widget service stub.
	 * @param intent
	 * @return IBinder
	 */
	public IBinder onBind(Intent intent)
	{	
		return (IBinder)m_widgetServiceStub;
	}
	
	/**
	 * Called when the service is created; registers this instance.
	 */
	public void onCreate()
	{
		s_widgetService = this;
		super.onCreate();
	}
	
	/**
	 * onStart
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	public void onStart(Intent intent,  int startId)
	{
		super.onStart(intent,startId);
	}
	
	/**
	 * onDestroy
	 * @see android.app.Service#onDestroy()
	 */
	public void onDestroy()
	{	
		if (widgetManager != null)
			widgetManager.close();	
		
		RecordStore.closeAllRecordStores();
		
		super.onDestroy();
	}
	
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	public IWidgetServiceListener getWidgetServiceListener()
	{
		return m_serviceListener;
	}
	
	/**
	 * Gets the widget manager
	 * @return Returns a reference to the widget manager
	 */
	public WidgetManager getWidgetManager()
	{
		if (widgetManager == null)
		{
			try
			{
				widgetManager = new WidgetManager(this.getApplicationContext());
			}
			catch (RecordStoreException e)
			{
				return null;
			}
			catch (IOException e)
			{
				return null;
			}
		}
		
		return widgetManager;
	}
	
	public IWidgetService getWidgetServiceStub()
	{
		return m_widgetServiceStub;
	}
}
