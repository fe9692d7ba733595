package com.sysatro.profootball;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sysatro.service.WidgetService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/** Starts the app as Android would and lets its UI thread and worker threads run, for the map tests. */
class MapRun {
	static ActivityController<SysatroTestActivity> start() throws Exception {
		StubServer.startAsProxy();
		// Robolectric's native graphics look up their JNI classes on the first decode from a file;
		// done first on a tile thread, that has aborted the JVM at times: so it is done here first
		BitmapFactory.decodeFile("stubs/data/ecn.t0.tiles.virtualearth.net/_any");
		drain();
		// the map manager keeps its pins and panels in statics: a test starts as a new process would
		for (String name : new String[] {"me", "m_open_pin_menu", "m_open_settings_menu"}) {
			Field f = SysatroBingMap_MapManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, f.getType() == boolean.class ? (Object) false : null);
		}
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, WidgetService.class);
		WidgetService service = Robolectric.buildService(WidgetService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetService.class), service.onBind(bind));
		return Robolectric.buildActivity(SysatroTestActivity.class).setup();
	}

	/** Runs the UI thread, with time passing, until done holds; false after 10 s. */
	static boolean until(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			if (done.getAsBoolean())
				return true;
		}
		return false;
	}

	/** Lets the tile map's worker threads end, so none posts into the next test. */
	static void drain() throws InterruptedException {
		until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith("com.sysatro.profootball.SysatroBingMap_")));
		settle(20);
	}

	static void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		until(() -> System.currentTimeMillis() >= end);
	}

	/** A location fix from GPS, 2 s after the last one (the tile map asks for fixes 2 s apart). */
	static void fix(Context context, double lat, double lng) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		settle(50);
	}

	static void touch(View v, int action, float x, float y, long time) {
		v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, y, t);
		touch(v, MotionEvent.ACTION_UP, x, y, t + 50);
	}

	/** A finger moving by dx,dy in ten steps, ms apart; it flings, or rests 200 ms before it lifts. */
	static void drag(View v, int x, int y, int dx, int dy, int ms, boolean fling) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, y, t);
		for (int i = 1; i <= 10; i++)
			touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, t + i * ms);
		t += 10 * ms + (fling ? 0 : 200);
		touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy, t);
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy, t);
		settle(50);
	}

	/** What page script reaches: a public method of an object handed to the WebView. */
	static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
