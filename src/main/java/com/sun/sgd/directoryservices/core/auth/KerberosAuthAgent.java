package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.IOException;
import java.security.Principal;
import java.security.PrivilegedAction;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Authentication agent that authenticates against Kerberos. The Kerberos principals of the user
 * are added to the credential as a system attribute.
 *
 */
public class KerberosAuthAgent extends AuthAgent {

    public static final String PRINCIPALS_ATTRIBUTE = "auth.krb.principals";
    protected KrbAuthConfig config;

    public KerberosAuthAgent(UserManager userManager) throws DirectoryServiceException
    {
        super(userManager);
        // Built from service controls only. authenticate builds its own config from the merged
        // per-call controls.
        config = new KrbAuthConfig(getControls());
    }

    /**
     * Verifies the Credential by logging directly into the KDC, then locating
     * the user object in the directory.
     *
     * @param credential The Credential object representing the user credentials to verify
     * @param controls   Controls that will be used while searching for and validating credentials.
     * @return The response holding the user's DN and looked up attributes.
     * @throws NamingException If the user could not be located, or authenticating against Kerberos
     *                         fails or the LDAP server could not be contacted.
     */
    public DirectoryResponse authenticate(Credential credential, DirectoryControls controls) throws NamingException {

        DirectoryControls mergedControls = getControls().merge(controls);
        // Runs before the Kerberos login, so a successful update has already promoted the new
        // password on the credential before the callback handler reads it.
        DirectoryResponse pwdChangeResp = passwordChangeIfRequired(credential, mergedControls);

        if (!mergedControls.contains(KrbAuthConfig.APP_NAME)) {
            // Default to LoginOnly
            mergedControls.add(KrbAuthConfig.APP_NAME, KrbAuthConfig.APP_NAME_LOGINONLY);
        }

        // Built per call from the merged controls and shadows the field. The field is used only by
        // doAsCredential.
        KrbAuthConfig config = new KrbAuthConfig(mergedControls);

        try {
            // The login only proves the password. The context is logged out at once and its
            // subject is not kept, though the principals stay on the credential.
            login(credential, config).logout();
        } catch (Exception e) {
            // Every failure, Kerberos or otherwise, is reported with the same code and the
            // original exception as cause.
            userManager.handleException(credential, e);
            DirectoryResponse response = new DirectoryResponse(49, controls);
            throw new AuthenticationException("Authentication Failed [" + e.getMessage()+"]", e, response, credential);
        }

        String authedDN = userManager.findUserObject(credential, mergedControls);
        if (authedDN == null) {
            // With auth.ALLOW_AUTH_WITHOUT_ID the caller succeeds on the credential's own DN, with
            // no lookup and no password update response attached.
            if (!mergedControls.isSet("auth.ALLOW_AUTH_WITHOUT_ID")) {
                Logger.FINE.log(this,"Unable to identify user {0} for service {1}", new Object[]{credential, userManager.getService()});
                DirectoryResponse response = new DirectoryResponse(202, controls);
                throw new AuthenticationException("Unable to identify user credentials", null, response, credential);
            }
            Logger.FINER.log(this,"Successfully authenticated {0} as DN", credential);
            DirectoryResponse response = new DirectoryResponse(controls);
            response.addResultData("result.AUTH_DN", credential.getDistinguishedName());
            return response;
        }

        // user found, now get attributes for this user
        DirectoryResponse lookupResponse;
        DirectoryResponse authResponse = new DirectoryResponse(controls);
        // An empty array is the default when no extra response attributes are configured.
        String[] extraAttrs = new String[0];
        if (mergedControls.contains("auth.EXTRA_RESPONSE_ATTRS")) {
            extraAttrs = mergedControls.getStringValues("auth.EXTRA_RESPONSE_ATTRS");
        }

        try {
            lookupResponse = userManager.getService().lookup(authedDN, extraAttrs, mergedControls);
            authResponse.addResultData("result.LOOKUP", lookupResponse.getResultData("result.LOOKUP"));
        } catch (NamingException e) {
            Logger.throwing(this,"Failed lookup of user object {0} : {1}", new Object[]{authedDN, e});
            throw e;
        }

        authResponse.addResultData("result.AUTH_DN", authedDN);
        // The dn system attribute is added only after the lookup succeeds.
        credential.addSystemAttribute(new BasicAttribute("dn", authedDN));

        if (pwdChangeResp != null)
            authResponse.addResponse("response.PWDUPDATE", pwdChangeResp);

        return authResponse;
    }


