/*
 * Drives a host Activity that embeds an AdKit banner through a fixed script under Robolectric,
 * with HTTP going through StubServer as a proxy, printing checkpoints labelled D1 to D15 and
 * writing PNG screenshots under target/. The host both creates the AdKit in onCreate and acts as
 * its delegate, forwarding pause and resume to it. Time passes through settle, which sleeps real
 * time so background fetches finish and then idles the main looper to run what they posted;
 * flipTime first jumps the UI clock by 8 s. Order matters: a location fix comes before getAd, the
 * page Activity is built from the intent captured after the banner tap, and newProcess clears the
 * singletons before each fresh launch.
 */
package com.mividor.mobile.adkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mividor.mobile.adkit.ui.AdKitActivity;
import com.mividor.mobile.adkit.ui.AdView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** A host app of the AdKit library, run in Robolectric against the stub server; walks through its jobs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdKitExample
{
	/** The host: an Activity that shows the AdKit banner above its own content. */
	public static class HostActivity extends Activity implements AdKitDelegate
	{
		/**
		 * Set in onCreate and used by the lifecycle overrides and by the run, so onPause and
		 * onResume rely on onCreate having run first.
		 */
		AdKit mAdKit;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			// The banner view is added before the TextView, so in the vertical layout it sits
			// above the host content.
			mAdKit = AdKit.createAdKit(this);
			layout.addView(mAdKit.getAdView());
			TextView content = new TextView(this);
			content.setText("Host app content");
			layout.addView(content);
			setContentView(layout);
		}

		/**
		 * Forwarding pause lets the D13 check read the impressions AdKit keeps in preferences
		 * right after the host is paused.
		 */
		@Override
		protected void onPause() { super.onPause(); mAdKit.pause(); }
		@Override
		protected void onResume() { super.onResume(); mAdKit.resume(); }
		/**
		 * Returns the Activity itself, so any code that asks this host for its application context
		 * gets this Activity instance.
		 */
		@Override
		public Context getApplicationContext() { return this; }
		/**
		 * The delegate callbacks only print, so the output shows when the library calls back and
		 * in what order.
		 */
		public void getAdSucceeded() { System.out.println("host: getAdSucceeded"); }
		public void getAdFailed() { System.out.println("host: getAdFailed"); }
		public void fullScreenViewActivated() { System.out.println("host: fullScreenViewActivated"); }
		public void fullScreenViewClosed() { System.out.println("host: fullScreenViewClosed"); }
		public String getPartnerID() { return "example-partner"; }
		public String getSiteID() { return "example-site"; }
		/**
		 * No targeting parameters are given.
		 */
		public Hashtable<String, Integer> getTargetingParameters() { return null; }
	}

	@Test
	public void run() throws Exception
	{
		StubServer.startAsProxy();
		// setup runs create, start, resume and visible; the focus change is reported as Android
		// would for a shown window.
		ActivityController<HostActivity> hostController = Robolectric.buildActivity(HostActivity.class).setup().windowFocusChanged(true);
		HostActivity host = hostController.get();
		settle();
		// Mode 0 is MODE_PRIVATE; prints null when no config has been stored under this key yet.
		System.out.println("D1 config cached: " + host.getPreferences(0).getString("adkit.config.info", null));
		print("D2 initial banner", host.mAdKit.getAdView());
		shot(host, "initial");

		System.out.println("D3 getAd without a location fix:");
		// This first request runs before any location has been simulated, so its output shows the
		// no-fix case.
		host.mAdKit.getAdWithNotification();
		settle();
		System.out.println("D3/D6 location fix, then getAd:");
		fix(host, 39.7990, -89.6440);
		host.mAdKit.getAdWithNotification();
		settle();
		print("D3 banner", host.mAdKit.getAdView());
		shot(host, "banner");
		// Two rounds, each moving the UI clock 8 s and then waiting for the fetches that the flip
		// starts.
		for (int i = 0; i < 2; i++)
		{
			flipTime();
			print("D4 banner after 8 s", host.mAdKit.getAdView());
		}
		shot(host, "cycled");

		System.out.println("D7 banner tap:");
		// The click is expected to start an Activity; getNextStartedActivity pops that intent and
		// returns null if none was started, which would throw at the next line.
		AdKitHelper.getInstance().getCurrentBanner().performClick();
		Intent pageIntent = shadowOf(host).getNextStartedActivity();
		System.out.println("D7 started: " + pageIntent.getComponent().getClassName());
		// The host loses focus and pauses as it would when the page covers it, which calls
		// mAdKit.pause through onPause.
		hostController.windowFocusChanged(false).pause();
		System.out.println("D13 impressions kept on pause: " + host.getPreferences(0).getString("adkit.tracking.info", null));
		// The page is built from the intent the banner tap produced, so it gets whatever extras
		// the library put in it.
		ActivityController<AdKitActivity> pageController = Robolectric.buildActivity(AdKitActivity.class, pageIntent).setup();
		AdKitActivity page = pageController.get();
		settle();
		System.out.println("D15 isInFullScreenMode: " + host.mAdKit.isInFullScreenMode());
		print("D8 more-info page", page.getWindow().getDecorView());
		shot(page, "page");

		// Child 0 of the content frame is the page's root; child 3 of that is taken as the
		// ScrollView, so a change in the page layout order breaks these indexes.
		ViewGroup pageView = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup listings = (ViewGroup) ((ScrollView) pageView.getChildAt(3)).getChildAt(0);
		System.out.println("D9 tap the first row:");
		listings.getChildAt(0).performClick();
		settle();
		print("D9 more-info page", page.getWindow().getDecorView());
		shot(page, "row");
		// The cast assumes that after the tap on row 0 the second child of the listings is an
		// AdView.
		AdView detail = (AdView) listings.getChildAt(1);
		Drawable image = detail.getBannerImage().getDrawable();
		System.out.println("D14 listing image shown: " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());

		System.out.println("D10 Call:");
		// DOWN and UP are split around the screenshot so the pressed state of the button is
		// captured; 5,5 is inside the button in its own coordinates.
		detail.getCallButton().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shot(page.getWindow().getDecorView(), "pressed");
		detail.getCallButton().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		settle();
		// Returns the most recently shown AlertDialog, or null if none was shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("D10 dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		shot(dialog.getWindow().getDecorView(), "call");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		System.out.println("D10 started: " + started(page));
		// Pausing first, then an off-hook and an idle call state through the shadow
		// TelephonyManager, reproduces a call that starts and ends while the page is in the
		// background.
		pageController.pause();
		TelephonyManager phone = (TelephonyManager) page.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		settle();
		System.out.println("D10 call ended, started: " + started(page));
		pageController.resume();

		System.out.println("D11 Maps & More:");
		detail.getMoreInfoButton().performClick();
		settle();
		System.out.println("D11 started: " + started(page));

		System.out.println("D12 Back:");
		// After Back the order follows Android: the page pauses, the host resumes and regains
		// focus, and only then is the page stopped and destroyed.
		page.onBackPressed();
		pageController.pause();
		hostController.resume().windowFocusChanged(true);
		pageController.stop().destroy();
		System.out.println("D15 isInFullScreenMode: " + host.mAdKit.isInFullScreenMode());
		flipTime();
		print("D12 banner after 8 s", host.mAdKit.getAdView());

		System.out.println("D5/D13 auto-refresh (the next category; impressions reported):");
		// After this each 8 s flip is also an auto-refresh; three rounds are printed.
		host.mAdKit.startAdAutoRefresh();
		for (int i = 0; i < 3; i++)
		{
			flipTime();
			print("D5 banner after 8 s", host.mAdKit.getAdView());
		}
		shot(host, "refreshed");
		System.out.println("D6 the fix moves:");
		fix(host, 39.7800, -89.6500);
		settle();

		System.out.println("D1 a new launch within the slot reuses the cached config:");
		newProcess();
		HostActivity again = Robolectric.buildActivity(HostActivity.class).setup().get();
		settle();
		print("D2 initial banner", again.mAdKit.getAdView());

		System.out.println("D1 a new launch with no cache and the config host down:");
		// getPreferences is keyed by the Activity class, so clearing them here also empties what
		// the next HostActivity reads.
		again.getPreferences(0).edit().clear().commit();
		newProcess();
		String port = System.getProperty("http.proxyPort");
		// Port 0 binds a free port that is closed again when the try ends, so the proxy then
		// points at a port with nothing listening and connections are refused.
		try (ServerSocket down = new ServerSocket(0))
		{
			System.setProperty("http.proxyPort", String.valueOf(down.getLocalPort()));
		}
		HostActivity fallback = Robolectric.buildActivity(HostActivity.class).setup().get();
		settle();
		// The proxy port is restored only after settle, so every fetch started during the fallback
		// launch sees the closed port.
		System.setProperty("http.proxyPort", port);
		print("D2 initial banner (defaults)", fallback.mAdKit.getAdView());
		fix(fallback, 39.7990, -89.6440);
		// Unlike the earlier calls this uses getAd rather than getAdWithNotification.
		fallback.mAdKit.getAd();
		settle();
		print("D3 banner (defaults)", fallback.mAdKit.getAdView());
		shot(fallback, "defaults");
	}

	/** AdKit is one per process: forget it as a new process of the host would start. */
	static void newProcess() throws Exception
	{
		for (Class<?> c : new Class<?>[] { AdKit.class, AdKitHelper.class })
		{
			// Each class keeps its single instance in a static field named _instance; set(null,
			// null) works because the field is static.
			Field instance = c.getDeclaredField("_instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	static void fix(Activity host, double latitude, double longitude)
	{
		LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
		// The first provider the LocationManager lists is used; an empty list would throw here.
		Location location = new Location(manager.getAllProviders().get(0));
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// Both the wall-clock time and the elapsed-realtime stamp are set so the fix reads as
		// current.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(location);
		// Runs the listener callbacks that the simulated location posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the listing display time pass, then the fetches it starts. */
	static void flipTime() throws InterruptedException
	{
		// idleFor moves Robolectric's UI clock 8 s at once without waiting, running every task
		// that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		settle();
	}

	/** Lets the background fetches finish and runs what they posted to the UI thread. */
	static void settle() throws InterruptedException
	{
		// Eight rounds of 100 ms give about 800 ms of real time, idling the looper after each
		// round.
		for (int i = 0; i < 8; i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void print(String label, View view)
	{
		StringBuilder text = new StringBuilder();
		collect(view, text);
		System.out.println(label + ":" + text);
	}

	static void collect(View view, StringBuilder text)
	{
		// An invisible view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only the flipper's current child is collected, so the text is what the banner shows now
		// and not every page.
		if (view instanceof android.widget.ViewFlipper)
			view = ((android.widget.ViewFlipper) view).getCurrentView();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(" [").append(((TextView) view).getText()).append("]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}

	static String started(Activity activity)
	{
		// Pops the next started intent; null here would throw on the next line.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getAction() + " " + intent.getData() + " " + intent.getComponent() + " flags=" + intent.getFlags();
	}

	static void shot(Activity activity, String name) throws Exception
	{
		shot(activity.getWindow().getDecorView(), name);
	}

	static void shot(View root, String name) throws Exception
	{
		// Bitmap.createBitmap throws for a width or height of 0, so the root must already be laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, since FileOutputStream does not create it.
		try (FileOutputStream out = new FileOutputStream("target/adkit-" + name + ".png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/adkit-" + name + ".png");
	}
}
