/*
 * Downloads one URL with HttpURLConnection when run, applying any request headers set beforehand,
 * and buffers the whole body in memory. The outcome goes to the listener through processResponse
 * for status 200, processFailure for any other status, or processException when a step throws.
 * Each call carries the URL and the caller's callback object. Callbacks run on whichever thread
 * calls run, and the connection is closed on every path.
 */
package com.mividor.mobile.adkit;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Hashtable;
import java.util.Map;

public class URLFetcher implements Runnable
	{
	private String mURL;
	private Object mCallbackObject;
	private URLFetcherListener mListener;
	private Hashtable<String, String> mRequestProperties;
	
	public URLFetcher(URLFetcherListener listener, String url, Object callbackObject)
		{
		mListener = listener;
		mURL = url;
		mCallbackObject = callbackObject;
		mRequestProperties = new Hashtable<String, String>();
		}
	
	/**
	 * Takes effect only if called before run. A repeated name replaces the earlier value, and
	 * Hashtable rejects a null name or value.
	 */
	public void setRequestProperty(String name, String value)
	    {
	    mRequestProperties.put(name, value);
	    }
	
	public void run()
		{
		HttpURLConnection urlConnection = null;
		try 
		    {
		    URI uri = new URI (mURL);
		    urlConnection = (HttpURLConnection) uri.toURL().openConnection();
		    
		    for(Map.Entry<String, String> entry : mRequestProperties.entrySet())
			    {
			    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
			    }
		    
		    urlConnection.connect();
		    int responseCode = urlConnection.getResponseCode();
	
		    // Any status other than 200, including other 2xx codes, is reported as a failure
		    // without reading the body.
		    if (responseCode != HttpURLConnection.HTTP_OK)
			    {
				mListener.processFailure(mURL, mCallbackObject, responseCode);
				return;
			    }
		    
		    InputStream is = urlConnection.getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is,8 * 1024);
	
		    ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);
		    int count;
		    byte[] buf = new byte[1024];
	        // Copies in 1 KB chunks until read returns -1 at end of stream.
	        while((count = bis.read(buf)) != -1)
	        	baos.write(buf, 0, count);
	        
		    if (mListener != null)
		    	{
		    	Log.d("AdKit", "ResponseCode(" + mURL + "):" + responseCode);
		    	mListener.processResponse(mURL, mCallbackObject, baos);
		    	}
		    }
		catch (Exception e)
		    {
		    if (mListener != null)
		    	{
		    	Log.d("AdKit", "Exception with request(" + mURL + "):");
		    	mListener.processException(mURL, mCallbackObject, e);
		    	}
		    else
		    	e.printStackTrace();
		    }
		finally 
		    {
		    // Also runs after the early return on a non-200 status.
		    if (urlConnection != null)
		    	urlConnection.disconnect();
		    }
		}
	}