    /**
     * Uses the config built at construction from service controls, not the controls argument. A
     * failed login is returned as the result value, not thrown.
     */
    public Object doAsCredential(PrivilegedAction action, Credential credential, DirectoryControls controls) throws NamingException {
        try {
            Logger.FINEST.log(this,"Authenticating {0}", credential);
            Subject authSubject = login(credential, config).getSubject();
            return Subject.doAs(authSubject, action);
        } catch (LoginException e) {
            Logger.FINE.log(this,"Failed doAs login", e);
            return e;
        }
    }

    /**
     * Uses the underlying configuration to log the user into Kerberos, then
     * add the user's Kerberos principals to the user's credential.
     *
     * @param credential The credential to log in with
     * @param config     The Kerberos login configuration
     * @return The authenticated LoginContext.
     * @throws NamingException If the credential cannot be read or updated
     * @throws LoginException  If the Kerberos login fails
     */
    protected LoginContext login(Credential credential, KrbAuthConfig config) throws NamingException, LoginException {

        // A fresh Subject per login. The handler supplies name and password, and the config
        // supplies the login module entry for the app name.
        LoginContext authContext = new LoginContext(getAppName(config), new Subject(), new CredentialCallbackHandler(credential), config);
        authContext.login();

        // Add the Kerberos Principals for the user to the Credential.
        Attribute krbPrincipalsAttribute = new BasicAttribute(PRINCIPALS_ATTRIBUTE);
        // Every principal the login placed on the subject is copied into one multi-valued
        // attribute.
        for (Principal p : authContext.getSubject().getPrincipals()) {
            krbPrincipalsAttribute.add(p);
        }
        credential.addSystemAttribute(krbPrincipalsAttribute);
        Logger.FINEST.log(this, "Completed Kerberos auth for : " + credential);

        return authContext;
    }

    /**
     * Falls back on the auth.krb defaults when no app name is in the controls.
     */
    protected String getAppName(KrbAuthConfig config) throws DirectoryServiceException {
        return config.getConfigValue(KrbAuthConfig.APP_NAME);
    }


    public String getAuthMode() {
        return AUTH_KERBEROS;
    }

    /**
     * Sets JAAS username and password callbacks with the provided credentials
     */
    public static class CredentialCallbackHandler implements CallbackHandler {
        private Credential credential;

        public CredentialCallbackHandler(Credential credential) {
            this.credential = credential;
        }

        public void handle(Callback[] callbacks) throws UnsupportedCallbackException, IOException {
            for (Callback callback : callbacks) {

                if (callback instanceof TextOutputCallback) {
                    // Log the messages
                    TextOutputCallback toc = (TextOutputCallback) callback;
                    switch (toc.getMessageType()) {
                        case TextOutputCallback.ERROR:
                        case TextOutputCallback.WARNING:
                            Logger.FINE.log(this, toc.getMessage());
                            break;
                        case TextOutputCallback.INFORMATION:
                            Logger.FINEST.log(this, toc.getMessage());
                            break;
                        // Any other message type aborts the login.
                        default:
                            throw new UnsupportedCallbackException(toc);

                    }

                } else if (callback instanceof NameCallback) {
                    // Set the name to the user + Domain (if available)
                    NameCallback nc = (NameCallback) callback;
                    try {
                        String domain = credential.getDomain();
                        if (domain == null) {
                            nc.setName(credential.getUser());
                        } else {
                            nc.setName(credential.getUser() + "@" + domain.toUpperCase());
                        }
                    } catch (NamingException e) {
                        // Wrapped because handle() may only throw IOException or
                        // UnsupportedCallbackException; the cause keeps the original error.
                        IOException ioe = new IOException("NameCallback error");
                        ioe.initCause(e);
                        throw ioe;
                    }
                } else if (callback instanceof PasswordCallback) {
                    // Set the password
                    PasswordCallback pc = (PasswordCallback) callback;
                    try {
                        pc.setPassword(credential.getPassword());
                    } catch (DirectoryServiceException e) {
                        IOException ioe = new IOException("PasswordCallback error");
                        ioe.initCause(e);
                        throw ioe;
                    }
                } else {
                    // Any other callback type aborts the login.
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }
    }
}
