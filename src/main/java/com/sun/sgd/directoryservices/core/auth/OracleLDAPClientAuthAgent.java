/*
 * Authenticates a password credential through the Oracle LDAP client: it looks up the user by
 * distinguished name, authenticates on a context taken from the client, and reads that context's
 * response controls into a response that starts as success. setOLDAPC must be called first, since
 * the client field starts null. A UtilException is not fatal by itself: if control processing left
 * a password-policy result, that response is returned; otherwise the failure goes to
 * handleAuthFailure. The context, once obtained, is closed in finally.
 */
package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.control.OIDPasswordPolicyControl;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.JNDIContextConnection;
import com.sun.sgd.directoryservices.core.connect.OracleLDAPClient;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import oracle.ldap.util.AuthFailureException;
import oracle.ldap.util.User;
import oracle.ldap.util.UtilException;

/**
 * Authentication agent that authenticates users through the Oracle LDAP client utilities and
 * processes the password policy response controls returned by the directory.
 */
public class OracleLDAPClientAuthAgent extends SimpleBindAuthAgent {

    /**
     * Stays null until setOLDAPC supplies the client that authenticateUser uses for lookup and
     * context.
     */
    private OracleLDAPClient oldapc = null;

    public OracleLDAPClientAuthAgent(UserManager userManager) throws DirectoryServiceException {
        super(userManager);
    }

    public void setOLDAPC(OracleLDAPClient aOLDAPC) {
        oldapc = aOLDAPC;
    }

    @Override
    protected DirectoryResponse authenticateUser(Credential credential,
            DirectoryControls requestControls) throws NamingException {
        // Starts as SUCCESS; control handlers may add results or throw while processing the
        // context's response controls.
        DirectoryResponse directoryResponse = new DirectoryResponse(DirectoryResponse.SUCCESS, requestControls);
        LdapContext context = null;
        // Without auth.CHECK_PWD_POLICY this array is empty, so no control can handle the server's
        // replies.
        LdapControl[] requestedControls = getAuthControls(requestControls);

        try {
            User oldapcUser = oldapc.getUser(credential.getDistinguishedName());

            // Assigned before authentication so the catch and finally blocks can still reach the
            // context if the authenticate call fails.
            context = oldapc.getContext();

            oldapcUser.authenticateUser(context, User.CREDTYPE_PASSWD,
                    new String(credential.getPassword()));

            // get the controls if any
            Control[] controls = context.getResponseControls();
            JNDIContextConnection.processControlResponses(directoryResponse, controls,
                    getAuthControls(requestControls), requestControls);
        } catch (UtilException e) {
            // Context is null when getUser or getContext threw, and then there are no response
            // controls to read.
            if (context != null) {
                // get the controls if any
                Control[] controls = context.getResponseControls();
                JNDIContextConnection.processControlResponses(directoryResponse, controls,
                        requestedControls, requestControls);
            }

            // a failure without a password policy result is an authentication failure
            if (directoryResponse.getResponse("response.PWDPOLICY") == null) {
                // With no password-policy result recorded, the failure is wrapped and thrown;
                // otherwise the response carrying that result is returned instead of an exception.
                throw handleAuthFailure(credential, e, requestedControls, requestControls);
            }
        } finally {
            try {
                // Close failures are only logged, so they do not replace the response or the
                // exception already under way.
                if (context != null) {
                    context.close();
                }
            } catch (NamingException e) {
                Logger.FINE.log(this, "Failed to close context after auth", e);
            }
        }

        return directoryResponse;
    }

    @Override
    public LdapControl[] getAuthControls(DirectoryControls requestControls)
            throws DirectoryServiceException {
        ArrayList<LdapControl> ldapControls = new ArrayList<LdapControl>();

        // only add these controls if specified
        if (requestControls.isSet("auth.CHECK_PWD_POLICY")) {
            // The OID password policy control is the only one used here, and only when the request
            // asks for a policy check.
            ldapControls.add(new OIDPasswordPolicyControl());
        }

        return ldapControls.toArray(new LdapControl[ldapControls.size()]);
    }

    @Override
    public boolean isAuthException(Exception e) {
        // AuthFailureException always counts as an authentication failure.
        if (e instanceof AuthFailureException) {
            return true;
        } else if (e instanceof UtilException) {
            // A UtilException counts only when it wraps a javax.naming AuthenticationException;
            // other wrapped or unwrapped errors do not.
            return ((UtilException) e).isNamingException()
                    && ((UtilException) e).returnNamingException() instanceof AuthenticationException;
        }

        return false;
    }
}
