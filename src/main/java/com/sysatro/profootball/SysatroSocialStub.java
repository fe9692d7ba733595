/*
 * Connects the hosting web app to Facebook's login and feed-posting pages and reports results back
 * to the page's JavaScript. facebookConnect first tries to restore a saved session from a JSON
 * file in the app's files directory; if one is found it calls widget.social.Facebook.__connected
 * in the activity's WebView. Otherwise it opens a full-screen dialog WebView on the login page,
 * and LoginListener catches the fbconnect: redirect and passes its auth token to
 * continueWithAuthToken. That method posts a signed multipart request to the REST server to
 * exchange the token for a session, saves the session to the file and notifies the page.
 * facebookPost needs a session key from either path and opens the feed prompt in a similar dialog
 * watched by PostListener, and facebookLogout clears the session fields and deletes the file.
 */
package com.sysatro.profootball;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one login session in its fields; connect, post and logout all read or replace that
 * same state, and the dialog fields point at the most recently opened dialog.
 */
public class SysatroSocialStub implements ISysatroSocial
{
	/** Defaults of the settings "sysatro.social.rest" and "sysatro.social.www" (e.g. a stand-in). */
	static final String              fb_rest_url        = "https://api.facebook.com/restserver.php/";
	static final String              fb_www_url         = "https://www.facebook.com/";
	static final long                kTimeoutInterval   = 180;
	static String                    kAPIVersion        = "1.0";
	static String                    kAPIFormat         = "JSON";
	static String                    kUserAgent         = "ATTI_Android_Platform";
	/**
	 * Separates every part in __generatePostBody and is sent in the Content-Type header; values
	 * are written raw, so none may contain this string.
	 */
	static String                    kStringBoundary    = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
	/**
	 * Character set for every byte of the multipart body.
	 */
	static String                    kEncoding          = "UTF-8";
	/**
	 * Set by facebookConnect; the secret feeds __generateFBSig, and the key goes into the REST
	 * call and the feed URL.
	 */
	private String                   fb_api_key;
	private String                   fb_api_secret;
	/**
	 * Session triple, null until restored from the session file or returned by auth.getSession,
	 * and nulled again by facebookLogout; facebookPost proceeds only when the key is set.
	 */
	private String                   fb_session_key;
	private String                   fb_session_secret;
	private String                   fb_uid;
	private String                   fb_auth_token;
	/**
	 * Held in fields so the UI-thread runnable in facebookPost can read them.
	 */
	private String                   fb_message;
	private String                   fb_attachment;
	/**
	 * Name of the one-line JSON file, in the directory from getFileStreamPath(""), holding
	 * fb_session_key, fb_uid and fb_session_secret.
	 */
	private String                   fb_session_file = "fb_session.json";

	private SysatroActivity           activity;
	/**
	 * Opened and released within each continueWithAuthToken call.
	 */
	private HttpURLConnection        _connection;
	/**
	 * Replaced by every login or post dialog; the listeners dismiss and toggle whichever dialog
	 * and overlay were built last.
	 */
	private Dialog     dialog;
	private View progressView;
	
