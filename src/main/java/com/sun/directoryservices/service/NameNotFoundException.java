/*
 * Marks a name that no directory entry matched. It keeps the unresolved name, sets the response
 * code to 32, and adds the name to the end of every message form.
 */
package com.sun.directoryservices.service;

import java.util.Locale;

public class NameNotFoundException extends DirectoryServiceException
{
    private static final long serialVersionUID = -6528319146916089155L;
    private String name;

    public NameNotFoundException(String explanation, Throwable wrappedException, String name)
    {
        super(explanation, wrappedException);
        this.name = name;
        // The superclass made a fresh response with code -1. setCode swaps in 32, and because that
        // response is localized it reloads both messages for 32.
        response.setCode(32);
    }
    
    public NameNotFoundException(javax.naming.NameNotFoundException nfe)
    {
        super(nfe.getExplanation(), nfe);
        // The remaining name is the part JNDI could not resolve. Without one, name stays null.
        this.name = nfe.getRemainingName() != null ? nfe.getRemainingName().toString() : null;
        response.setCode(32);
    }
    
    /**
     * @return The name of the object that could not be resolved.
     */
    public String getName()
    {
        return name;
    }
    
    @Override
    public String getLocalizedMessage()
    {
        // When name is null the text ends in ", null".
        return super.getLocalizedMessage() + ", " + name;
    }

    
    @Override
    public String getLocalizedMessage(Locale locale) 
    {
        return super.getLocalizedMessage(locale) + ", " + name;
    }

    
    @Override
    public String getMessage() 
    {
        return super.getMessage() + ", " + name;
    }
}
