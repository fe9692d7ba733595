/*
 * Checked failure raised by RecordStore; the message argument is not kept.
 */
package com.sysatro.service;

public class RecordStoreException extends Exception
{
    RecordStoreException()
    {
    }

    RecordStoreException(String s)
    {
    }
}
