package com.sysatro;

import com.sysatro.IMessage;
import com.sysatro.IWidgetManager;
import com.sysatro.IWidgetServiceListener;
import com.sysatro.IXMLHttpRequest;

/** The widget service, bound by the activity and handed to page script. */
interface IWidgetService {
	IWidgetManager getWidgetManager();
	void setWidgetServiceListener(IWidgetServiceListener serviceListener);
	IMessage getMessage();
	void postMessage(IMessage message);
	IXMLHttpRequest getXMLHttpRequest();
	String getDeviceInfo();
	String getLocationInfo();
	void pause();
	void resume();
	void playMedia(String location);
	void setLoggingFlag(int isLogging);
	void logDebug(String tag, String message);
	void logError(String tag, String message);
}
