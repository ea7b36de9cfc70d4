/*
 * Authentication failure signalling that a password change is required; it only forwards its
 * arguments, reordered, to the base constructor.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryResponse;

public class PasswordChangeRequiredException extends AuthenticationException {
    
    public PasswordChangeRequiredException(DirectoryResponse resp, Credential cred, Throwable cause, String message) {
        super(message, cause, resp, cred);
    }   
}
