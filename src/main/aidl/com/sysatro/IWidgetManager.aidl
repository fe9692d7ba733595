package com.sysatro;

import com.sysatro.IWidget;
import com.sysatro.IXMLHttpRequest;

/** Installs, loads and uninstalls widgets; keeps the global settings. */
interface IWidgetManager {
	IWidget getWidgetById(String widgetId);
	String listWidgetIds();
	void installFromUpdate();
	void installFromAsset(String assetName);
	void installFromUrl(String location);
	void installFromExternal(String path);
	void installFromContentProvider(String authority);
	boolean uninstall(String widgetId);
	void checkForUpdate(IWidget widget);
	void setGlobalSetting(String name, String value);
	String getGlobalSetting(String name);
	void removeGlobalSetting(String name);
	IXMLHttpRequest getXMLHttpRequest();
	IWidget loadFromBootstrap();
	IWidget loadFromUnpacked();
}
