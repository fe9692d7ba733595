package com.sysatro;

/** Told by the widget service as a widget is installed or uninstalled. */
interface IWidgetServiceListener {
	void onWidgetInstallStart();
	void onWidgetInstallFile(String path);
	void onWidgetUninstall(String widgetId);
}
