package com.sun.directoryservices.service;

/** 
 * Any exception thrown while connecting to the directory service will be a 
 * <code>ConnectionException</code> or subclass.  If more detailed information 
 * is needed on the connection exception, then the getDirectoryResponse() 
 * method should be used to determine the data contained in the 
 * <code>DirectoryResponse</code> object returned.
 * 
 */
public class ConnectionException extends DirectoryServiceException
{
    /**
     * Carries a new response with code -1, built by the superclass.
     */
    public ConnectionException(String explanation)
    {
        super(explanation);
    }


    public ConnectionException(String explanation, Throwable cause)
    {
        super(explanation, cause);
    }


    public ConnectionException(String explanation, Throwable cause, DirectoryResponse response)
    {
        super(explanation, cause, response);
    }
    
    
    /**
     * Passes a null cause, which the superclass skips, so no cause is set and only the response is
     * recorded.
     */
    public ConnectionException(String explanation, DirectoryResponse response)
    {
        super(explanation, null, response);
    }
}
