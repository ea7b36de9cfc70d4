/*
 * Authenticates by asking the directory to compare the supplied password with a password attribute
 * of the user's entry, instead of binding as the user. The attribute name comes from
 * user.PASSWORD_ATTRIBUTE. The compare request goes through the service's connector with an empty
 * LDAP control array.
 */
package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.CompareRequest;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;

import javax.naming.NamingException;

public class LDAPCompareAuthAgent extends LDAPAuthAgent {
    public LDAPCompareAuthAgent(UserManager manager) {
        super(manager);
    }

    protected DirectoryResponse authenticateUser(Credential credential, DirectoryControls controls)
            throws NamingException {
        // Only the first value of user.PASSWORD_ATTRIBUTE is used, read from the agent controls
        // merged with the ones passed in.
        String pwdAttr = getControls().merge(controls).getStringValue("user.PASSWORD_ATTRIBUTE", 0);
        // Every failure, including one caused by a null password or a value that does not
        // match, reaches the caller as a DirectoryServiceException and bypasses handleAuthFailure.
        try {
            CompareRequest compareRequest = new CompareRequest(credential.getDistinguishedName(), pwdAttr,
                    new String(credential.getPassword()), new LdapControl[0]);
            DirectoryResponse response = userManager.getService().getConnector().processRequest(compareRequest, controls);
            // A compare the directory answers with a non-success code becomes an API exception,
            // which the catch below then wraps like any other failure.
            if (!response.isSuccess()) {
                throw DirectoryServiceUtils.getAPIException(response);
            }
            return response;
        } catch (Exception ex) {
            throw new DirectoryServiceException("BOOM", ex);
        }
    }

    public String getAuthMode() {
        return AuthAgent.AUTH_COMPARE;
    }
}
