/*
 * Checks the app's startup path under Robolectric. A WidgetService is created and registered so
 * that the activity's bind request reaches it, the activity is set up, and the main looper is
 * drained so the connection callbacks run. The test then inspects what the activity handed to its
 * WebView, comparing the page with the index.html installed under the app's files directory.
 * Finally it drives onPageFinished by hand to see the splash view give way to the web view.
 */
package com.sysatro.profootball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import com.sysatro.service.WidgetService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SysatroStartTest {
	@Test
	public void startBindsTheServiceAndGivesTheWebViewTheBundledWidget() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, WidgetService.class);
		WidgetService service = Robolectric.buildService(WidgetService.class, bind).create().get();
		// Without this registration the shadow application has no binder to hand back, so the
		// activity's bind would never connect and getWidgetService would not return the stub.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetService.class), service.onBind(bind));

		BitmapFactory.decodeFile("stubs/data/ecn.t0.tiles.virtualearth.net/_any"); // see MapRun.start
		SysatroTestActivity activity = Robolectric.buildActivity(SysatroTestActivity.class).setup().get();
		// Work posted to the main thread, such as the service connection callback, only runs when
		// the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(service.getWidgetServiceStub(), activity.getWidgetService());
		assertNotNull(service.getWidgetServiceListener());

		ShadowWebView webView = shadowOf(activity.getWebView());
		ShadowWebView.LoadDataWithBaseURL page = webView.getLastLoadDataWithBaseURL();
		assertEquals("content://com.sysatro.profootball.provider/index.html", page.baseUrl);
		assertTrue(page.data.startsWith("<script type='text/javascript' src='file:///android_asset/json.js'></script>\n"
				+ "<script type='text/javascript' src='file:///android_asset/widget_base.js'></script>\n"));
		String installed = new String(Files.readAllBytes(new File(app.getFilesDir(), "content/index.html").toPath()));
		// Line breaks are stripped from both strings, so the page only has to end with the
		// installed file's text however its lines are broken.
		assertTrue(page.data.replace("\n", "").endsWith(installed.replace("\n", "")));
		assertNotNull(webView.getJavascriptInterface("ISysatroListView"));

		View splash = activity.findViewById(R.id.splashLayout);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// Robolectric does not finish page loads by itself, so the client callback is called
		// directly and the looper is idled again to run what it posts.
		webView.getWebViewClient().onPageFinished(activity.getWebView(), page.baseUrl);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, splash.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webLayout).getVisibility());
	}
}
