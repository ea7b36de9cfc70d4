/*
 * Handles a locked account the way InvalidCredentialsAction handles bad credentials. invoke reads
 * the Credential under ErrorHandler.AUTH_CREDENTIAL and always throws an AuthenticationException,
 * so it never returns a RequiredAction.
 */
package com.sun.sgd.directoryservices.core.error;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;

/**
 * Denotes that the DirectoryService's Connector has thrown an error because
 * its user's account is locked.
 *
 */
public class LockedAccountAction implements ErrorAction {

    public ErrorHandler.RequiredAction invoke(Exception causalException, DirectoryControls controls) throws DirectoryServiceException {

        DirectoryResponse response = getResponse(causalException, controls); 
        Credential credential = null;

        try {
            // A NamingException from this lookup is logged at FINEST, and the credential stays
            // null.
            credential = (Credential) controls.get(ErrorHandler.AUTH_CREDENTIAL).get();
        }
        catch(NamingException ex) {
            Logger.FINEST.log(this, "Failed to get Credential for auth error", ex);
        }
        
        throw new AuthenticationException( "Invalid Credentials", causalException, response, credential);
    }

    protected DirectoryResponse getResponse(Exception causalException, DirectoryControls controls) throws DirectoryServiceException {
        // The causal exception is ignored here, so every locked-account error carries code 210.
        return new DirectoryResponse(210, controls);
    }


}
