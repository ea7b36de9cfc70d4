/*
 * Base class for authentication failures. It adds a mutable Credential to the directory-service
 * exception's message, cause and response, and toString wraps the parent's text with the
 * credential's own form.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

public class AuthenticationException extends DirectoryServiceException {

    private static final long serialVersionUID = -355401037588228710L;
    
    protected Credential cred;
    
    public AuthenticationException(String message, Throwable cause,
            DirectoryResponse resp, Credential cred) {
        super(message, cause, resp);
        this.cred = cred;
    }

    public Credential getAuthCredential() {
        return cred;
    }
    
    public void setAuthCredential(Credential cred) {
        this.cred = cred;
    }
    
    @Override
    public String toString() {
        // A null credential prints as 'null'; Credential.toString shows the name and, when known,
        // the DN.
        return "Authentication of '" + this.cred + "' failed [" + super.toString() + "]"; 
    }
}
