package com.sysatro.profootball;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sysatro.service.WidgetService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

/**
 * Starts the widget runtime app in Robolectric, doing only what Android and the WebView engine
 * would: bind WidgetService, then finish loading the page the app gave the WebView. Prints what
 * shows and the page, and writes target/sysatro-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SysatroExample {
	@Test
	public void start() throws Exception {
		// the native map fetches tiles from its fixed host: the stand-in answers them
		StubServer.startAsProxy();

		// Android: the service the activity binds runs in the same process
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, WidgetService.class);
		WidgetService service = Robolectric.buildService(WidgetService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetService.class), service.onBind(bind));

		SysatroTestActivity activity = Robolectric.buildActivity(SysatroTestActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== splash, service bound: " + (activity.getWidgetService() != null));
		show(activity.findViewById(activity.getMainLayoutId()), "");
		screenshot(activity, "target/sysatro-splash.png");

		// the WebView engine: the page given is loaded
		WebView webView = activity.getWebView();
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		System.out.println("== page given to the WebView, base " + page.baseUrl + ":\n" + page.data);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== after the page finished loading (Robolectric's WebView draws no page)");
		show(activity.findViewById(activity.getMainLayoutId()), "");
		screenshot(activity, "target/sysatro-start.png");
	}

	private static void screenshot(SysatroActivity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== wrote " + file);
	}

	/** Prints the shown views, with their ids and texts. */
	private static void show(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
		if (view instanceof ViewGroup && !(view instanceof WebView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				show(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
