package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Collection;

import javax.naming.NamingException;

/**
 * This class is not actually an authentication agent at all.  Rather, it will attempt to find all the users matching
 * the credential, and return them in the result.USERSEARCH_DN DirectoryResponse entry.  This resulting entry will
 * be an array of the DNs matching the search terms.
 *
 */
public class PermissiveAuthAgent extends AuthAgent {
    public PermissiveAuthAgent(UserManager userManager) throws DirectoryServiceException {
        super(userManager);
    }

    /**
     * No password is checked; any credential matching at least one user object succeeds.
     */
    public DirectoryResponse authenticate(Credential credential, DirectoryControls controls) throws NamingException {

        Collection users = userManager.findUserObjects(credential, controls);
        // An empty search result becomes NameNotFoundException rather than an empty array.
        if (users.size() == 0) {
            NameNotFoundException e = new NameNotFoundException("Failed to find user", null, credential.getName());
            Logger.throwing(this,"Failed to find user {0} : {1}", new Object[]{credential, e});
            throw e;
        } else {
            DirectoryResponse response = new DirectoryResponse(controls);
            // The elements must be String DNs, since toArray into a String array throws
            // ArrayStoreException otherwise.
            response.addResultData("result.USERSEARCH_DN", users.toArray(new String[users.size()]));
            return response;
        }
    }

    public String getAuthMode() {
        return AUTH_PERMISSIVE;
    }
}