	public SysatroSocialStub(SysatroActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Shows the page as connected at once when a saved session can be read, and otherwise opens
	 * the login dialog whose listener finishes the login.
	 */
	public void facebookConnect(final String key, final String secret)
	{
		System.out.println("Um, yeah?");
		fb_api_key = key;
		fb_api_secret = secret;
		
		Boolean sessionFound = false;
		
		try
		{
			// Reads only the first line, which is all continueWithAuthToken writes, because
			// JSONObject.toString emits no line breaks.
			String path = activity.getFileStreamPath("").getPath();
			FileReader fstream = new FileReader(path+fb_session_file);
			BufferedReader br = new BufferedReader(fstream);
			String content = br.readLine();
			fstream.close();
			br.close();
			JSONObject fb_obj = new JSONObject(content);
			fb_session_key = fb_obj.getString("fb_session_key");
			fb_session_secret = fb_obj.getString("fb_session_secret");
			fb_uid = fb_obj.getString("fb_uid");
			sessionFound = true;
		}
		catch (FileNotFoundException e1) { }
		catch (IOException e) { }
		catch (JSONException e) { }
		
		// A missing file, a read error or JSON lacking any of the three keys all leave
		// sessionFound false and lead to the login dialog.
		if (sessionFound)
		{
			StringBuffer buffer = new StringBuffer();
			// Builds a javascript: URL for the main page; the expiry is now plus
			// 1000*60*60*24*365*5 = 157,680,000,000 ms (five 365-day years), and each value goes
			// through __jsString so it arrives as a quoted string literal.
			buffer.append("javascript:");
			buffer.append("var exp=new Date();exp.setTime(exp.getTime()+(1000*60*60*24*365*5));");
			buffer.append("widget.social.Facebook.__connected(true, " + __jsString(fb_uid) + ", ");
			buffer.append(__jsString(fb_session_key) + ", " + __jsString(fb_session_secret) + ", ");
			buffer.append("exp);");
			activity.getWebView().loadUrl(buffer.toString());
		}
		else
		{
			// The login dialog and its views are built inside runOnUiThread because Android views
			// must be created on the UI thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					dialog = new Dialog(activity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					WebView webView = new WebView(activity);
					String url =        System.getProperty("sysatro.social.www", fb_www_url) + "login.php?fbconnect=1&connect_display=touch&api_key=" + key + "&next=fbconnect://success&cancel=fbconnect://cancel";
					WebSettings webSettings = webView.getSettings();
					webSettings.setJavaScriptEnabled(true);
					webSettings.setDefaultTextEncodingName("UTF-8");
					webView.setWebViewClient(new SysatroSocialStub.LoginListener());
					webView.loadUrl(url);
					// The web view is added first and the overlay second, so the spinner layer
					// sits on top; both use fill-parent params.
					dialog.addContentView(webView, params);
					// Add a progressbar view
					FrameLayout progressLayout = new FrameLayout(activity);
					ProgressBar progress = new ProgressBar(activity);
					progress.setIndeterminate(true);
					// Alpha 120 of 255 gives a translucent black square behind the spinner.
					progress.setBackgroundColor(Color.argb(120, 0, 0, 0));
					FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
			                ViewGroup.LayoutParams.WRAP_CONTENT,
			                ViewGroup.LayoutParams.WRAP_CONTENT,
			                Gravity.CENTER);
					progressLayout.addView(progress, progressParams);
					// Kept in a field so LoginListener can show it while a page loads and hide it
					// when loading ends.
					progressView = progressLayout;
					dialog.addContentView(progressLayout, params);
					// Sets the dialog window itself, not only its content, to fill the screen.
					dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					dialog.show();
				}
			});
		}
	}
	
	/**
	 * Opens the feed prompt for the current session, using fb_api_key and fb_session_key from the
	 * earlier connect.
	 */
	public void facebookPost(final String key, final String message, final String attachment)
	{
		// Without a session key nothing happens and the page gets no callback.
		if (fb_session_key != null)
		{
			fb_message = message;
			fb_attachment = attachment;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						dialog = new Dialog(activity);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
						WebView webView = new WebView(activity);
						// Message and attachment are URL-encoded as UTF-8; a null for either makes
						// encode throw, the catch below prints it, and no dialog is shown.
						String url =       System.getProperty("sysatro.social.www", fb_www_url) + "connect/prompt_feed.php?display=touch&callback=fbconnect://success&cancel=fbconnect://cancel&api_key=" + fb_api_key + "&user_message_prompt=" + URLEncoder.encode(fb_message, "UTF-8") + "&preview=1&session_key=" + fb_session_key + "&attachment=" + URLEncoder.encode(fb_attachment, "UTF-8");
						WebSettings webSettings = webView.getSettings();
						webSettings.setJavaScriptEnabled(true);
						webSettings.setDefaultTextEncodingName("UTF-8");
						webView.setWebViewClient(new SysatroSocialStub.PostListener());
						webView.loadUrl(url);
						dialog.addContentView(webView, params);
						// Add a progressbar view
						FrameLayout progressLayout = new FrameLayout(activity);
						ProgressBar progress = new ProgressBar(activity);
						progress.setIndeterminate(true);
						progress.setBackgroundColor(Color.argb(120, 0, 0, 0));
						FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
				                ViewGroup.LayoutParams.WRAP_CONTENT,
				                ViewGroup.LayoutParams.WRAP_CONTENT,
				                Gravity.CENTER);
						progressLayout.addView(progress, progressParams);
						progressView = progressLayout;
						dialog.addContentView(progressLayout, params);
						dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
						dialog.show();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Clears the session in memory and on disk while the API key and secret stay set; the page is
	 * not told.
	 */
	public void facebookLogout()
	{
		fb_session_key = null;
		fb_session_secret = null;
		fb_uid = null;
		String path = activity.getFileStreamPath("").getPath();
		File file = new File(path+fb_session_file);
		// The result of delete is ignored; if the file remains, the next facebookConnect restores
		// it without a login.
		file.delete();
	}
	
	/**
	 * Exchanges the auth token from the login redirect for a session through the REST
	 * facebook.auth.getSession method, saves the session and reports it to the page. Network
	 * failures reach LoginListener as IOException, and LoginListener prints them.
	 */
	private void continueWithAuthToken(String authToken) throws IOException
	{
		URL serverUrl = new URL(System.getProperty("sysatro.social.rest", fb_rest_url));
		OutputStream out = null;
		InputStream in = null;
		fb_auth_token = authToken;
		
		try
		{
			_connection = (HttpURLConnection) serverUrl.openConnection();
			
			_connection.setRequestProperty("User-Agent", kUserAgent);
			_connection.setRequestMethod("POST");
			String contentType = "multipart/form-data; boundary=" + kStringBoundary;
			_connection.setRequestProperty("Content-Type", contentType);
			// The order of the map does not affect the signature because __generateFBSig sorts the
			// keys, and sig is added only after it is computed, so sig does not sign itself.
			Map<String,String> params = new HashMap<String,String>();
			params.put("method", "facebook.auth.getSession");
			params.put("api_key", fb_api_key);
			params.put("v", kAPIVersion);
			params.put("format", kAPIFormat);
			params.put("generate_session_secret", "1");
			params.put("auth_token", fb_auth_token);
			String sig = __generateFBSig(params, "facebook.auth.getSession");
			params.put("sig", sig);
			byte[] body = __generatePostBody(params);
			_connection.setDoOutput(true);
			_connection.connect();
			// The body is written after connect; getInputStream then completes the request and
			// waits for the reply.
			out = _connection.getOutputStream();
			out.write(body);
			in = _connection.getInputStream();
			Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder responseText = new StringBuilder();
			char[] buf = new char[1000];
			// With l starting at 0 the first pass appends nothing, and a -1 from read ends the
			// loop before any append, so reads of 1000, 234 and then -1 collect 1234 chars.
			int l = 0;
			while ( l >= 0 )
			{
				responseText.append(buf, 0, l);
				l = reader.read(buf);
			}
			try
			{
				// The reply must carry uid, session_key and secret; if any is missing the
				// JSONException is printed and neither the file nor the page is updated.
				JSONObject result = new JSONObject(responseText.toString());
				fb_uid = result.getString("uid");
				fb_session_key = result.getString("session_key");
				fb_session_secret = result.getString("secret");
				String path = activity.getFileStreamPath("").getPath();
				// Passing false replaces any earlier file, and the keys match the ones
				// facebookConnect reads back.
				FileWriter fstream = new FileWriter(path+fb_session_file, false);
				BufferedWriter bw = new BufferedWriter(fstream);
				JSONObject session = new JSONObject();
				session.put("fb_session_key", fb_session_key);
				session.put("fb_uid", fb_uid);
				session.put("fb_session_secret", fb_session_secret);
				bw.write(session.toString());
				bw.close();
				fstream.close();
				// Same connected script as in facebookConnect, now carrying the new session.
				StringBuffer buffer = new StringBuffer();
				buffer.append("javascript:");
				buffer.append("var exp=new Date();exp.setTime(exp.getTime()+(1000*60*60*24*365*5));");
				buffer.append("widget.social.Facebook.__connected(true, " + __jsString(fb_uid) + ", ");
				buffer.append(__jsString(fb_session_key) + ", " + __jsString(fb_session_secret) + ", ");
				buffer.append("exp);");
				activity.getWebView().loadUrl(buffer.toString());	
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			// Runs whether or not the exchange worked, closing both streams and disconnecting.
			if (in != null)	in.close();
			if (out != null) out.close();
			_connection.disconnect();
		}
	}
	
	/**
	 * Builds a multipart/form-data body with one part per parameter. For {v=1.0} with boundary B
	 * it yields --B, CRLF, Content-Disposition: form-data; name="v", a blank line, 1.0, CRLF, --B,
	 * CRLF. A null value throws NullPointerException at getBytes.
	 */
	private byte[] __generatePostBody( Map<String, String> params )
		throws UnsupportedEncodingException, IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		String bodyString = "--" + kStringBoundary + "\r\n";
		String endLine = "\r\n" + "--" + kStringBoundary + "\r\n";
		os.write(bodyString.getBytes(kEncoding));
		String key, value;
		for ( Map.Entry<String,String> entry : params.entrySet() )
		{
			key = entry.getKey();
			value = entry.getValue();
			String cd = "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n";
			os.write(cd.getBytes(kEncoding));
			os.write(value.getBytes(kEncoding));
			os.write( endLine.getBytes(kEncoding) );
		}
		return os.toByteArray();
	}
	
	/**
	 * Signs a REST call by sorting the keys without regard to case, writing each pair as key=value
	 * with no separator between pairs, appending one secret and taking the MD5 hex of the whole.
	 * For {v=1.0, format=JSON} the input is format=JSONv=1.0 followed by the secret.
	 */
	private String __generateFBSig(Map<String, String> params, String method)
	{
		final StringBuilder joined = new StringBuilder();
		List<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort( keys, new Comparator<String>() {
			public int compare( String s1, String s2 ) { return s1.compareToIgnoreCase(s2); }
		});
		for ( String key : keys )
		{
			joined.append(key);
			joined.append("=");
			Object value = params.get(key);
			// A null value adds only the key and an equals sign.
			if ( value instanceof String )
			{
				joined.append((String)value);
			}
		}
		// Token calls (getSession, createToken) use the app secret; other calls prefer the session
		// secret and fall back to the app secret; with no secret at all, nothing is appended.
		if (fb_api_secret != null &&
				(method.equals("facebook.auth.getSession")
					|| method.equals("facebook.auth.createToken"))) {
			joined.append(fb_api_secret);
		} else if (fb_session_secret != null) {
			joined.append(fb_session_secret);
		} else if (fb_api_secret != null) {
			joined.append(fb_api_secret);
		}
		return __md5HexDigest(joined.toString());
	}
	
	private static String __jsString( String value )
	{
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		sb.append('"');
		return sb.toString();
	}
	
	private static String __md5HexDigest( String input )
	{
		try
		{
			// MD5 is required on every Java platform, so the catch below only rethrows it as
			// unchecked if it is somehow absent.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] md5bytes;

			try
			{
				md5bytes = input.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException uee)
			{
				// Falls back to the platform default charset if UTF-8 is refused.
				md5bytes = input.getBytes();
			}

			byte[] tdigest = md.digest(md5bytes);
			StringBuilder digest = new StringBuilder();
			
			for (byte b : tdigest)
			{
				// Each byte becomes two lowercase hex digits, high nibble first, so 16 bytes give
				// 32 chars; masking before the shift drops the sign, so -1 (0xFF) gives f and f,
				// and 0x0A gives 0 and a.
				digest.append(Integer.toHexString((b & 0xF0) >>> 4));
				digest.append(Integer.toHexString(b & 0x0F));
			}
			
			return digest.toString();
		}
		catch (NoSuchAlgorithmException ex) { throw new RuntimeException(ex); }
	}

	/**
	 * Watches the login web view: the fbconnect: callback closes the dialog and ends the login,
	 * and other pages toggle the progress overlay.
	 */
	private class LoginListener extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			
			if (url.startsWith("fbconnect:"))
			{
				dialog.dismiss();
				int auth_pos = url.indexOf("auth_token=");
				int cancel_pos = url.indexOf("cancel");
				if (auth_pos != -1)
				{
					int and_pos = url.indexOf("&", auth_pos);
					String authToken;
					if (and_pos == -1)
						authToken = url.substring(auth_pos + "auth_token=".length());
					else
						authToken = url.substring(auth_pos + "auth_token=".length(), and_pos);
					if (authToken != null)
					{
						try
						{
							// Called directly from the callback, so the callback waits for the
							// whole HTTP exchange.
							continueWithAuthToken(authToken);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
				else if (cancel_pos != -1)
				{
					StringBuffer buffer = new StringBuffer();
					buffer.append("javascript:");
					// A cancelled login reports through __connectCallback with false, not through
					// __connected.
					buffer.append("widget.social.Facebook.__connectCallback(false, '0', null, null, null)");
					activity.getWebView().loadUrl(buffer.toString());
				}
			}
			else
			{
				// Any other URL is a login page still loading, so the overlay is shown on the UI
				// thread.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progressView.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		/**
		 * Hides the overlay after every page, including the fbconnect: callback.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressView.setVisibility(View.GONE);
				}
			});
		}		
	}
	
	private class PostListener extends WebViewClient
	{

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// This check needs the two slashes, unlike the fbconnect: test in LoginListener.
			if (url.startsWith("fbconnect://"))
			{
				dialog.dismiss();
			}
			else
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progressView.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					progressView.setVisibility(View.GONE);
				}
			});
		}	
	}
}
