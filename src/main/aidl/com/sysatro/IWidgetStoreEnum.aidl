package com.sysatro;

/** Walks the records of a widget's record store. */
interface IWidgetStoreEnum {
	void destroy();
	boolean hasNextElement();
	String nextRecord();
	int nextRecordId();
}
