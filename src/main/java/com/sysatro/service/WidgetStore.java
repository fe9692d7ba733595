/*
 * Lets callers use one RecordStore as strings through the IWidgetStore stub. Each string is
 * converted to bytes with the platform default charset on the way in and back to a string on the
 * way out. Failures never reach the caller: addRecord then returns -1, getRecord returns null, and
 * deleteRecord, setRecord and close do nothing. getRecordIds returns the record IDs as a JSON
 * array string. enumerateRecords hands the same store to a WidgetStoreEnum for step-by-step
 * reading.
 */
package com.sysatro.service;

import android.os.DeadObjectException;

import com.sysatro.IWidgetStore;
import com.sysatro.IWidgetStoreEnum;

import org.json.JSONArray;

public class WidgetStore extends IWidgetStore.Stub
{
	private static final String TAG = "com.sysatro.service.WidgetStore";
	
	private RecordStore m_rs;
	
	public WidgetStore(RecordStore rs)
	{
		m_rs = rs;
	}
	
	public RecordStore getRecordStore()
	{
		return m_rs;
	}
	
	public int addRecord(String data)
		throws DeadObjectException
	{
		int id = -1;
		
		try
		{
			byte[] buffer = data.getBytes();
			id = m_rs.addRecord(buffer, 0, buffer.length);			
		}
		catch (Exception e)
		{
		}
		
		return id;
	}
	
	public void deleteRecord(int id)
		throws DeadObjectException
	{
		try
		{
			m_rs.deleteRecord(id);
		}
		catch (Exception e)
		{
		}
	}
	
	public String getRecord(int id)
		throws DeadObjectException
	{
		String record = null;
		
		try
		{
			// Decoding uses the default charset, matching addRecord and setRecord, so stored text
			// reads back unchanged only on a device with the same default.
			record = new String(m_rs.getRecord(id));
		}
		catch (Exception e)
		{
		}
		
		return record;
	}
	
	public void setRecord(int id, String data)
		throws DeadObjectException
	{
		try
		{
			byte[] buffer = data.getBytes();
			m_rs.setRecord(id, buffer, 0, buffer.length);
		}
		catch (Exception e)
		{
		}
	}
	
	public int getNumRecords()
		throws DeadObjectException
	{
		return m_rs.getNumRecords();
	}
	
	public String getRecordIds()
	{
		JSONArray ja = new JSONArray();
		
		try
		{
			RecordEnumeration re = m_rs.enumerateRecords(null, null, true);
		
			while (re.hasNextElement())
			 	ja.put(re.nextRecordId());
		}
		catch (Exception e) {}
		
		// If enumeration fails partway, the IDs gathered so far are still returned, which is "[]"
		// when the failure comes first.
		return ja.toString();
	}
	
	public IWidgetStoreEnum enumerateRecords()
		throws DeadObjectException		
	{
		return new WidgetStoreEnum(m_rs);
	}
	
	public void close()
		throws DeadObjectException
	{
		try
		{
			m_rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
