package com.sysatro.service;

/**
 * Walks the records of a RecordStore; nextRecord past the end throws NoSuchElementException.
 */
public interface RecordEnumeration
{
	public void destroy();

	public boolean hasNextElement();

	public byte[] nextRecord();

	public int nextRecordId();
}
