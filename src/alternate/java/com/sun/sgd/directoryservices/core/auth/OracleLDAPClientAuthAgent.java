/*
 * Authenticates a user through the Oracle LDAP utility library, using a context from an
 * OracleLDAPClient that setOLDAPC must supply before any authentication. The user is located by
 * distinguished name and checked by password. JNDI response controls from the context are then
 * folded into a response that starts with code 0. A failure that still produced a password policy
 * response is returned as that response rather than thrown, and other failures go through
 * handleAuthFailure. isAuthException maps the library's exception types onto the bad-credentials
 * case.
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
import javax.naming.ldap.LdapContext;

import oracle.ldap.util.AuthFailureException;
import oracle.ldap.util.User;
import oracle.ldap.util.UtilException;

public class OracleLDAPClientAuthAgent extends SimpleBindAuthAgent {
    private OracleLDAPClient oldapc = null;

    public OracleLDAPClientAuthAgent(UserManager manager) throws DirectoryServiceException {
        super(manager);
    }

    public void setOLDAPC(OracleLDAPClient oldapc) {
        this.oldapc = oldapc;
    }

    protected DirectoryResponse authenticateUser(Credential credential, DirectoryControls controls) throws NamingException {
        // This response, starting at code 0, is what the caller receives both on success and on a
        // failure that carried a password policy response.
        DirectoryResponse resp = new DirectoryResponse(0, controls);
        User user = null;
        LdapContext ldapContext = null;
        LdapControl[] authControls = getAuthControls(controls);

        try {
            user = oldapc.getUser(credential.getDistinguishedName());
            ldapContext = oldapc.getContext();
            user.authenticateUser(ldapContext, User.CREDTYPE_PASSWD, new String(credential.getPassword()));
            JNDIContextConnection.processControlResponses(resp, ldapContext.getResponseControls(), getAuthControls(controls), controls);
        } catch (UtilException ux) {
            // Controls can only be read once the context exists; a failure in getUser leaves it
            // null, so handling goes straight to the policy check and handleAuthFailure.
            if (ldapContext != null) {
                JNDIContextConnection.processControlResponses(resp, ldapContext.getResponseControls(), authControls, controls);
            }
            if (resp.getResponse("response.PWDPOLICY") != null) {
                // a password policy response was received, return it instead of failing
                return resp;
            }
            // Any UtilException without a password policy response ends here, with authControls
            // and the original controls used to build the thrown exception.
            throw handleAuthFailure(credential, ux, authControls, controls);
        } finally {
            try {
                // The context is closed whatever the outcome, and close errors are logged and
                // dropped.
                if (ldapContext != null) {
                    ldapContext.close();
                }
            } catch (NamingException ne) {
                Logger.FINE.log(this, "Failed to close context after auth", ne);
            }
        }
        return resp;
    }

    public LdapControl[] getAuthControls(DirectoryControls controls) throws DirectoryServiceException {
        ArrayList<LdapControl> ldapControls = new ArrayList<LdapControl>();

        // Without auth.CHECK_PWD_POLICY this returns an empty array, so no policy control is sent
        // or processed.
        if (controls.isSet("auth.CHECK_PWD_POLICY")) {
            ldapControls.add(new OIDPasswordPolicyControl());
        }
        return ldapControls.toArray(new LdapControl[ldapControls.size()]);
    }

    public boolean isAuthException(Exception e) {
        // A UtilException counts as bad credentials only when it wraps a JNDI
        // AuthenticationException. Any other wrapped error, or no naming error at all, gives false
        // and so a general failure.
        if (e instanceof AuthFailureException) {
            return true;
        } else if (e instanceof UtilException) {
            return ((UtilException) e).isNamingException() &&
                    ((UtilException) e).returnNamingException() instanceof AuthenticationException;
        }
        return false;
    }
}
