package com.sun.directoryservices.service;

/**
 * A timeout occurred during an operation.  Generally, this occurs because an
 * operation takes longer than the configured timeout period.
 */
public class OperationTimeoutException extends ConnectionException
{
    public OperationTimeoutException(String explanation, Throwable wrapped)
    {
        // No response is given, so the superclass attaches a new one with code -1.
        super(explanation, wrapped);
    }
}
