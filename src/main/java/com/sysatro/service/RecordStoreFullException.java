/*
 * Subtype of RecordStoreException whose constructors also drop the message.
 */
package com.sysatro.service;

public class RecordStoreFullException extends RecordStoreException
{
    RecordStoreFullException()
    {
    }

    RecordStoreFullException(String s)
    {
    }
}
