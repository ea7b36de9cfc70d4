package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.auth.password.PasswordPolicyControl;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;

/**
 * Standard authentication agent.  By default, this agent does not allow users with blank passwords to authenticate.
 *
 *
 * <p/>
 * If <code>auth.CHECK_PWD_POLICY</code> is set, the password policy control is sent with the bind.
 */
public class SimpleBindAuthAgent extends AuthAgent {


    public SimpleBindAuthAgent(UserManager userManager) throws DirectoryServiceException {
        super(userManager);
    }

    /**
     * Verifies the Credential specified by looking for user objects that match the credential, then trying to bind
     * to them.  Connections to bind the user are obtained from the {@link UserManager#createConnectionAs(Credential, DirectoryControls)}
     * calls.
     * <p/>
     * If authentication succeeds, this method will return a successful DirectoryResponse, whose result data will contain
     * a copy of the user's LDAP Attributes under the <code>result.LOOKUP</code> controls.  In addition, a resulting control,
     * <code>result.AUTH_DN</code> will contain the successful distiguished name of the authenticated user.
     *
     * @param credential               The Credential object representing the user credentials to verify
     * @param controls                 Controls that will be used while searching for and validating credentials.
     * @return The successful DirectoryResponse.
     */
    public DirectoryResponse authenticate(Credential credential, DirectoryControls controls) throws NamingException {

        controls=getControls().merge(controls);
        // Reject zero-length passwords
        if (!controls.isSet("auth.ALLOW_EMPTY_PASSWORDS") && (credential.getPassword() == null || credential.getPassword().length == 0)) {
            // Unless auth.ALLOW_EMPTY_PASSWORDS is set, a null password counts as empty and is
            // refused before any search or bind.
            AuthenticationException e = new AuthenticationException("Auth with empty password is not allowed", null, new DirectoryResponse(214, controls), credential);
            Logger.throwing(this,"Auth of user {0} with empty password is not allowed : {1}", new Object[]{credential, e});
            throw e;
        }


        // find candidate user DNs
        Collection userDNs = new ArrayList();

        // A DN already on the credential is the only candidate tried, and no search is made.
        if (!credential.hasDN()) {

            Collection userObjects = userManager.findUserObjects(credential, controls);
            Logger.FINEST.log(this, "Found {0} user(s) for {1}", new Object[]{Integer.valueOf(userObjects.size()), credential});
            userDNs.addAll(userObjects);

            // use the DN already present in the credential
        } else {
            userDNs.add(credential.getDistinguishedName());
        }

        if (userDNs.size() == 0) {
            Logger.FINER.log(this,"No user found for {0}",credential);
            throw new AuthenticationException("User not found", null, new DirectoryResponse(207, controls), credential);
        }

        // Bind to the user for all candidate DNs
        Map successfulAuthUsers = new HashMap();
        Map failedAuthUsers = new HashMap();

        Iterator it = userDNs.iterator();
        while (it.hasNext()) {

            String userDN = (String) it.next();

            Logger.FINE.log(this,"Verifying credentials for {0}",userDN);
            // Set before the connection is created so $dn substitutions use this candidate's DN.
            credential.addSystemAttribute(new BasicAttribute("dn",userDN));

            // use $dn substitutions in the controls to reflect the given DN
            Connection userConn = userManager.createConnectionAs(credential, controls);
            try {

                DirectoryResponse authResponse = bindConnection(credential, userConn, controls);
                successfulAuthUsers.put(userDN, authResponse);

            } catch (PasswordChangeRequiredException e) {
                if (e.getAuthCredential() == null) {
                    e.setAuthCredential(credential);
                }
                successfulAuthUsers.put(userDN, e.getDirectoryResponse());
            } catch(AuthenticationException e) {

                if (e.getAuthCredential()==null)
                {
                    e.setAuthCredential(credential);
                }
                Logger.throwing(this, "Authentication of {0} failed : {1}", new Object[]{credential, e});
                failedAuthUsers.put(userDN, e);
            } catch(NamingException e) {
                Logger.throwing(this, "Authentication of {0} failed : {1}", new Object[]{credential, e});
                failedAuthUsers.put(userDN, e);
            }
            finally {
                // Each candidate's connection is closed whatever the bind outcome.
                if (userConn != null) {
                    userConn.disconnect();
                }
            }
        }

        // With exactly one failed candidate, its AuthenticationException is rethrown unchanged.
        // Otherwise a generic failure is thrown, nesting the single other exception, or nothing
        // when several failed.
        if (successfulAuthUsers.size() == 0) {
            NamingException nestedException = null;
            if (failedAuthUsers.size() == 1) {
                nestedException = (NamingException) failedAuthUsers.values().iterator().next();
            }
            if (nestedException instanceof AuthenticationException) {
                throw nestedException;
            }
            AuthenticationException e = new AuthenticationException("Invalid Credentials", nestedException, new DirectoryResponse(49, controls), credential);
            Logger.throwing(this,"Authentication of {0} failed : {2}", new Object[]{credential, e});
            throw e;

        } else if (successfulAuthUsers.size() > 1) {
            // Two or more DNs accepting the same password is treated as ambiguous, not as a
            // success.
            throw userManager.getAmbiguousLoginException(successfulAuthUsers.keySet(), credential, controls);
        }

        Map.Entry entry = (Map.Entry) successfulAuthUsers.entrySet().iterator().next();
        String authedDN = (String) entry.getKey();
        // The loop left the last candidate's DN on the credential, so it is reset to the DN that
        // succeeded.
        credential.addSystemAttribute(new BasicAttribute("dn", authedDN));
        DirectoryResponse authedResponse = ((DirectoryResponse) entry.getValue());

        // The first bind used the old password. After a successful update the user is bound again
        // with the promoted new one.
        DirectoryResponse pwdChangeResponse = passwordChangeIfRequired(credential, controls);

        // re-bind with the updated password
        if (pwdChangeResponse != null) {
            Connection userConn = userManager.createConnectionAs(credential, controls);
            try {
                authedResponse = bindConnection(credential, userConn, controls);
            } finally {
                if (userConn != null) {
                    userConn.disconnect();
                }
            }
        }

        DirectoryResponse authResponse;
        // A response kept from a password-change exception is unsuccessful unless the rebind above
        // replaced it; it is turned into an API exception here.
        if (authedResponse.isSuccess()) {
            authResponse = authedResponse;
        } else
            throw DirectoryServiceUtils.getAPIException(authedResponse);

        // look up the authenticated user's attributes
        DirectoryResponse lookupResponse;
        try {
            String[] extraAttrs = controls.getStringValues("auth.EXTRA_RESPONSE_ATTRS");
            lookupResponse = userManager.getService().lookup(authedDN, extraAttrs, controls);
            authResponse.addResultData("result.LOOKUP", lookupResponse.getResultData("result.LOOKUP"));
            // Matches authedDN, since the dn attribute was set to it above.
            authResponse.addResultData("result.AUTH_DN", credential.getDistinguishedName());
            Logger.FINEST.log(this,"User {0} exists in directory",credential);
        } catch (NamingException e) {
            Logger.FINE.log(this,"Failed lookup of authed user {0} for service {1} : {2}", new Object[]{credential, getUserManager().getService(), e.toString()});
            // With auth.ALLOW_AUTH_WITHOUT_ID a failed lookup still succeeds, but without LOOKUP,
            // AUTH_DN or the password update response.
            if (controls.isSet("auth.ALLOW_AUTH_WITHOUT_ID")) {
                return authResponse;
            } else {
                // The code is changed on the bind response itself before it is attached to the
                // exception.
                authResponse.setCode(202);
                throw new AuthenticationException("Unable to indentify user credentials", null, authResponse, credential);
            }
        }

        // add the password update response
        if (pwdChangeResponse != null) {
            authResponse.addResponse("response.PWDUPDATE", pwdChangeResponse);
        }

        return authResponse;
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
            // connecting.
            controls.add("connection.ldap.controls", authControls);
            response = connection.connect(controls);

            LdapControl[] completedControls = connection.getControlResponses();
            // Control responses are checked against service controls merged with the call's
            // controls.
            Connection.processControlResponses(response, completedControls, authControls, getControls().merge(controls));

        } catch (NamingException e) {

            // After a failed connect, responses are not read from the connection; the controls
            // that were sent are passed instead.
            LdapControl[] completedControls = authControls;
            Connection.processControlResponses(e, completedControls, controls);

            // The user manager sees the raw exception before it is translated.
            userManager.handleException(credential, e);

            // A JNDI authentication failure and any other naming failure get different response
            // codes.
            if (e instanceof javax.naming.AuthenticationException) {
                response = new DirectoryResponse(49, controls);
                throw new AuthenticationException("Invalid Credentials", e, response, credential);
            }  else {
                response =  new DirectoryResponse(201, controls);
                throw new AuthenticationException("Authentication Failed [" + e.getMessage()+"]", e, response, credential);
            }
        }
        return response;
    }

    /**
     * Get the authentication controls, if needed.  (Only the password policy control right now)
     *
     * @param controls The controls to analyze
     * @return The LDAP controls to use, if any.
     * @throws DirectoryServiceException If the controls cannot be read.
     */
    public static LdapControl[] getAuthControls(DirectoryControls controls) throws DirectoryServiceException {
        // The array is empty unless auth.CHECK_PWD_POLICY is set.
        ArrayList authControls = new ArrayList();
        if (controls.isSet("auth.CHECK_PWD_POLICY")) {
            authControls.add(new PasswordPolicyControl());
        }
        return (LdapControl[]) authControls.toArray(new LdapControl[authControls.size()]);
    }

    public String getAuthMode() {
        return AUTH_BIND;
    }
}
