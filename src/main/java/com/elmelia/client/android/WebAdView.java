/*
 * Shows a full-screen web view for the URL passed in the launching intent, falling back to a fixed
 * address when none is given. Links open inside the same view, and the back key walks its history
 * before closing the activity. The lifecycle hooks and the dialog factory do nothing.
 */
package com.elmelia.client.android;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

final class WebAdView extends AdActivityHandler {

	private WebView webView;

	@Override
	protected final void show() {

		
		// The window feature must be requested before setContentView at the end of this method, or
		// Android throws.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		activity.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		LinearLayout outerLayout = new LinearLayout(activity);
		outerLayout.setOrientation(LinearLayout.VERTICAL);
		outerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		outerLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		this.webView = new WebView(activity);
		this.webView.setWebViewClient(new LinkClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setBuiltInZoomControls(true);
		
		String url = activity.getIntent().getStringExtra(VDO.INTENT_EXTRA_KEY_URL);
		this.webView.loadUrl(url != null ? url : "http://www.adnet.example");

		outerLayout.addView(this.webView);
		this.activity.setContentView(outerLayout);
	}

	protected WebAdView(VDOActivity activity) {
		super(activity, AdType.banner);

	}

	private final class LinkClient extends WebViewClient {
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view,
				String url) {
			// Loading the URL in the same view and returning true keeps navigation inside this
			// WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	protected final void start() {
		
	}


	@Override
	protected final void destroy() {
		
	}


	@Override
	protected final void pause() {
		
	}


	@Override
	protected final void release() {
		
	}

	/*
	 * On going back will call webview.goBack() for backward naviagation within AdView(deep link) 
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			if (webView.canGoBack() == true) {
				webView.goBack();
			} else {
				activity.finish();
			}
			// Back is always reported as handled; every other key returns false.
			return true;
		}

		return false;
	}

	@Override
	protected final Dialog createDialog(int id) {
		
		switch(id)
		{
			
			// No dialogs are defined, so every id yields null.
			default:
				return null;
			
		}
		
	}

}
