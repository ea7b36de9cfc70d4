/*
 * Drives LDAP authentication: it checks the password, resolves the credential to one or more
 * candidate entries, tries each through the subclass's authenticateUser and requires exactly one
 * to succeed. It then applies any required password change, checks the result again and looks up
 * the authenticated entry, adding its attributes and DN to the response. Failures are
 * AuthenticationExceptions with numeric codes: 214 for an empty password, 207 for no user, 49 for
 * invalid credentials, 201 for other failures and 202 for a failed entry lookup. getAuthControls
 * and handleAuthFailure give subclasses the policy controls to send and a shared way to pick the
 * exception for a failure.
 */
package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.JNDIContextConnection;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;

public abstract class LDAPAuthAgent extends AuthAgent {
    public LDAPAuthAgent(UserManager manager) {
        super(manager);
    }

    public DirectoryResponse authenticate(Credential credential, DirectoryControls controls) throws NamingException {
        // Agent-level controls are merged with the caller's. The merged set drives every later
        // check and is passed to authenticateUser and to the entry lookup.
        DirectoryControls allControls =
                getControls().merge(controls);

        if (!allControls.isSet("auth.ALLOW_EMPTY_PASSWORDS")) {
            // A null or zero-length password is rejected before any directory access, unless
            // auth.ALLOW_EMPTY_PASSWORDS is set.
            if (credential.getPassword() == null || credential.getPassword().length == 0) {
                AuthenticationException authEx = new AuthenticationException("Auth with empty password is not allowed", null,
                        new DirectoryResponse(214, allControls),
                        credential);
                Logger.throwing(this, "Auth of user {0} with empty password is not allowed : {1}", new Object[]{credential, authEx});
                throw authEx;
            }
        }

        ArrayList<String> userDNs = new ArrayList<String>();

        // A credential without a DN is searched for through the user manager, which may find
        // several entries. A credential with a DN is tried against that DN alone.
        if (!credential.hasDN()) {
            Collection found = userManager.findUserObjects(credential, allControls);
            Logger.FINEST.log(this, "Found {0} user(s) for {1}", new Object[]{found.size(), credential});
            userDNs.addAll(found);
        } else {
            userDNs.add(credential.getDistinguishedName());
        }
        if (userDNs.isEmpty()) {
            Logger.FINER.log(this, "No user found for {0}", credential);
            throw new AuthenticationException("User not found", null,
                    new DirectoryResponse(207, allControls),
                    credential);
        }

        HashMap<String, DirectoryResponse> successfulAuths = new HashMap<String, DirectoryResponse>();
        HashMap<String, NamingException> errors = new HashMap<String, NamingException>();
        for (String userDN : userDNs) {
            Logger.FINE.log(this, "Verifying credentials for {0}", userDN);
            // The credential's "dn" system attribute is set to each candidate before its attempt,
            // so after the loop it holds the last candidate tried.
            credential.addSystemAttribute(new BasicAttribute("dn", userDN));
            try {
                DirectoryResponse success = authenticateUser(credential, allControls);
                successfulAuths.put(userDN, success);
            } catch (PasswordChangeRequiredException pce) {
                if (pce.getAuthCredential() == null) {
                    pce.setAuthCredential(credential);
                }
                successfulAuths.put(userDN, pce.getDirectoryResponse());
            } catch (AuthenticationException e) {
                if (e.getAuthCredential() == null) {
                    e.setAuthCredential(credential);
                }
                Logger.throwing(this, "Authentication of {0} failed : {1}", new Object[]{credential, e});
                errors.put(userDN, e);
            } catch (NamingException ne) {
                Logger.throwing(this, "Authentication of {0} failed : {1}", new Object[]{credential, ne});
                errors.put(userDN, ne);
            }
        }

        if (successfulAuths.isEmpty()) {
            NamingException namingEx = null;

            // With exactly one failed candidate its exception is kept. With several failures none
            // is singled out, and the wrapper built below has no cause.
            if (errors.size() == 1) {
                namingEx = errors.values().iterator().next();
            }
            // use code that contains best information.
            if (namingEx instanceof AuthenticationException) {
                throw (AuthenticationException) namingEx;
            }
            // Anything other than a single AuthenticationException, such as one plain
            // NamingException or several failures, becomes a code 49 exception.
            namingEx = new AuthenticationException("Invalid Credentials", namingEx,
                    new DirectoryResponse(49, allControls),
                    credential);
            Logger.throwing(this, "Authentication of {0} failed : {1}", new Object[]{credential, namingEx});
            throw namingEx;
        }

        if (successfulAuths.size() > 1) {
            // Two or more candidates accepting the password counts as ambiguous, and the user
            // manager builds the exception for it.
            throw userManager.getAmbiguousLoginException(successfulAuths.keySet(), credential, allControls);
        }

        Map.Entry<String, DirectoryResponse> auth = successfulAuths.entrySet().iterator().next();
        String userDN = auth.getKey();
        // Resets the dn attribute to the winning entry, because the loop left it at the last
        // candidate. With candidates A then B where only A succeeds, it would otherwise still name
        // B.
        credential.addSystemAttribute(new BasicAttribute("dn", userDN));

        DirectoryResponse authed = auth.getValue();
        // A non-null result here triggers the re-authentication below and is attached to the final
        // response as response.PWDUPDATE.
        DirectoryResponse pwdChangeResponse = passwordChangeIfRequired(credential, allControls);

        if (pwdChangeResponse != null) {
            // The credential may still be in an expired/change required state after the update,
            // so re-authenticate without password policy checks.
            allControls.add("auth.CHECK_PWD_POLICY", Boolean.FALSE);
            authed = authenticateUser(credential, allControls);
        }
        // The stored or re-authenticated response can still carry a non-success code, and such a
        // response is turned into an API exception instead of being returned.
        if (!authed.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(authed);
        }
        // With auth.ALLOW_AUTH_WITHOUT_ID the entry lookup is skipped, and so is attaching
        // response.PWDUPDATE.
        if (allControls.isSet("auth.ALLOW_AUTH_WITHOUT_ID")) {
            return authed;
        }
        // look up the entry of the authenticated user
        try {
            // auth.EXTRA_RESPONSE_ATTRS names the attributes fetched for the authenticated entry.
            String[] lookupAttrsArray = allControls.getStringValues("auth.EXTRA_RESPONSE_ATTRS");
            DirectoryResponse authEntry = userManager.getService().lookup(userDN, lookupAttrsArray, allControls);

            authed.addResultData("result.LOOKUP",
                    authEntry.getResultData("result.LOOKUP"));
            authed.addResultData("result.AUTH_DN", credential.getDistinguishedName());
            Logger.FINEST.log(this, "User {0} exists in directory", credential);
        } catch (NamingException ne) {
            Logger.FINE.log(this, "Failed lookup of authed user {0} for service {1} : {2}",
                    new Object[]{credential, getUserManager().getService(), ne.toString()});
            // A failed lookup turns the otherwise successful authentication into a code 202
            // failure that carries the authenticated response.
            authed.setCode(202);
            throw new AuthenticationException("Unable to indentify user credentials", null, authed, credential);
        }
        if (pwdChangeResponse != null) {
            authed.addResponse("response.PWDUPDATE", pwdChangeResponse);
        }
        return authed;
    }

