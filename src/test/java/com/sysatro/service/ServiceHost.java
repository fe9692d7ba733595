package com.sysatro.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.sysatro.IWidgetService;
import com.sysatro.IWidgetServiceListener;
import com.sysatro.profootball.SysatroTestActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs WidgetService in a test as the app does (created, bound, a listener set), starts the app's
 * activity on it, and restarts both as a new process would: static state gone, files kept.
 */
final class ServiceHost {
	static final List<String> events = new ArrayList<String>();
	static ServiceController<WidgetService> service;
	static ActivityController<SysatroTestActivity> activity;

	static IWidgetService start() throws Exception {
		RecordStore.s_manifest = null;
		for (Class<?> c : new Class<?>[] { Cookies.class, Cache.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("m_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		events.clear();
		activity = null;
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, WidgetService.class);
		service = Robolectric.buildService(WidgetService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetService.class), service.get().onBind(bind));
		IWidgetService ws = IWidgetService.Stub.asInterface(service.get().onBind(bind));
		ws.setWidgetServiceListener(new IWidgetServiceListener.Stub() {
			public void onWidgetInstallStart() {
				events.add("start");
			}

			public void onWidgetInstallFile(String path) {
				events.add(new File(path).getName());
			}

			public void onWidgetUninstall(String widgetId) {
				events.add("uninstall " + widgetId);
			}
		});
		return ws;
	}

	/** The app's activity binds the running service and loads the unpacked widget. */
	static SysatroTestActivity startActivity() {
		BitmapFactory.decodeFile("stubs/data/ecn.t0.tiles.virtualearth.net/_any"); // as MapRun.start does, before the tile threads
		activity = Robolectric.buildActivity(SysatroTestActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return activity.get();
	}

	static IWidgetService restart() throws Exception {
		if (activity != null)
			activity.pause().stop().destroy();
		service.destroy();
		return start();
	}

	static File file(String path) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
	}
}
