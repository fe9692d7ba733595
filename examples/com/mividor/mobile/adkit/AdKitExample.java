package com.mividor.mobile.adkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mividor.mobile.adkit.ui.AdBannerView;

import java.io.FileOutputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/** A host app of the AdKit library, run in Robolectric against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdKitExample
{
	/** The host: an Activity that shows the AdKit banner above its own content. */
	public static class HostActivity extends Activity implements AdKitDelegate
	{
		AdKit mAdKit;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			mAdKit = AdKit.createAdKit(this);
			layout.addView(mAdKit.getAdView());
			TextView content = new TextView(this);
			content.setText("Host app content");
			layout.addView(content);
			setContentView(layout);
		}

		@Override
		public Context getApplicationContext() { return this; }
		public void getAdSucceeded() { System.out.println("host: getAdSucceeded"); }
		public void getAdFailed() { System.out.println("host: getAdFailed"); }
		public void fullScreenViewActivated() { System.out.println("host: fullScreenViewActivated"); }
		public void fullScreenViewClosed() { System.out.println("host: fullScreenViewClosed"); }
		public String getPartnerID() { return "example-partner"; }
		public String getSiteID() { return "example-site"; }
		public Hashtable<String, Integer> getTargetingParameters() { return null; }
	}

	@Test
	public void run() throws Exception
	{
		StubServer.startAsProxy();
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		LocationManager locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
		String provider = locationManager.getAllProviders().get(0);
		Location fix = new Location(provider);
		fix.setLatitude(39.7990);
		fix.setLongitude(-89.6440);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(fix);
		settle();
		host.mAdKit.getAd();
		settle();
		AdBannerView banner = AdKitHelper.getInstance().getCurrentBanner();
		print("banner", banner);
		shot(host, "banner");
	}

	/** Lets the background fetches finish and runs what they posted to the UI thread. */
	static void settle() throws InterruptedException
	{
		for (int i = 0; i < 10; i++)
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
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(" [").append(((TextView) view).getText()).append("]");
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collect(((android.view.ViewGroup) view).getChildAt(i), text);
	}

	static void shot(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/adkit-" + name + ".png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/adkit-" + name + ".png");
	}
}
