/*
 * Reports that no directory server could be reached. Each message form adds the failed
 * sub-responses of the attached response after the base message, in the order they were added.
 * Each entry is written as its response id and then its message in quotes.
 */
package com.sun.directoryservices.service;

import java.util.Locale;

public class NoServerFoundException extends ConnectionException
{
    public NoServerFoundException(String explanation)
    {
        super(explanation);
    }
 
    public NoServerFoundException(String explanation, Throwable cause)
    {
        super(explanation, cause);
    }
    
    public NoServerFoundException(String explanation, DirectoryResponse response)
    {
        super(explanation, response);
    }
    
    @Override
    public String getLocalizedMessage()
    {
        StringBuilder builder = new StringBuilder();
        
        // The base text is response.getMessage(). When the code is -1 and exactly one sub-response
        // failed, that is already the sub-response's own message.
        builder.append(super.getLocalizedMessage());
        builder.append("[ ");
        // With no failed sub-responses this yields the base message followed by "[  ]".
        for (DirectoryResponse subop : response.getFailedResponses()) {
            builder.append(subop.getResponseId());
            builder.append("='");
            builder.append(subop.getMessage());
            builder.append("'; ");
        }
        builder.append(" ]");
        return builder.toString();
    }
    
    @Override
    public String getLocalizedMessage(Locale locale)
    {
        StringBuilder builder = new StringBuilder();
        
        builder.append(super.getLocalizedMessage(locale));
        builder.append("[ ");
        for (DirectoryResponse subop : response.getFailedResponses()) {
            builder.append(subop.getResponseId());
            builder.append("='");
            // Each sub-response message is looked up again from its own code for the given locale.
            builder.append(subop.getMessage(locale));
            builder.append("'; ");
        }
        builder.append(" ]");
        return builder.toString();
    }
    
    @Override
    public String getMessage()
    {
        StringBuilder builder = new StringBuilder();
        
        // This starts from the exception's explanation, not the response message. It puts a space
        // before the bracket and ends entries with "', " instead of "'; ". For example,
        // sub-response s1 with message m gives "explanation [ s1='m',  ]".
        builder.append(super.getMessage());
        builder.append(" [ ");
        for (DirectoryResponse subop : response.getFailedResponses()) {
            builder.append(subop.getResponseId());
            builder.append("='");
            builder.append(subop.getMessage());
            builder.append("', ");
        }
        builder.append(" ]");
        return builder.toString();
    }
}
