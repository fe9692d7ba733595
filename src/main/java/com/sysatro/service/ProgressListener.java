package com.sysatro.service;

/**
 * Told by a Fetcher as its response arrives, when it is done and when it fails.
 */
public interface ProgressListener
{
	public void progressChanged(Fetcher fetcher, int bytesReceived, int size);

	public void progressDone(Fetcher fetcher, BufferedInputStream bis);

	public void progressError(Fetcher fetcher, Exception err);
}
