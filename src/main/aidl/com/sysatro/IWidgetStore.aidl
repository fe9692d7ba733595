package com.sysatro;

import com.sysatro.IWidgetStoreEnum;

/** A widget's record store. */
interface IWidgetStore {
	int addRecord(String data);
	void deleteRecord(int id);
	String getRecord(int id);
	void setRecord(int id, String data);
	int getNumRecords();
	String getRecordIds();
	IWidgetStoreEnum enumerateRecords();
	void close();
}
