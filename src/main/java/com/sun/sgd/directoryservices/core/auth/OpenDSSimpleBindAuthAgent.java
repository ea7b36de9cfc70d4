/*
 * Authenticates a user by binding to the directory as that user over a connection forced into the
 * OpenDS bind mode, then lets the response controls decide the outcome. authenticateUser builds
 * bind controls from the request controls, opens a connection as the credential, attaches the
 * controls marked as requested, connects, and hands the server's response controls to the control
 * handlers, which may return results or throw. When the bind fails, the controls are still
 * processed against a placeholder response before the error is passed to handleAuthFailure. Once
 * the try is entered, the connection is disconnected in finally whatever the result.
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

    public OpenDSSimpleBindAuthAgent(UserManager userManager) throws DirectoryServiceException {
        super(userManager);
    }

    @Override
    protected DirectoryResponse authenticateUser(Credential credential,
            DirectoryControls requestControls) throws NamingException {
        // The full list, response-only controls included, is kept so every reply control can be
        // matched later; only the requested subset goes out with the bind.
        LdapControl[] requestedLdapControls = getAuthControls(requestControls);
        ServiceURI serviceUri = userManager.getService().getServiceUri();
        // Scheme "ldaps" maps to "odsldaps" and any other scheme to "odsldap"; for example an
        // "ldap" URI sets "scheme.ldap.PROTOCOL" to "odsldap".
        String protocol = serviceUri.getScheme().equals("ldaps") ? "odsldaps" : "odsldap";
        DirectoryControls bindControls = new DirectoryControls(requestControls);
        // AuthAgent.getAuthModeForScheme prefers a value under AUTH_MODE_OVERRIDE to the URI's own
        // auth method, so these controls name the OpenDS bind mode explicitly.
        bindControls.add(AUTH_MODE_OVERRIDE, AuthAgent.AUTH_OPENDS_BIND);
        bindControls.add("scheme" + "." + serviceUri.getScheme() + "."
                + "PROTOCOL", protocol);
        // The connection is created before the try, so a failure here propagates as is, without
        // handleAuthFailure and without the disconnect in finally.
        Connection connection = userManager.createConnectionAs(credential, bindControls);

        // add auth controls
        List<LdapControl> authControls = new ArrayList<LdapControl>();

        // Only controls reporting isRequested true are sent; the two controls this class builds
        // both report false, so with them the list stays empty and they serve only for reading
        // responses.
        for (LdapControl requestedLdapControl : requestedLdapControls) {
            if (requestedLdapControl.isRequested()) {
                authControls.add(requestedLdapControl);
            }
        }

        // The outgoing controls go in as an array under "conn.ldaprequest.controls" in the same
        // bindControls used for connect.
        bindControls.add("conn.ldaprequest.controls", authControls
                .toArray(new LdapControl[authControls.size()]));

        try {
            Logger.FINE.log(this, "Authenticating {0}", credential);

            // Connect performs the bind with bindControls, carrying the override, protocol and
            // request controls together.
            DirectoryResponse response = connection.connect(bindControls);

            // process controls (allows for exceptions to be thrown)
            connection.processControlResponses(response, requestedLdapControls, bindControls);

            return response;
        } catch (ErrorResultException e) {
            // A bind error can still carry response controls such as password expiry, so they are
            // processed against a response with code -1 before the failure is wrapped.
            Logger.FINE.log(this, "Bind error result as {0} : {1}", new Object[] { credential, e });
            // generate a directory response for control casting
            DirectoryResponse response = new DirectoryResponse(-1, bindControls);

            try {
                connection.processControlResponses(response, requestedLdapControls, bindControls);
            } catch (DirectoryServiceException ee) {
                // A DirectoryServiceException raised by a control handler is rethrown so it
                // replaces the wrapped bind failure; any other handler exception is only logged.
                throw ee;
            } catch (Exception ee) {
                Logger.FINE.log(this, "Failed to handled bind error controls : {0}", ee);
            }

            // wrap up this exception
            throw handleAuthFailure(credential, e, requestedLdapControls, bindControls);
        } catch (Exception e) {
            // Any other failure lands here, including exceptions thrown while processing controls
            // after a successful connect, and is passed to handleAuthFailure.
            Logger.FINE.log(this, "Failed bind as {0} : {1}", new Object[] { credential, e });
            // wrap up this exception
            throw handleAuthFailure(credential, e, requestedLdapControls, bindControls);
        } finally {
            // disconnect the connection
            try {
                // Disconnect errors are only logged at FINER so they cannot mask the response or
                // the exception already under way.
                connection.disconnect();
            } catch (Exception e) {
                Logger.FINER.log(this, "Failed disconnect {0} : {1}", new Object[] { credential, e });
            }
        }
    }

    @Override
    public LdapControl[] getAuthControls(DirectoryControls requestControls)
            throws DirectoryServiceException {
        // The expired-password control is always included; the expiry warning control is added
        // only when auth.CHECK_PWD_POLICY is set.
        ArrayList<LdapControl> ldapControls = new ArrayList<LdapControl>();
        // auth user
        ldapControls.add(new OpenDSPasswordExpiredControl());

        // only add these controls if specified
        if (requestControls.isSet("auth.CHECK_PWD_POLICY")) {
            // special control
            ldapControls.add(new OpenDSPasswordExpiryWarningControl());
        }

        return ldapControls.toArray(new LdapControl[ldapControls.size()]);
    }

    @Override
    public boolean isAuthException(Exception e) {
        // Only the OpenDS SDK AuthenticationException counts as an authentication failure here.
        return e instanceof AuthenticationException;
    }

    @Override
    public String getAuthMode() {
        return AuthAgent.AUTH_OPENDS_BIND;
    }
}
