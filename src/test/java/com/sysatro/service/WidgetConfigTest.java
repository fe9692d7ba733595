/*
 * Builds Widget objects from config.xml text and checks what the IWidget stub reports, how a saved
 * widget is read back by id, and how the start page is assembled. ServiceHost.start resets shared
 * state before each test. parse goes through a Widget built from an in-memory stream, and the
 * saved form is read back through the constructor that takes an id.
 */
package com.sysatro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sysatro.IWidget;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {
	@Before
	public void start() throws Exception {
		ServiceHost.start();
	}

	static IWidget parse(String xml) throws IOException {
		return widget(xml).getWidgetStub();
	}

	static Widget widget(String xml) throws IOException {
		return new Widget(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void configXmlGivesTheWidgetsDescription() throws Exception {
		IWidget w = parse("<widget xmlns='http://www.w3.org/ns/widgets' xmlns:s='http://widget.sysatro.com/' id='com.example.w' version='2.3b'>"
				+ "<name>Scores</name><description>Live</description><author url='http://a.example/' email='d@a.example'>Desk</author>"
				+ "<icon src='i.png'/><content src='small.html' type='text/html; content-name=minimized'/><content src='index.html'/>"
				+ "<feature name='sysatro.maps' required='true'/><feature name='sysatro.camera' required='false'/>"
				+ "<feature name='sysatro.media' required='yes'/><s:ns id='com.example.plus'/><s:version major='2' minor='3'/>"
				+ "<s:update url='http://a.example/u'/><s:subscriber type='premium'/></widget>");
		// The s:ns id comes back as the plus id and the version text as given, while major and
		// minor come from s:version; the content is the entry without a type, not the minimized
		// one.
		assertEquals(Arrays.asList("com.example.plus", "com.example.w", "2.3b", "2", "3", "Scores", "Live", "Desk", "http://a.example/",
				"d@a.example", "index.html", "http://a.example/u", "premium"), Arrays.asList(w.getPlusId(), w.getId(), w.getVerName(),
				w.getVerMajor(), w.getVerMinor(), w.getName(), w.getDesc(), w.getAuthorName(), w.getAuthorUrl(), w.getAuthorEmail(),
				w.getContent(), w.getUpdateUrl(), w.getSubscriberType()));
		// Only features with required='true' are listed; 'false' and 'yes' are both left out.
		assertEquals(Arrays.asList("sysatro.maps"), w.getFeatures());
		// The icon path is resolved against content/ under the app's files directory.
		assertEquals(ServiceHost.file("content/i.png").getPath(), w.getIcon());
		// The third line of the page is the script for the one required feature, following the two
		// base scripts that begin every page.
		assertEquals("<script type='text/javascript' src='file:///android_asset/sysatro_maps.js'></script>",
				w.getIndexHTML().split("\n")[2]);
	}

	@Test
	public void whatConfigXmlLeavesOutIsEmptyAndBrokenXmlIsRefused() throws Exception {
		IWidget w = parse("<widget id='com.example.w'><content src='index.html'/></widget>");
		// Elements left out come back as empty strings, not null, and the subscriber type defaults
		// to "free".
		assertEquals(Arrays.asList("com.example.w", "", "", "", "free"),
				Arrays.asList(w.getId(), w.getName(), w.getAuthorUrl(), w.getUpdateUrl(), w.getSubscriberType()));
		// Mismatched tags make the constructor throw IOException.
		assertThrows(IOException.class, () -> parse("<widget id='x'><name>Scores</widget>"));
	}

	@Test
	public void aSavedWidgetComesBackWithItsAdProviders() throws Exception {
		widget("<widget xmlns:s='http://widget.sysatro.com/' id='com.example.ads'><content src='index.html'/>"
				+ "<s:adprovider name='admob' pubid='p1' siteid='s1'/></widget>").save();
		Widget back = new Widget(RuntimeEnvironment.getApplication(), "com.example.ads");
		// The field is read by reflection; it maps each provider name to a map of that provider's
		// attributes, so pubid p1 must survive the save and the reload.
		Field f = Widget.class.getDeclaredField("m_hashAdProviders");
		f.setAccessible(true);
		assertEquals("p1", ((Map<?, ?>) ((Map<?, ?>) f.get(back)).get("admob")).get("pubid"));
	}

	@Test
	public void aWidgetNamedOnlyThroughNsIsSavedWholeAndUninstalls() throws Exception {
		// With no id attribute the widget is saved and found again under its ns id, while its own
		// id reads as empty.
		Widget noId = widget("<widget xmlns:s='http://widget.sysatro.com/'><content src='index.html'/><s:ns id='com.example.noid'/></widget>");
		noId.save();
		IWidget w = new Widget(RuntimeEnvironment.getApplication(), "com.example.noid").getWidgetStub();
		assertEquals(Arrays.asList("", "index.html", "free"), Arrays.asList(w.getId(), w.getContent(), w.getSubscriberType()));
		assertTrue(noId.uninstall());
	}

	@Test
	public void contentFoundNowhereGivesNoBaseUrlAndAPageOfTheScriptsAlone() throws Exception {
		IWidget w = parse("<widget id='com.example.w'><content src='missing.html'/></widget>");
		// When the content file exists nowhere, both URLs are null and the page holds only the
		// base scripts.
		assertNull(w.getContentUrl());
		assertNull(w.getBaseUrl());
		assertTrue(w.getIndexHTML().endsWith("widget_base.js'></script>\n"));
	}
}
