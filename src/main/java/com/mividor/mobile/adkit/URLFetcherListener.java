/*
 * Receives the outcome of a URLFetcher run, with the fetched URL and the callback object given to
 * the fetcher.
 */
package com.mividor.mobile.adkit;

import java.io.ByteArrayOutputStream;

public interface URLFetcherListener
	{
	public void processResponse(String url, Object callbackObject, ByteArrayOutputStream baos);
	public void processFailure(String url, Object callbackObject, int responseCode);
	public void processException(String url, Object callbackObject, Exception e);
	}
