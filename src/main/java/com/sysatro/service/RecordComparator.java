package com.sysatro.service;

/**
 * Implemented by callers to order two records' raw bytes.
 */
public interface RecordComparator
{
	public int compare(byte[] rec1, byte[] rec2);
}
