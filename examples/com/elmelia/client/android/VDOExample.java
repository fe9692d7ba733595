package com.elmelia.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.StubServer;

/** A host app of the VDO ad library, run in Robolectric against the stub server's elmelia playlist. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VDOExample {

	/** The host: its own content with a VDOView banner below it. */
	public static class HostActivity extends Activity {
		VDOView banner;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView content = new TextView(this);
			content.setText("Host app content");
			layout.addView(content);
			banner = new VDOView(this);
			layout.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			setContentView(layout);
		}
	}

	@Test
	public void run() throws Exception {
		StubServer.startAsProxy();
		System.setProperty(AdUtil.PLAYLIST_URL_PROPERTY, "http://ads.elmelia.example/playlist.plist");
		// Robolectric's MediaPlayer plays any source as a 6 s video, prepared in 200 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 200));
		Application app = RuntimeEnvironment.getApplication();

		System.out.println("VDOActivity before VDO.initialize: finishing=" + open(VDO.AD_TYPE_PRE_APP_VIDEO).get().isFinishing());

		// Left by an earlier run: an expired playlist with one ad, and that ad's file.
		long now = System.currentTimeMillis() / 1000;
		AdDataStore store = new AdDataStore(app).open();
		store.insertAd(store.insertPlaylist(now - 60), "c000", "old", "banner", "http://ads.elmelia.example/files/old.png",
				null, "http://shop.elmelia.example/old", now - 3600, now - 60, "vdo_old.png", "-", 0);
		store.close();
		AdUtil.openOutputStream(app, "vdo_old.png").close();
		System.out.println("before the sync: expired ad banner old, ad folder " + Arrays.toString(AdUtil.getAdDirectory(app).list()));

		VDO.initialize("example-publisher", app);
		System.out.println("VDOActivity with an unknown ad type: finishing=" + open(0x1234).get().isFinishing());

		// No in-app ad (the stand-in's one lacks its landing URL "cu"): "Loading..." for 2 s, then it gives up.
		ActivityController<VDOActivity> waiting = open(VDO.AD_TYPE_IN_APP_VIDEO);
		Dialog loading = ShadowDialog.getLatestDialog();
		System.out.println("in-app video ad: dialog showing=" + loading.isShowing() + " \"" + shadowOf((ProgressDialog) loading).getMessage() + "\"");
		shot(loading.getWindow().getDecorView(), "loading");
		settle(2500);
		System.out.println("in-app video ad: dialog showing=" + loading.isShowing() + " finishing=" + waiting.get().isFinishing());
		close(waiting);

		// Pre-app video ad: shown once the syncer has its file (with "Loading..." until then).
		ActivityController<VDOActivity> video = open(VDO.AD_TYPE_PRE_APP_VIDEO);
		VideoAd ad = (VideoAd) video.get().helper;
		for (int i = 0; i < 40 && ad.videoView == null; i++)
			settle(100);
		createSurface(ad.videoView);
		settle(500);
		System.out.println("video ad: " + text(video.get().getWindow().getDecorView()) + " playing=" + ad.videoView.isPlaying());
		sync(app);

		settle(AdUtil.skipDelaySeconds.get() * 1000 + 300);
		System.out.println("video ad after " + AdUtil.skipDelaySeconds.get() + " s: " + text(video.get().getWindow().getDecorView()));
		shot(video.get().getWindow().getDecorView(), "video");
		tap(video.get(), ad.videoView);
		System.out.println("video ad: tap -> playing=" + ad.videoView.isPlaying());
		tap(video.get(), ad.videoView);
		System.out.println("video ad: tap -> playing=" + ad.videoView.isPlaying());
		video.pause().stop();
		System.out.println("video ad: screen off -> playing=" + ad.videoView.isPlaying());
		video.restart().resume();
		settle(100);
		System.out.println("video ad: screen on -> playing=" + ad.videoView.isPlaying());
		ad.views.get("bLearnMore").performClick();
		System.out.println("video ad: Learn more opens " + shadowOf(video.get()).getNextStartedActivity().getData());
		for (int i = 0; i < 80 && !video.get().isFinishing(); i++)
			settle(100);
		System.out.println("video ad: played to its end, finishing=" + video.get().isFinishing());
		close(video);

		// The same ad again, skipped once Skip is enabled.
		video = open(VDO.AD_TYPE_PRE_APP_VIDEO);
		ad = (VideoAd) video.get().helper;
		createSurface(ad.videoView);
		settle(AdUtil.skipDelaySeconds.get() * 1000 + 300);
		ad.views.get("bSkip").performClick();
		System.out.println("video ad: Skip -> finishing=" + video.get().isFinishing());
		close(video);

		// Web ad: the full-screen page the host names (a page the stand-in serves); Back walks its history, then closes it.
		ActivityController<VDOActivity> web = open(VDO.AD_TYPE_WEB_VIEW, "http://ads.elmelia.example/promo/autumn.html");
		WebView page = find(web.get().getWindow().getDecorView(), WebView.class);
		System.out.println("web ad: loads " + shadowOf(page).getLastLoadedUrl());
		shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
		// The host's part: a tap on a link of the page, as the web engine would report it.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.adnet.example/offer");
		shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
		System.out.println("web ad: link -> " + shadowOf(page).getLastLoadedUrl());
		web.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		System.out.println("web ad: Back -> goBack calls=" + shadowOf(page).getGoBackInvocations() + " finishing=" + web.get().isFinishing());
		web.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		System.out.println("web ad: Back -> finishing=" + web.get().isFinishing());
		close(web);

		// Banner: a new ad every bannersec seconds. Its 3D flip runs, but Robolectric draws android.graphics.Camera
		// as no turn, so the shots show each banner once flipped in.
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		String shown = null;
		AdInfo last = null;
		for (int i = 0, n = 0; i < 600 && n < 2; i++) {
			settle(50);
			AdInfo current = host.banner.currentAd;
			if (current != null && current != last && host.banner.getAnimation() != null
					&& host.banner.getAnimation().hasEnded() && host.banner.getChildCount() == 1) {
				last = current;
				System.out.println("banner shows " + current.canvasUrl);
				if (!current.canvasUrl.equals(shown))
					shot(host.getWindow().getDecorView(), "banner-" + (++n));
				shown = current.canvasUrl;
			}
		}
		long t = SystemClock.uptimeMillis();
		host.banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 20, 0));
		System.out.println("banner: tap opens " + shadowOf(host).getNextStartedActivity().getData());
		settle(500);

		for (String request : StubServer.requests())
			if (request.contains("track.elmelia.example"))
				System.out.println("tracker received: " + request);
	}

	/** Starts VDOActivity for an ad type; like Android, one that finishes in onCreate goes no further. */
	static ActivityController<VDOActivity> open(int adType, String... url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VDOActivity.class)
				.putExtra(VDO.INTENT_EXTRA_KEY_AD_TYPE, adType).putExtra(VDO.INTENT_EXTRA_KEY_URL, url.length > 0 ? url[0] : null);
		ActivityController<VDOActivity> controller = Robolectric.buildActivity(VDOActivity.class, intent).create();
		return controller.get().isFinishing() ? controller : controller.start().resume().visible();
	}

	/** Like Android after finish(): the activity is paused, stopped and destroyed. */
	static void close(ActivityController<VDOActivity> controller) {
		if (controller.get().isFinishing())
			controller.pause().stop().destroy();
	}

	/** Prints what the syncer stored and downloaded. */
	static void sync(Application app) {
		AdDataStore store = new AdDataStore(app).open();
		Cursor ads = store.getAllAds();
		while (ads.moveToNext())
			System.out.println("sync: stored ad " + ads.getString(ads.getColumnIndex("adType")) + " "
					+ ads.getString(ads.getColumnIndex("adid")) + " file " + ads.getString(ads.getColumnIndex("localFile")));
		ads.close();
		store.close();
		System.out.println("sync: ad folder " + Arrays.toString(AdUtil.getAdDirectory(app).list()));
		for (String request : StubServer.requests())
			if (request.contains("ads.elmelia.example"))
				System.out.println("sync: server got " + request);
	}

	/** The host's part: Robolectric creates no surface, so the run reports one as Android would. */
	static void createSurface(VideoPlayer player) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(player)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
	}

	static void tap(Activity activity, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
	}

	/** Lets real time pass for the library's timers and threads, and as much time on the UI thread. */
	static void settle(long ms) throws InterruptedException {
		for (long done = 0; done < ms; done += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static String text(View view) {
		if (view instanceof Button)
			return "[" + ((Button) view).getText() + (view.isClickable() ? "" : " (off)") + "]";
		String text = view instanceof VideoPlayer ? "[video]" : "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text += text(((ViewGroup) view).getChildAt(i));
		return text;
	}

	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	static void shot(View root, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/elmelia-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
