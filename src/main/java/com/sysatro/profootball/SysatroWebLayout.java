/*
 * Hosts the app's main WebView and a secondary "ext" WebView with a close button. The main view
 * renders the widget's HTML and exposes many native objects to its JavaScript; the ext view shows
 * ordinary web pages. onCreate finds the three child views. LoadWebViewClientMain then configures
 * and loads the main view, and LoadWebViewClientExt configures the ext view and wires its button.
 * In the main view, http and https links are diverted into the ext view and tel links open the
 * dialer. The close button returns to the main view and posts a message to the widget service.
 * Most visibility changes are posted to the views' message queues.
 */
package com.sysatro.profootball;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Picture;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sysatro.IMessage;
import com.sysatro.service.SysatroFileManager;

public class SysatroWebLayout extends RelativeLayout {

	private static SysatroWebLayout s_this = null;
	private SysatroActivity m_activity;
	private WebView m_webViewMain;
	private WebView m_webViewExt;
	private Button m_buttonExt;
	
	public SysatroWebLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		s_this = this;
	}

	public void onCreate(Bundle icicle, SysatroActivity a) {
		m_activity = a;
		// These are found through the activity, whereas LoadWebViewClientExt searches only within
		// this layout for the ext view and button.
		m_webViewMain = (WebView)m_activity.findViewById(m_activity.getResourceInterface().getWebViewId());
		m_webViewExt = (WebView)m_activity.findViewById(m_activity.getResourceInterface().getExtWebViewId());
		m_buttonExt = (Button)m_activity.findViewById(m_activity.getResourceInterface().getExtButtonId());
	}

	/* get the singleton */
	public static synchronized SysatroWebLayout getInstance() {
		int id = 0;
		// Returns the instance set by the constructor. Otherwise it looks the layout up by its
		// resource id, which needs the activity's content to be inflated already.
		if (s_this != null)
			return s_this;
		SysatroResources resourceInterface = SysatroActivity.getInstance().getResourceInterface();
		id = resourceInterface.getWebLayoutId();
		s_this = (SysatroWebLayout)SysatroActivity.getInstance().findViewById(id);
		return s_this;		
	}

	/**
	 * Returns a reference to the WebView associated with this layout
	 */
	public WebView getWebView() {
		return m_webViewMain;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	public void showMain() {
		// post queues the change on the UI thread, so WebView callbacks or other threads can call
		// these methods.
		post (new Runnable() {
			public void run() {
				SysatroWebLayout.this.setVisibility(View.VISIBLE);
			}
		});
	}
	public void hideMain() {
		post (new Runnable() {
			public void run() {
				SysatroWebLayout.this.setVisibility(View.GONE);
			}
		});
	}
	
	public void setFocus() {
		post (new Runnable() {
			public void run() {
				SysatroWebLayout.this.requestFocus();
			}
		});
	}
	
	public void setLayout() {
		post (new Runnable() {
			public void run() {
				SysatroWebLayout.this.requestLayout();
			}
		});
	}
	
	public void LoadWebViewClientMain() {			
		// JavaScript is enabled so the page can call the Java objects registered below.
		m_webViewMain.getSettings().setLoadsImagesAutomatically(true);
		m_webViewMain.getSettings().setBlockNetworkImage(false);
		m_webViewMain.getSettings().setJavaScriptEnabled(true);
		m_webViewMain.setWebViewClient(m_webViewClientMain);
		m_webViewMain.setWebChromeClient(m_webChromeClientMain);
		m_webViewMain.setPictureListener(m_webViewPictureListener);
		CookieManager.getInstance().setAcceptCookie(true);
		SysatroActivity a = m_activity;
		// An exception anywhere in this block is swallowed, and the steps after the failing one
		// are skipped, which can leave the page unloaded.
		try {
			// Each call exposes a Java object to the page's JavaScript as a global named by the
			// second argument.
			m_webViewMain.addJavascriptInterface(new String("AndroidPlatform"),"AndroidPlatform");
			m_webViewMain.addJavascriptInterface(a.getWidgetService(),"IWidgetService");
			m_webViewMain.addJavascriptInterface(a.getWidgetManager(),"IWidgetManager");
			m_webViewMain.addJavascriptInterface(a.getActivityStub(),"ISysatroActivity");
			m_webViewMain.addJavascriptInterface(a.getLocationStub(),"ISysatroLocation");
			m_webViewMain.addJavascriptInterface(a.getMapStub(),"ISysatroMap");
			m_webViewMain.addJavascriptInterface(a.getMediaStub(),"ISysatroMedia");
			m_webViewMain.addJavascriptInterface(a.getMenuStub(),"IMenu");
			m_webViewMain.addJavascriptInterface(a.getNavigationBarStub(),"ISysatroNavigationBar");
			m_webViewMain.addJavascriptInterface(a.getPhotoGridStub(),"ISysatroPhotoGrid");
			m_webViewMain.addJavascriptInterface(a.getPhotoGalleryStub(),"ISysatroPhotoGallery");
			m_webViewMain.addJavascriptInterface(a.getListViewStub(),"ISysatroListView");
			m_webViewMain.addJavascriptInterface(a.getSysInfoStub(),"ISysatroSysInfo");
			m_webViewMain.addJavascriptInterface(a.getBingMapStub(),"ISysatroBingMap");
			m_webViewMain.addJavascriptInterface(a.getCookieFileManager(),"ISysatroCookieFileManager");
			m_webViewMain.addJavascriptInterface(a.getAdManager(),"ISysatroAdManager");
			m_webViewMain.addJavascriptInterface(a.getMultimedia(),"ISysatroMultimedia");
			m_webViewMain.addJavascriptInterface(SysatroFileManager.getFileManager(),"ISysatroFileManager");
			m_webViewMain.addJavascriptInterface(a.getSocialStub(),"ISysatroSocial");
			
			// A fully transparent background lets whatever is behind the WebView show through.
			m_webViewMain.setBackgroundColor(0x00000000);
			m_webViewMain.requestFocusFromTouch();
			String contentBase = m_activity.getWidget().getContentUrl();
			String contentIndex = m_activity.getWidget().getIndexHTML();
			// Loads the widget's index HTML from a string, using the content URL as the base so
			// relative links resolve against it. The same URL is also passed as the history URL.
			m_webViewMain.loadDataWithBaseURL(contentBase, contentIndex, "text/html", "utf-8", contentBase);	
		} catch (Exception e) {
		}
	}
	
	private WebViewClient m_webViewClientMain = new WebViewClient() {
		// Stays true until the main view's first page finishes, so the splash is hidden only once.
		private boolean m_isFirstPage = true;
				
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A tel link opens the dialer with the number filled in instead of being loaded.
			// Returning true tells the WebView that the URL has been handled.
			if (url.startsWith("tel:")) {
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_DIAL, uri);
				m_activity.startActivity(i);
				return true;
			}
			// web pages open in the ext view, which has none of the widget's native objects
			if (url.startsWith("http:") || url.startsWith("https:")) {
				openUrlInWebViewExt(url);
				return true;
			}
			// Any other URL loads in the main WebView itself.
			return false;
		}
		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// After the first page, each new page start in the main view shows it again, unless
			// the ext view is visible.
			if (SysatroWebLayout.this.m_webViewExt.getVisibility() != View.VISIBLE) {
				if (m_isFirstPage == false) {
					SysatroWebLayout.getInstance().showMain();
				}
			}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (SysatroWebLayout.this.m_webViewExt.getVisibility() != View.VISIBLE) {
				// On the first finished page, the main view is shown and the splash is hidden. If
				// the ext view is visible at that moment, the flag stays true and the next
				// finished page tries again.
				if (m_isFirstPage == true) {
					m_isFirstPage = false;
					SysatroWebLayout.getInstance().showMain();
					SysatroSplashLayout.getInstance().hide();
				}
			}
		}
	};

	private WebChromeClient m_webChromeClientMain = new WebChromeClient() {
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Alert text is written to standard output, then the default handling runs.
			System.out.println("ALERT: " + message);		
			return super.onJsAlert(view, url, message, result);
		}
	};

	// Redraw whenever the WebView produces a new picture.
	private WebView.PictureListener m_webViewPictureListener = new WebView.PictureListener() {
		@Override
		public void onNewPicture(WebView view, Picture picture) {
			// postInvalidate schedules a redraw on the UI thread, whichever thread calls the
			// listener.
			view.postInvalidate();
		}
	};

	public void showExt() {
		// bringToFront raises the ext view and the button above their siblings, so they cover the
		// other children.
		m_webViewExt.post(new Runnable() {
			public void run() {
				m_webViewExt.setVisibility(View.VISIBLE);
				m_webViewExt.bringToFront();
			}
		});
		m_buttonExt.post(new Runnable() {
			public void run() {
				m_buttonExt.setVisibility(View.VISIBLE);
				m_buttonExt.bringToFront();
			}
		});
	}
	public void hideExt() {
		m_webViewExt.post(new Runnable() {
			public void run() {
				m_webViewExt.setVisibility(View.GONE);
			}
		});
		m_buttonExt.post(new Runnable() {
			public void run() {
				m_buttonExt.setVisibility(View.GONE);
			}
		});
	}

	public void LoadWebViewClientExt() {
		// Looked up again within this layout, replacing the references that onCreate set.
		m_webViewExt = (WebView)findViewById(m_activity.getResourceInterface().getExtWebViewId());
		m_webViewExt.getSettings().setLoadsImagesAutomatically(true);
		m_webViewExt.getSettings().setBlockNetworkImage(false);
		m_webViewExt.getSettings().setJavaScriptEnabled(true);
		m_webViewExt.setWebViewClient(m_webViewClientExt);

		m_buttonExt = (Button)findViewById(m_activity.getResourceInterface().getExtButtonId());
		m_buttonExt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Closing stops any load in progress, hides the ext view and button, shows the
				// main view again, and then notifies the widget.
				m_webViewExt.stopLoading();
				SysatroWebLayout.getInstance().hideExt();
				SysatroWebLayout.getInstance().showMain();
				/* tell the widget that the webpage was closed */
				try {
					// The message has id 512 and empty data. Any exception from posting is
					// ignored, so the close still completes.
					m_activity.getWidgetService().postMessage(new IMessage.Stub() {
						int m_id = 512;
						public int getMessageId() {
							return m_id;
						}
						public String getMessageData() {
							return "";
						}
					});
				} catch(Exception ex) {
				}
			}
		});

	}	
	
	private WebViewClient m_webViewClientExt = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets every link, whatever its scheme, load inside the ext view
			// itself.
			return false;
		}
		@Override
		public void onLoadResource (WebView view, String url) {
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// The progress bar is shown at each page start and hidden at each finish, so it tracks
			// only ext-view loads.
			m_activity.getProgressBarLayout().hide();
		}
		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			m_activity.getProgressBarLayout().show();
		}
	};
	
	public void openUrlInWebViewExt(final String url) {
		try {
			Uri uri = Uri.parse(url);
			// Only http and https URLs are opened. Other schemes do nothing, and a URL with no
			// scheme throws into the swallowed catch.
			if (uri.getScheme().equalsIgnoreCase("http") ||
				uri.getScheme().equalsIgnoreCase("https")) {
				m_webViewExt.post (new Runnable() {
					public void run() {
						m_webViewExt.setVisibility(View.VISIBLE);
						m_webViewExt.requestFocus();
						m_webViewExt.bringToFront();
					}
				});
				m_buttonExt.post(new Runnable() {
					public void run() {
						// The close button is sized to 120 by 44 pixels. Inside a RelativeLayout
						// it is also aligned to the ext view's bottom and centred; any other
						// layout params get only the size.
						ViewGroup.LayoutParams lp = m_buttonExt.getLayoutParams();
						lp.height = 44;
						lp.width = 120;
						if (lp instanceof RelativeLayout.LayoutParams) {
							RelativeLayout.LayoutParams rlfp =
								(RelativeLayout.LayoutParams)lp;
							rlfp.addRule(ALIGN_BOTTOM, m_activity.getResourceInterface().getExtWebViewId());
							rlfp.addRule(CENTER_HORIZONTAL);
							rlfp.addRule(CENTER_VERTICAL);
						}
						m_buttonExt.setLayoutParams(lp);
						// The parent is asked for a new layout so the changed params take effect.
						m_buttonExt.getParent().requestLayout();
						m_buttonExt.setVisibility(View.VISIBLE);
						m_buttonExt.requestFocus();
						m_buttonExt.bringToFront();
					}
				});

				// Unlike the visibility changes, which are queued, the load starts on the caller's
				// thread.
				m_webViewExt.loadUrl(url);
			}
		}catch(Exception e) {}
	}
	
	// support open web link, mail and another app through phone webview.
	public void openUrlExternal(String url) {
		// Each recognised scheme maps to one intent, and any other scheme is ignored. Exceptions,
		// such as the one from a URL with no scheme, are swallowed.
		try {
			Uri uri = Uri.parse(url);
			if (uri.getScheme().equalsIgnoreCase("http") ||
				uri.getScheme().equalsIgnoreCase("https")) {
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				m_activity.startActivity(i);
			}
			else if (uri.getScheme().equalsIgnoreCase("launch")) {
				try {
					// A launch URL names a package in its id query parameter. The activity started
					// is the class named by the default activity string resource, not one read
					// from the package info.
					String packageName = uri.getQueryParameter("id");
					// For a package that is not installed, getPackageInfo throws; the error is
					// printed and nothing starts.
					PackageInfo pi = m_activity.getPackageManager().getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
					if (pi.activities.length > 0) {
						Intent i =  new Intent(Intent.ACTION_MAIN);
						String activityName = m_activity.getString(m_activity.getResourceInterface().getDefaultActivityId());
						i.setClassName(pi.packageName, activityName);
						// NEW_TASK starts the other app in a task of its own.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						m_activity.startActivity(i);
					}
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
			else if (uri.getScheme().equalsIgnoreCase("market")) {
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				m_activity.startActivity(i);
			}
			else if (uri.getScheme().equalsIgnoreCase("mailto")) {
				// The URL is parsed again as MailTo to get the to, cc, subject and body. A missing
				// cc gives a null extra instead of a one-element array.
				MailTo mt = MailTo.parse(url);
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra (android.content.Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
				i.putExtra (android.content.Intent.EXTRA_CC, mt.getCc() == null ? null : new String[] { mt.getCc() });
				i.putExtra (android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
				i.putExtra (android.content.Intent.EXTRA_TEXT, mt.getBody());
				i.setType ("message/rfc822");
				// A chooser lets the user pick the app to send with, and the rfc822 type matches
				// apps that handle email messages.
				m_activity.startActivity(Intent.createChooser(i, "Send an Email"));
			}
	    } catch (Exception e){
		}
	}
}