    /**
     * Perform the operation of authenticating credential.
     *
     * @param credential of user to authenticate
     * @param controls of the operation
     * @throws NamingException when authentication failed.
     */
    protected abstract DirectoryResponse authenticateUser(Credential credential, DirectoryControls controls)
            throws NamingException;

    /**
     * Default controls are the user manager's password policy control when auth.CHECK_PWD_POLICY
     * is set and such a control exists, and an empty array otherwise.
     */
    public LdapControl[] getAuthControls(DirectoryControls controls) throws DirectoryServiceException {
        ArrayList<LdapControl> ldapControls = new ArrayList<LdapControl>();

        if (controls.isSet("auth.CHECK_PWD_POLICY")) {
            LdapControl c = userManager.getPasswordPolicyControl();
            if (c != null) {
                Logger.FINE.log(this, "Added {0} for password policy checks", c);
                ldapControls.add(c);
            } else {
                Logger.FINE.log(this, "Unable to find control for password policy checks");
            }
        }
        return ldapControls.toArray(new LdapControl[ldapControls.size()]);
    }

    /**
     * Handle the specified authentication failure.  This method is protected to allow subclasses to alter this
     * behaviour, to handle for instance specific control responses.
     *
     * @param credential the principal whose authentication is to be verified
     * @param e the encountered exception
     * @param ldapControls the LDAP control(s) used for this operation
     * @param controls the user features
     * @return the exception to throw for this failure
     */
    protected DirectoryServiceException handleAuthFailure(Credential credential, Exception e,
                                                          LdapControl[] ldapControls, DirectoryControls controls)
            throws DirectoryServiceException {
        // Control responses carried by a naming exception are processed first. A
        // DirectoryServiceException raised there propagates in place of the exception this method
        // would return.
        if (e instanceof NamingException) {
            JNDIContextConnection.processControlResponses((NamingException) e, ldapControls, controls);
        }
        // The user manager sees every failure before the exception to throw is chosen.
        userManager.handleException(credential, e);
        // isAuthException picks the outcome: bad credentials give code 49 with "Invalid
        // Credentials", and anything else gives code 201 with the cause's message in the text.
        if (isAuthException(e)) {
            return new AuthenticationException("Invalid Credentials", e,
                    new DirectoryResponse(49, controls), credential);
        } else {
            return new AuthenticationException("Authentication Failed [" + e.getMessage() + "]", e,
                    new DirectoryResponse(201, controls), credential);
        }
    }

    /**
     * The default recognises JNDI's AuthenticationException, and agents using other client
     * libraries override this check.
     */
    public boolean isAuthException(Exception e) {
        return e instanceof javax.naming.AuthenticationException;
    }
}
