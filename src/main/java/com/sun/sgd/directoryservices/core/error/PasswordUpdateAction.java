/*
 * Reports that a password change is required by always throwing PasswordChangeRequiredException.
 * The exception carries a code 212 response built from the controls, the stored Credential and the
 * causal exception.
 */
package com.sun.sgd.directoryservices.core.error;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;

import javax.naming.NamingException;

/**
 * Authentication error signaling that a user must update her password.
 *
 */
public class PasswordUpdateAction implements ErrorAction {
    public ErrorHandler.RequiredAction invoke(Exception causalException, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryResponse response = new DirectoryResponse(212, controls);
        Credential credential = null;

        try {
            credential = (Credential) controls.get(ErrorHandler.AUTH_CREDENTIAL).get();
        }
        catch(NamingException ex) {
            // A failed credential lookup is not ignored here: the NamingException goes through
            // getAPIException, and its result is thrown instead.
            throw DirectoryServiceUtils.getAPIException(ex);
        }
        
        throw new PasswordChangeRequiredException(response, credential, causalException, "Password change required");
    }
}
