/*
 * Turns an authentication failure into an AuthenticationException and never returns normally.
 * invoke gets a DirectoryResponse from getResponse, reads the Credential stored under
 * ErrorHandler.AUTH_CREDENTIAL in the controls, and throws with both and the causal exception.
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
 * its user's credentials were incorrect.
 *
 */
public class InvalidCredentialsAction implements ErrorAction {

    public ErrorHandler.RequiredAction invoke(Exception causalException, DirectoryControls controls) throws DirectoryServiceException {

        DirectoryResponse response = getResponse(causalException, controls); 
        Credential credential = null;

        try {
            // If this lookup throws a NamingException, the error is only logged, and the exception
            // below is thrown with a null credential.
            credential = (Credential) controls.get(ErrorHandler.AUTH_CREDENTIAL).get();
        }
        catch(NamingException ex) {
            Logger.FINEST.log(this, "Failed to get Credential for auth error", ex);
        }
        
        throw new AuthenticationException( "Invalid Credentials", causalException, response, credential);
    }

    protected DirectoryResponse getResponse(Exception causalException, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryResponse response;

        // A DirectoryServiceException already carries a response, so that response is reused. Any
        // other exception gets a new response with code 49 built from the controls.
        if (causalException instanceof DirectoryServiceException) {
            response = ((DirectoryServiceException) causalException).getDirectoryResponse();
        }
        else { // this is likely a namingexception
            response = new DirectoryResponse(49, controls);
        }
        return response;
    }


}
