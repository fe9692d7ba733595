/*
 * Steps through the records of one RecordStore for callers of the IWidgetStoreEnum stub. If
 * creating the enumeration or reading the next record throws anything, a DeadObjectException is
 * thrown in its place, so callers see only that one error type. Records are returned as strings
 * decoded with the default charset.
 */
package com.sysatro.service;

import android.os.DeadObjectException;

import com.sysatro.IWidgetStoreEnum;

public class WidgetStoreEnum extends IWidgetStoreEnum.Stub
{
	private static final String TAG = "com.sysatro.service.WidgetStoreEnum";
	
	private RecordStore m_rs;
	private RecordEnumeration m_re;
	
	public WidgetStoreEnum(RecordStore rs)
		throws DeadObjectException
	{
		m_rs = rs;
		
		try
		{
			m_re = rs.enumerateRecords(null, null, false);			
		}
		catch (Exception e)
		{
			throw new DeadObjectException();
		}
	}
	
	public void destroy()
		throws DeadObjectException
	{
		m_re.destroy();
	}
	
	public boolean hasNextElement()
		throws DeadObjectException
	{
		return m_re.hasNextElement();
	}
	
	public String nextRecord()
		throws DeadObjectException
	{
		try
		{
			return new String(m_re.nextRecord());
		}
		catch (Exception e)
		{
			throw new DeadObjectException();
		}
	}
	
	public int nextRecordId()
		throws DeadObjectException
	{
		return m_re.nextRecordId();
	}
}
