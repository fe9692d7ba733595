/*
 * Serves an XMLHttpRequest-style remote interface. open records the method, URL and credentials,
 * setRequestHeader collects headers, and send either reads a relative path from the widget's base
 * folder or hands an absolute URL to a Fetcher. Results go into m_statusCode, m_responseText and
 * m_responseHeaders, which the getters return. Progress is reported by posting messages to
 * WidgetService that carry this object's request id. open must precede send, since send reads
 * m_url.
 */
package com.sysatro.service;

import android.net.Uri;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.sysatro.IMessage;
import com.sysatro.IXMLHttpRequest;
import com.sysatro.Log;
import com.sysatro.profootball.SysatroActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class XMLHttpRequest extends IXMLHttpRequest.Stub {
	private static final String TAG = "com.sysatro.service.IXMLHttpRequestImpl";

	/**
	 * Counter shared by all instances; each new object takes the next value, so the first gets 1
	 * and the second gets 2.
	 */
	private static int XMLHTTPREQUEST_ID = 0;

	private static final int WSM_HTTP_REQUEST_START = 0x1001;
	private static final int WSM_HTTP_REQUEST_RESPONSE_CODE = 0x1002;
	private static final int WSM_HTTP_REQUEST_COMPLETE = 0x1003;
	private static final int WSM_HTTP_REQUEST_ERROR = 0x1004;

	/**
	 * Fetcher callbacks. Each one stores the status code before posting, so a client reading
	 * getStatusCode on a message sees the matching value; progressDone posts RESPONSE_CODE and
	 * then COMPLETE.
	 */
	private ProgressListener m_listener = new ProgressListener() {
		@Override
		public void progressChanged(Fetcher fetcher, int bytesReceived, int size) {
			m_statusCode = fetcher.getResponseCode();
			postStatusMessage(WSM_HTTP_REQUEST_RESPONSE_CODE);
		}

		@Override
		public void progressDone(Fetcher fetcher, BufferedInputStream bis) {
			m_statusCode = fetcher.getResponseCode();
			// The text is built from the whole buffer using the platform default charset.
			m_responseText = new String(bis.getBuffer());
			m_responseHeaders = fetcher.getResponseHeaders();
			postStatusMessage(WSM_HTTP_REQUEST_RESPONSE_CODE);
			postStatusMessage(WSM_HTTP_REQUEST_COMPLETE);
		}

		@Override
		public void progressError(Fetcher fetcher, Exception err) {
			m_statusCode = fetcher.getResponseCode();
			postStatusMessage(WSM_HTTP_REQUEST_ERROR);
		}
	};

	private Fetcher m_fetcher = null;
	private String m_url = null;
	private String m_method = null;
	private String m_username = null;
	private String m_passwd = null;
	private boolean m_asyncFlag = false;
	private boolean m_force = false;
	private boolean m_offline = false;
	private boolean m_nocache = true;
	private Hashtable<String, String> m_requestHeaders = new Hashtable<String, String>();
	private Hashtable<String, String> m_responseHeaders = new Hashtable<String, String>();
	private String m_content = null;
	private int m_statusCode = 0;
	private String m_responseText = "";

	private int m_requestId = ++XMLHTTPREQUEST_ID;

	@Override
	public void abort() throws DeadObjectException {
		if (m_fetcher != null) {
			m_fetcher.stop();
		}
	}

	@Override
	public String getAllResponseHeaders() throws DeadObjectException {
		// Joins the headers as name: value lines ending in CRLF, in Hashtable order; returns an
		// empty string when there are none.
		StringBuffer allHeaders = new StringBuffer();
		if (this.m_responseHeaders != null && this.m_responseHeaders.size() > 0) {
			Enumeration<String> rhEnum = this.m_responseHeaders.keys();
			while (rhEnum.hasMoreElements()) {
				String header = rhEnum.nextElement();
				String value = this.m_responseHeaders.get(header);
				allHeaders.append(header).append(": ").append(value).append("\r\n");
			}
		}
		return allHeaders.toString();
	}

	@Override
	public int getRequestId() throws DeadObjectException {
		return this.m_requestId;
	}

	@Override
	public String getResponseText() throws DeadObjectException {
		return this.m_responseText;
	}

	@Override
	public int getStatusCode() throws DeadObjectException {
		return this.m_statusCode;
	}

	@Override
	public String getResponseHeader(String header) throws DeadObjectException {
		// The name is lowercased before the lookup, so only keys stored in lower case can match.
		header = header.toLowerCase();
		return this.m_responseHeaders != null && this.m_responseHeaders.containsKey(header) ? this.m_responseHeaders
				.get(header) : null;
	}

	@Override
	public void open(String method, String url, int asyncFlag, String username, String passwd)
			throws DeadObjectException {
		this.m_method = method;
		this.m_url = url;
		this.m_asyncFlag = asyncFlag != 0;
		// Credentials are kept only when both are present and neither is the string undefined, in
		// any case; otherwise the fields are left as they were.
		if (username != null && !username.equalsIgnoreCase("undefined") && passwd != null
				&& !passwd.equalsIgnoreCase("undefined")) {
			this.m_username = username;
			this.m_passwd = passwd;
		}
	}

	@Override
	public void send(String content) throws DeadObjectException {
		this.m_content = content;
		// No scheme separator means a path relative to the widget's base URL.
		if (m_url.indexOf("://") < 0) {
			try {
				String url;
				try {
					url = SysatroActivity.getInstance().getWidget().getBaseUrl();
				} catch (RemoteException exp) {
					// If the base URL can't be read, send returns with no status set and no
					// messages posted.
					return;
				}

				// Checked before anything is opened; a path that climbs out becomes the
				// IOException handled below, which gives 404.
				if (!isWithinBaseFolder(m_url)) {
					throw new IOException("path leaves the widget folder: " + m_url);
				}

				InputStream is = null;
				if (url.startsWith("file:///android_asset")) {
					is = SysatroActivity.getInstance().getAssets().open(url.substring(22) + "/" + m_url);
				} else {
					is = SysatroActivity.getInstance().getContentResolver().openInputStream(Uri.parse(url + "/" + m_url));
				}
				BufferedInputStream bis = new BufferedInputStream(is);
				// Async mode posts START, RESPONSE_CODE and COMPLETE at once on this thread; sync
				// mode only sets the fields the getters return.
				if (m_asyncFlag) {
					postStatusMessage(WSM_HTTP_REQUEST_START);
					m_statusCode = 200;
					m_responseText = new String(bis.getBuffer());
					m_responseHeaders = new Hashtable<String, String>();
					postStatusMessage(WSM_HTTP_REQUEST_RESPONSE_CODE);
					postStatusMessage(WSM_HTTP_REQUEST_COMPLETE);
				} else {
					m_statusCode = 200;
					m_responseText = new String(bis.getBuffer());
				}
			} catch (IOException e) {
				Log.d(TAG, "send: the following file does not exist: " + m_url);
				// A missing or rejected file reads as 404 with empty text and is reported the same
				// way as a success.
				if (m_asyncFlag) {
					postStatusMessage(WSM_HTTP_REQUEST_START);
					m_statusCode = 404;
					m_responseText = "";
					m_responseHeaders = new Hashtable<String, String>();
					postStatusMessage(WSM_HTTP_REQUEST_RESPONSE_CODE);
					postStatusMessage(WSM_HTTP_REQUEST_COMPLETE);
				} else {
					m_statusCode = 404;
					m_responseText = "";
				}
			}
		} else {
			// Async mode passes the Fetcher to start and keeps it so abort can stop it. Sync mode
			// calls run on the caller's thread and keeps no reference, though the listener still
			// posts its messages.
			if (m_asyncFlag) {
				postStatusMessage(WSM_HTTP_REQUEST_START);
				m_fetcher = new Fetcher(m_url, m_content, m_requestHeaders, m_username, m_passwd, m_force, m_offline,
						m_nocache);
				m_fetcher.setProgressListener(m_listener);
				m_fetcher.start();
			} else {
				try {
					Fetcher fetcher = new Fetcher(m_url, m_content, m_requestHeaders, m_username, m_passwd, m_force,
							m_offline, m_nocache);
					fetcher.setProgressListener(m_listener);
					fetcher.run();
				} catch (Exception err) {
					// Failures are only printed; status and text keep their earlier values.
					err.printStackTrace();
				}
			}
		}
	}

	@Override
	public void close() {
		// Drops the fetcher reference without stopping it; abort is what stops it.
		this.m_responseText = null;
		this.m_fetcher = null;
	}

	@Override
	public void setRequestHeader(String header, String value) throws DeadObjectException {
		this.m_requestHeaders.put(header, value);
	}

	/**
	 * Walks the decoded path with a depth count: .. goes up one level and fails below zero, empty
	 * and . segments are skipped, and any other segment goes down one. For example, a/../b goes 1,
	 * 0, 1 and passes, while a/%2e%2e/%2e%2e/x decodes to a/../../x and fails at -1.
	 */
	private static boolean isWithinBaseFolder(String relative) {
		int depth = 0;
		for (String segment : Uri.decode(relative).replace('\\', '/').split("/")) {
			if (segment.equals("..")) {
				if (--depth < 0) {
					return false;
				}
			} else if (segment.length() > 0 && !segment.equals(".")) {
				depth++;
			}
		}
		return true;
	}

	/**
	 * The message data is the request id as text, so 3 becomes 3 in string form. Any exception
	 * while posting is swallowed, and the message is then lost.
	 */
	private void postStatusMessage(int messageId) {
		try {
			IMessage message = new IMessage.Stub() {
				int m_id = messageId;
				String m_data = JSONObject.numberToString(m_requestId);

				@Override
				public String getMessageData() {
					return m_data;
				}

				@Override
				public int getMessageId() {
					return m_id;
				}
			};

			WidgetService.getInstance().getWidgetServiceStub().postMessage(message);
		} catch (Exception exp) {
		}
	}
}
