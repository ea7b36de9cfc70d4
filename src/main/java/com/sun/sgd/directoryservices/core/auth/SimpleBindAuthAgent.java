package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;

/**
 * Standard authentication agent.  By default, this agent does not allow users with blank passwords to authenticate.
 *
 *
 * <p/>
 * If <code>auth.CHECK_PWD_POLICY</code> is set, the password policy control is sent with the bind.
 */
public class SimpleBindAuthAgent extends LDAPAuthAgent {


    public SimpleBindAuthAgent(UserManager userManager) throws DirectoryServiceException {
        super(userManager);
    }

    /**
     * Verifies the Credential by binding to its DN. The connection to bind the user is obtained
     * from {@link UserManager#createConnectionAs(Credential, DirectoryControls)} and closed after
     * the bind.
     *
     * @param credential               The Credential object representing the user credentials to verify
     * @param controls                 Controls that will be used while validating credentials.
     * @return The successful DirectoryResponse.
     */
    protected DirectoryResponse authenticateUser(Credential credential, DirectoryControls controls) throws NamingException {
        // use $dn substitutions in the controls to reflect the given DN
        // The user's connection binds with the user's password whatever the service's own mode:
        // a cert@ service's connection would bind with the service's certificate instead.
        DirectoryControls userControls = new DirectoryControls(controls);
        userControls.add(AUTH_MODE_OVERRIDE, AUTH_BIND);
        Connection userConn = userManager.createConnectionAs(credential, userControls);
        try {
            return bindConnection(credential, userConn, controls);
        } finally {
            // Each candidate's connection is closed whatever the bind outcome.
            try {
                userConn.disconnect();
            } catch (Exception e) {
                Logger.FINE.log(this, "Failed to close connection of {0} : {1}", new Object[]{credential, e});
            }
        }
    }

    /**
     * Attempt bind of the specified connection, return any directory response.  If a directory response is returned indicating
     * that a password reset is required, return it back to {@link SimpleBindAuthAgent#authenticate(com.sun.directoryservices.auth.Credential, com.sun.directoryservices.control.DirectoryControls)}.
     *
     * @param credential  The credential we are binding as.
     * @param connection  The connecton to bind
     * @param controls The controls to use for this connection
     * @return Any returned directory response.
     * @throws DirectoryServiceException If the bind fails
     */
    protected DirectoryResponse bindConnection(Credential credential, Connection connection, DirectoryControls controls) throws DirectoryServiceException {

        DirectoryResponse response;
        LdapControl[] authControls = getAuthControls(controls);

        try {

            // The passed-in controls are modified: the LDAP controls are added to them before
            // connecting. The connection hands the bind's response controls to them, on success
            // and on failure, and their answers (such as a password change required) are thrown
            // from connect.
            controls.add("conn.ldaprequest.controls", authControls);
            response = connection.connect(controls);

        } catch (DirectoryServiceException e) {
            throw e;
        } catch (Exception e) {
            // A JNDI authentication failure and any other failure get different response codes,
            // after the user manager has seen the raw exception.
            throw handleAuthFailure(credential, e, authControls, controls);
        }
        return response;
    }

    public String getAuthMode() {
        return AUTH_BIND;
    }
}
