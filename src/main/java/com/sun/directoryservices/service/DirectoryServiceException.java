package com.sun.directoryservices.service;

import java.util.Locale;

import javax.naming.NamingException;

/**
  * This exception is thrown when there are problems with any DirectoryService operation.
  * This also includes any communication problems.
  * If more detailed information is needed on the failure details, the getDirectoryResponse()
  * method should be used to determine the data contained in the DirectoryResponse
  * object returned.<p>
  *     
  * API clients should catch DirectoryServiceException after they have caught any more
  * specific DirectoryServiceException subclasses that they wish to handle specially.  For
  * any further cause of failure, the information in the associated DirectoryResponse
  * object can be used for analysis and potential recovery strategies.
 */
public class DirectoryServiceException extends NamingException 
{
    private static final long serialVersionUID = 948475187423862508L;
    
    protected DirectoryResponse response;


    public DirectoryServiceException(String explanation)
    {
        super(explanation);

        // A null response is replaced by a new one with code -1, so response is never null after
        // any constructor.
        setDirectoryResponse(null);
    }


    public DirectoryServiceException(String explanation, Throwable wrappedException)
    {
        super(explanation);

        setDirectoryResponse(null);
        // A null cause is skipped; a non-null one can be set only once through initCause.
        if ( wrappedException != null ){
            initCause(wrappedException);
        }
    }


    public DirectoryServiceException(String explanation, DirectoryResponse response)
    {
        super(explanation);
        
        setDirectoryResponse(response);
    }
    

    public DirectoryServiceException(String explanation,
            Throwable wrappedException, DirectoryResponse response)
    {
        super(explanation);
        
        setDirectoryResponse(response);
        if ( wrappedException != null ){
            initCause(wrappedException);
        }
    }
    
    /**
     * Gets the message for this exception representing the exception.
     * 
     * @return The localized description of this DirectoryServiceException.  
     *         Equivalent to 
     *         DirectoryServiceException.getDirectoryResponse().getMessage().
     * @see DirectoryResponse.getMessage()
     * @see Throwable.getLocalizedMessage()
     */
    @Override
    public String getLocalizedMessage()
    {
        // Depends on response being non-null, which setDirectoryResponse guarantees for every
        // constructor.
        return response.getMessage();
    }
    
    /**
     * Gets the message for this exception using the supplied locale.
     * @param locale    The locale used to retrieve the message.
     * @return The localized description of this DirectoryServiceException.  
     */
    public String getLocalizedMessage(Locale locale) {
        return response.getMessage(locale);
    }

    
    public DirectoryResponse getDirectoryResponse()
    {
        return response;
    }
    
    public void setDirectoryResponse(DirectoryResponse response)
    {
        if (response != null){
            this.response = response;
            // Records this exception in the response under EXCEPTION_THROWN. If two exceptions
            // share a response, only the last one is kept.
            this.response.addResultData(DirectoryResponse.EXCEPTION_THROWN, this);
        }
        else {
            // -1 is the generic failure code. getMessage treats it specially when there is exactly
            // one failed sub-response.
            this.response = new DirectoryResponse(-1);
            this.response.addResultData(DirectoryResponse.EXCEPTION_THROWN, this);
        }
    }
    
    
    @Override
    public String toString()
    {
        if ( response != null )
            return super.toString() + " [local: " + getLocalizedMessage() + 
                ", response: " + response.toString() + "]";
        else
            return super.toString();
    }
}
