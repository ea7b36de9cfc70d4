package com.sun.directoryservices.service;

/**
 * This exception is thrown when the service is not connected.
 */
public class ServiceNotConnectedException extends DirectoryServiceException
{

    public ServiceNotConnectedException(String msg, Throwable wrapped)
    {
        // The superclass attaches a new response with code -1; a null cause is skipped.
        super(msg, wrapped);
    }

}
