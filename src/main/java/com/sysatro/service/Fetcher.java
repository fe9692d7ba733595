/*
 * Fetches one URL with HttpURLConnection, trying the Cache first and otherwise sending the given
 * headers, the stored cookie, Basic credentials and, when content is set, the UTF-8 body. The
 * response code and lower-cased headers are kept on the instance, and each Set-Cookie value is
 * handed to Cookies. The whole body is read into memory and wrapped in a BufferedInputStream, and
 * 200 bodies are written back to the Cache. The static fetch runs load on the caller's thread;
 * start runs it on a new thread and reports through the listener, and stop cuts it short from
 * another thread.
 */
package com.sysatro.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * HTTP client of the widget runtime: GET, or POST when there is content. Sends the stored
 * cookies and keeps the ones the server sets, answers from the cache while an entry is fresh
 * (always when offline, never when forced) and stores bodies unless nocache. Runs on the calling
 * thread (run) or on its own (start), telling its ProgressListener.
 */
public class Fetcher implements Runnable {
	private String m_url;
	private String m_content;
	private Hashtable<String, String> m_requestHeaders;
	private String m_username;
	private String m_passwd;
	private boolean m_force;
	private boolean m_offline;
	private boolean m_nocache;
	private ProgressListener m_listener = null;
	private Thread m_thread = null;
	private HttpURLConnection m_connection = null;
	/**
	 * Volatile because stop is called on a different thread from load; load checks it before each
	 * read and run checks it before reporting.
	 */
	private volatile boolean m_stopped = false;
	private int m_responseCode = 0;
	private Hashtable<String, String> m_responseHeaders = new Hashtable<String, String>();

	public Fetcher(String url, String content, Hashtable<String, String> requestHeaders, String username,
			String passwd, boolean force, boolean offline, boolean nocache) {
		m_url = url;
		m_content = content;
		m_requestHeaders = requestHeaders;
		m_username = username;
		m_passwd = passwd;
		m_force = force;
		m_offline = offline;
		m_nocache = nocache;
	}

	/**
	 * Fetches a URL on the calling thread; anything but a 200 answer throws.
	 */
	public static BufferedInputStream fetch(String url, String content, Hashtable<String, String> headers,
			boolean force, boolean offline, boolean nocache) throws Exception {
		// Username and password are null, so no Authorization header is sent from this path.
		Fetcher fetcher = new Fetcher(url, content, headers, null, null, force, offline, nocache);
		BufferedInputStream bis = fetcher.load();
		// A cache hit also sets the code to 200, so cached answers pass this check; error bodies
		// are still read by load but are thrown away here.
		if (fetcher.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + fetcher.getResponseCode() + ": " + url);
		}
		return bis;
	}

	public void setProgressListener(ProgressListener listener) {
		m_listener = listener;
	}

	public void start() {
		m_thread = new Thread(this);
		m_thread.start();
	}

	public void stop() {
		m_stopped = true;
		// m_connection is only set once load has opened a connection, so a stop that comes earlier
		// only sets the flag, and load finds it at its first read.
		if (m_connection != null) {
			m_connection.disconnect();
		}
		if (m_thread != null) {
			m_thread.interrupt();
		}
	}

	public void run() {
		try {
			BufferedInputStream bis = load();
			// After stop the listener gets neither progressDone nor progressError; the result is
			// silently dropped.
			if (!m_stopped && m_listener != null) {
				m_listener.progressDone(this, bis);
			}
		} catch (Exception err) {
			if (!m_stopped && m_listener != null) {
				m_listener.progressError(this, err);
			}
		}
	}

	public int getResponseCode() {
		return m_responseCode;
	}

	/** Header names are lower-cased; repeated headers are joined with ", ". */
	public Hashtable<String, String> getResponseHeaders() {
		return m_responseHeaders;
	}

	private BufferedInputStream load() throws Exception {
		if (!m_force) {
			CacheResult cached = Cache.getInstance().getCache(m_url);
			// Offline accepts an expired entry; online, an entry is used only while expires (ms
			// since epoch) is still ahead of now.
			if (cached != null && (m_offline || cached.expires > new Date().getTime())) {
				m_responseCode = HttpURLConnection.HTTP_OK;
				return cached.is;
			}
		}
		// Reached offline only on a cache miss or a forced fetch, so offline never opens a
		// connection.
		if (m_offline) {
			throw new IOException("not in the cache: " + m_url);
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(m_url).openConnection();
		m_connection = conn;
		if (m_requestHeaders != null) {
			Enumeration<String> names = m_requestHeaders.keys();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				conn.setRequestProperty(name, m_requestHeaders.get(name));
			}
		}
		String cookie = Cookies.getInstance().getCookie(m_url);
		if (cookie.length() > 0) {
			conn.setRequestProperty("Cookie", cookie);
		}
		if (m_username != null) {
			conn.setRequestProperty("Authorization", "Basic " + Utils.b64encode(m_username + ":" + m_passwd));
		}
		// Turning on output makes HttpURLConnection send a POST, and the body must be written
		// before getResponseCode sends the request.
		if (m_content != null) {
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(m_content.getBytes("UTF-8"));
			os.close();
		}

		m_responseCode = conn.getResponseCode();
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			// HttpURLConnection lists the status line under a null key, which has no header name.
			if (header.getKey() == null) {
				continue;
			}
			String name = header.getKey().toLowerCase();
			StringBuffer value = new StringBuffer();
			for (String v : header.getValue()) {
				if (name.equals("set-cookie")) {
					Cookies.getInstance().setCookie(v, m_url);
				}
				// Two Set-Cookie values "a=1" and "b=2" end up as "a=1, b=2" under "set-cookie",
				// while each was also stored in Cookies separately.
				value.append(value.length() > 0 ? ", " : "").append(v);
			}
			m_responseHeaders.put(name, value.toString());
		}

		// For 400 and above the body comes from the error stream, which can be null when there is
		// no body.
		InputStream is = (m_responseCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (is != null) {
			byte[] buffer = new byte[BufferedInputStream.BUFFER_SIZE];
			int read;
			// Reads until end of stream (-1); getContentLength is -1 when the server sends no
			// length.
			while (!m_stopped && (read = is.read(buffer)) > 0) {
				body.write(buffer, 0, read);
				if (m_listener != null) {
					m_listener.progressChanged(this, body.size(), conn.getContentLength());
				}
			}
			is.close();
		}
		conn.disconnect();
		// A stopped load throws instead of returning a partial body, and so never caches it.
		if (m_stopped) {
			throw new IOException("stopped: " + m_url);
		}

		byte[] data = body.toByteArray();
		if (!m_nocache && m_responseCode == HttpURLConnection.HTTP_OK) {
			Cache.getInstance().setCache(m_url, Utils.parseDate(m_responseHeaders.get("last-modified")),
					Utils.parseDate(m_responseHeaders.get("expires")), data);
		}
		// Non-200 bodies are returned too; callers must check getResponseCode.
		return new BufferedInputStream(data);
	}
}
