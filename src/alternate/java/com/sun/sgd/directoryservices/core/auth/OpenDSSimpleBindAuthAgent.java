/*
 * Authenticates a user by binding through an OpenDS SDK connection rather than JNDI, and turns
 * OpenDS password-expiry control responses into directory responses. authenticateUser adds an
 * OpenDS bind mode and a scheme-specific protocol to the controls. It then opens a connection as
 * the credential, attaches the requested expiry controls and connects. Control responses are
 * processed both on success and after a bind error result, so expiry information is read even when
 * the bind fails. Failures become exceptions through handleAuthFailure, which uses isAuthException
 * to tell bad credentials from other errors.
 */
package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.control.OpenDSPasswordExpiredControl;
import com.sun.sgd.directoryservices.core.auth.control.OpenDSPasswordExpiryWarningControl;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.service.ServiceURI;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.opends.sdk.AuthenticationException;
import org.opends.sdk.ErrorResultException;

public class OpenDSSimpleBindAuthAgent extends SimpleBindAuthAgent {
    public OpenDSSimpleBindAuthAgent(UserManager manager) throws DirectoryServiceException {
        super(manager);
    }

    protected DirectoryResponse authenticateUser(Credential credential, DirectoryControls controls) throws NamingException {
        Connection conn = null;
        LdapControl[] authControls = getAuthControls(controls);
        ServiceURI service = userManager.getService().getServiceUri();
        String protocol;

        // The protocol follows the service URI scheme: "ldaps" gives "odsldaps", and any other
        // scheme, such as "ldap", gives "odsldap".
        if (service.getScheme().equals("ldaps")) {
            protocol = "odsldaps";
        } else {
            protocol = "odsldap";
        }
        // The extra entries go into a new DirectoryControls built from the caller's controls. That
        // object is the one handed to createConnectionAs, connect and processControlResponses.
        DirectoryControls authcontrols = new DirectoryControls(controls);
        authcontrols.add(AuthAgent.AUTH_MODE_OVERRIDE, AuthAgent.AUTH_OPENDS_BIND);
        // With an ldaps service this adds the key "scheme.ldaps.PROTOCOL" with the value
        // "odsldaps".
        authcontrols.add("scheme." + service.getScheme() + "." + "PROTOCOL", protocol);
        conn = userManager.createConnectionAs(credential, authcontrols);
        List<LdapControl> requestedControls = new ArrayList<LdapControl>();

        // Only controls flagged as requested are sent with the bind, but the full array is still
        // passed to processControlResponses below.
        for (LdapControl control : authControls) {
            if (control.isRequested()) {
                requestedControls.add(control);
            }
        }
        authcontrols.add("conn.ldaprequest.controls",
                requestedControls.toArray(new LdapControl[requestedControls.size()]));
        try {
            Logger.FINE.log(this, "Authenticating {0}", credential);
            DirectoryResponse resp = conn.connect(authcontrols);
            conn.processControlResponses(resp, authControls, authcontrols);
            return resp;
        } catch (ErrorResultException ere) {
            Logger.FINE.log(this, "Bind error result as {0} : {1}", new Object[]{credential, ere});
            // A bind error result produces no response, so one with code -1 is built to receive
            // whatever processControlResponses extracts.
            DirectoryResponse resp = new DirectoryResponse(-1,
                    authcontrols);
            try {
                conn.processControlResponses(resp, authControls, authcontrols);
            } catch (DirectoryServiceException dse) {
                throw dse;
            } catch (Exception e) {
                Logger.FINE.log(this, "Failed to handled bind error controls : {0}", e);
            }
            throw handleAuthFailure(credential, ere, authControls, authcontrols);
        } catch (Exception ex) {
            Logger.FINE.log(this, "Failed bind as {0} : {1}", new Object[]{credential, ex});
            throw handleAuthFailure(credential, ex, authControls, authcontrols);
        } finally {
            // Disconnect errors are logged at FINER and swallowed, so they cannot replace the
            // result or exception already produced.
            try {
                conn.disconnect();
            } catch (Exception ex) {
                Logger.FINER.log(this, "Failed disconnect {0} : {1}", new Object[]{credential, ex});
            }
        }
    }

    /**
     * The expired-password control is always included, and the expiry-warning control is added
     * only when auth.CHECK_PWD_POLICY is set, so the array holds one or two controls.
     */
    public LdapControl[] getAuthControls(DirectoryControls controls) throws DirectoryServiceException {
        ArrayList<LdapControl> ldapControls = new ArrayList<LdapControl>();

        ldapControls.add(new OpenDSPasswordExpiredControl());
        if (controls.isSet("auth.CHECK_PWD_POLICY")) {
            ldapControls.add(new OpenDSPasswordExpiryWarningControl());
        }
        return ldapControls.toArray(new LdapControl[ldapControls.size()]);
    }

    /**
     * Recognises the OpenDS SDK's own AuthenticationException, so handleAuthFailure reports a
     * bad-credentials code rather than a general failure.
     */
    public boolean isAuthException(Exception e) {
        return e instanceof AuthenticationException;
    }

    public String getAuthMode() {
        return AuthAgent.AUTH_OPENDS_BIND;
    }
}
