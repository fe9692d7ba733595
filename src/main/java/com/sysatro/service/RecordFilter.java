package com.sysatro.service;

/**
 * Implemented by callers; each call receives one record's raw bytes.
 */
public interface RecordFilter
{
    /**
     * function to match a record based upon some filter criterion.
     */
    public boolean matches(byte[] candidate);
}
