package com.mividor.mobile.adkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.mividor.mobile.adkit.ui.AdBannerView;
import com.mividor.mobile.adkit.ui.AdBasicView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.StubServer;

/** The tests' host app: an Activity that shows the AdKit banner, and helpers to drive it. */
public class AdKitHost extends Activity implements AdKitDelegate
{
	static final List<String> sEvents = new ArrayList<>();
	static int sFirstRequest;
	AdKit mAdKit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		mAdKit = AdKit.createAdKit(this);
		layout.addView(mAdKit.getAdView());
		setContentView(layout);
	}

	@Override
	public Context getApplicationContext() { return this; }
	public void getAdSucceeded() { sEvents.add("succeeded"); }
	public void getAdFailed() { sEvents.add("failed"); }
	public void fullScreenViewActivated() { sEvents.add("activated"); }
	public void fullScreenViewClosed() { sEvents.add("closed"); }
	public String getPartnerID() { return "test-partner"; }
	public String getSiteID() { return "test-site"; }
	public Hashtable<String, Integer> getTargetingParameters() { return null; }

	/** Starts the host as a new process would (no AdKit yet, nothing tracked); returns once the banner shows. */
	static AdKitHost launch() throws Exception
	{
		reset();
		AdKitHost host = Robolectric.buildActivity(AdKitHost.class).setup().windowFocusChanged(true).get();
		waitFor(() -> shown(host) != null);
		return host;
	}

	static void reset() throws Exception
	{
		for (Class<?> c : new Class<?>[] { AdKit.class, AdKitHelper.class })
		{
			Field instance = c.getDeclaredField("_instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		forgetImpressions();
		StubServer.startAsProxy();
		sEvents.clear();
		sFirstRequest = StubServer.requests().size();
	}

	/** Empties the tracker's memory, leaving what was persisted. */
	static void forgetImpressions() throws Exception
	{
		Field info = ImpressionTracker.class.getDeclaredField("mTrackingInfo");
		info.setAccessible(true);
		((Hashtable<?, ?>) info.get(ImpressionTracker.getInstance())).clear();
	}

	/** Launches, gives a fix, waits for the city and gets an ad; returns once the banner shows the first listing. */
	static AdKitHost showAd() throws Exception
	{
		AdKitHost host = launch();
		fix(39.799, -89.644);
		waitFor(() -> AdKitHelper.getInstance().getCurrentCity() != null);
		host.mAdKit.getAd();
		waitFor(() -> shown(host) instanceof AdBannerView);
		return host;
	}

	/** Gives a fix through the provider AdKit listens to. */
	static void fix(double latitude, double longitude)
	{
		AdKitExample.fix(AdKitHelper.getInstance().getParentActivity(), latitude, longitude);
	}

	/** Lets one listing's display time pass. */
	static void flip()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
	}

	/** The banner AdKit's view shows: the initial banner or the listings banner. */
	static View shown(AdKitHost host)
	{
		ViewGroup frame = (ViewGroup) host.mAdKit.getAdView();
		return frame.getChildCount() == 0 ? null : ((ViewFlipper) frame.getChildAt(0)).getCurrentView();
	}

	static String shownName(AdKitHost host)
	{
		return ((AdBasicView) ((AdBannerView) shown(host)).getFlipper().getCurrentView()).getName().getText().toString();
	}

	static String caption(AdKitHost host)
	{
		return ((AdBannerView) shown(host)).getCategoryCaption().getText().toString();
	}

	static String saved(Activity host, String key)
	{
		return host.getPreferences(MODE_PRIVATE).getString(key, null);
	}

	/** Runs the UI thread's work until the background fetches bring the condition about. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 250; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out; requests: " + requests());
	}

	/** The requests the stand-in got since the launch. */
	static List<String> requests()
	{
		List<String> all = StubServer.requests();
		return all.subList(sFirstRequest, all.size());
	}

	static boolean requested(String part)
	{
		return requests().stream().anyMatch(r -> r.contains(part));
	}
}
