/*
 * Authentication failure for a password update; the constructor passes message, cause, response
 * and credential straight to the base class.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryResponse;

/**
 * Indicates that a password update failed.
 */
public class PasswordUpdateException extends AuthenticationException {
    
    public PasswordUpdateException(DirectoryResponse resp, Credential cred, Throwable cause, String message) {
        super(message, cause, resp, cred);
    }   
}
