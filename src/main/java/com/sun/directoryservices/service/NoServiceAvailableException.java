/*
 * A connection failure whose response always carries code 119, whatever cause is wrapped.
 */
package com.sun.directoryservices.service;

public class NoServiceAvailableException extends ConnectionException
{
    public NoServiceAvailableException(String explanation, Throwable wrappedException)
    {
        super(explanation, wrappedException, new DirectoryResponse(119));
    }
}
