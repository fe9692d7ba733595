package com.sysatro.profootball;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;

import com.sysatro.service.WidgetService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

/**
 * The started app for the screens tests: binds WidgetService as Android does, starts the activity,
 * lets the WebView engine finish the widget's page, and calls the objects the page script got.
 */
class ScreensApp {
	static final String IMAGES = "http://images.sysatro.example/";
	final ActivityController<SysatroTestActivity> controller;
	final SysatroTestActivity activity;
	final WebView webView;

	ScreensApp() throws Exception {
		StubServer.startAsProxy();
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, WidgetService.class);
		WidgetService service = Robolectric.buildService(WidgetService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetService.class), service.onBind(bind));
		BitmapFactory.decodeFile("stubs/data/ecn.t0.tiles.virtualearth.net/_any"); // see MapRun.start
		controller = Robolectric.buildActivity(SysatroTestActivity.class).setup();
		activity = controller.get();
		idle();
		webView = activity.getWebView();
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
		idle();
		// one of the widget's own files
		File image = new File(activity.getFilesDir(), "content/images/crowd.png");
		image.getParentFile().mkdirs();
		Files.copy(new File("stubs/data/images.sysatro.example/crowd.png").toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Calls a method of the object handed to page script under this name. */
	Object call(String object, String method, Object... args) throws Exception {
		Object target = shadowOf(webView).getJavascriptInterface(object);
		for (Method m : target.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				Object result = m.invoke(target, args);
				idle();
				return result;
			}
		throw new NoSuchMethodException(object + "." + method);
	}

	/** The last URL the app gave the main WebView, e.g. a javascript: callback. */
	String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The options menu as it opens. */
	RoboMenu menu() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	void choose(String title) {
		MenuItem item = menu().findMenuItem(title);
		activity.onOptionsItemSelected(item);
		idle();
	}

	/** Ends the activity, which drops the location singleton with its listeners. */
	void destroy() {
		controller.pause().stop().destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
