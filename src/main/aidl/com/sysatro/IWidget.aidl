package com.sysatro;

import com.sysatro.IWidgetStore;

/** A loaded widget: its config.xml metadata, content, stores and settings. */
interface IWidget {
	String getPlusId();
	String getVerName();
	String getVerMajor();
	String getVerMinor();
	List<String> getFeatures();
	String getId();
	String getName();
	String getDesc();
	String getAuthorName();
	String getAuthorUrl();
	String getAuthorEmail();
	String getIcon();
	String getContent();
	String getContentPath();
	String getBaseUrl();
	String getContentUrl();
	String getIndexHTML();
	String getUpdateUrl();
	IWidgetStore openStore(String name);
	void deleteStore(String name);
	boolean storeExists(String name);
	String listStores();
	void setSetting(String name, String value);
	String getSetting(String name);
	void removeSetting(String name);
	String getSubscriberType();
}
