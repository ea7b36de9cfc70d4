package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.MissingControlException;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.IOException;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.spi.InitialContextFactory;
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
 * JNDI connection that binds with SASL GSSAPI. It logs in through JAAS first and builds the LDAP
 * context inside the logged-in subject.
 */
public class KerberizedConnection extends JNDIContextConnection {
    
    /**
     * The name of the GSSAPI authentication protocol.
     */
    public static final String AUTH_GSSAPI = "GSSAPI";
    
    /**
     * The name of the environment property that sets the SASL quality of
     * protection.
     */
    public static final String SASL_QOP = "javax.security.sasl.qop";
    
    /**
     * Control used to set the kerberos security level.
     */
    public static final String KRB_SECURITY_LEVEL = "service.KRB_SECURITY_LEVEL";
    
    /**
     * Control used to indicate that only authentication is to be
     * performed - no JNDI connection is established.
     */
    public static final String KRB_AUTH_ONLY = "service.KRB_AUTH_ONLY";
    
    /**
     * The attribute name for the principals added to the credential after login.
     */
    public static final String PRINCIPALS_ATTRIBUTE = "conn.krb.principals";
    
    /**
     * The credentials to connect with.
     */
    private Credential credential = null;
    
    /**
     * The login context.
     */
    private LoginContext loginContext = null;
    
    /**
     * The krb connection configuration.
     */
    protected KrbConnectConfig config;
    
    /**
     * Create a new connection to the specified URL.
     *
     * @param controls  The controls to apply to the connection.
     * @param serverUri The URI to use when connecting.
     */
    public KerberizedConnection(DirectoryControls controls, String serverUri)
    throws DirectoryServiceException {
        super(controls, serverUri);
        this.protocol = PROTOCOL_LDAP;
        this.authMode = AUTH_GSSAPI;
        // Requires this.controls to be set, so it must run after the superclass constructor.
        this.config = new KrbConnectConfig(this.controls);
    }
    
    /**
     * Disconnects this connection from the server.
     *
     * @return The response.
     * @throws Exception If the disconnection attempt fails.
     */
    public DirectoryResponse disconnect() throws Exception {
        try {
            if(loginContext != null) {
                // A logout failure is only logged, so the LDAP context below is still closed and
                // loginContext still cleared.
                loginContext.logout();
            }
            
        } catch(LoginException e) {
            Logger.FINE.log(this, "Failed to logout {0} : {1}",
                    new Object[]{credential, e});
        }
        
        loginContext = null;
        return super.disconnect();
    }
    
    /**
     * An auth-only connection has no LDAP context to test: its Kerberos login on connect is the
     * test.
     */
    @Override
    public void testConnection(DirectoryControls controls) throws NamingException {
        if(!this.controls.merge(controls).isSet(KRB_AUTH_ONLY)) {
            super.testConnection(controls);
        }
    }
    
    /**
     * Create a context connection to the service.
     *
     * @param controls the connect controls
     * @return a response to the connection attempt.
     * @throws NamingException if the connection fails
     */
    protected DirectoryResponse createConnectionContext(final DirectoryControls controls)
    throws NamingException {
        // credential is only set by createEnvironment, so connect must run first.
        if(credential == null) {
            DirectoryResponse response = new DirectoryResponse(
                    113, controls);
            
            MissingControlException e = new MissingControlException("Missing credentials",
                    "service.AUTHENTICATION_CREDENTIALS");
            
            e.setDirectoryResponse(response);
            throw e;
        }
        
        // A credential without a domain has to be completed by the user manager before login. An
        // entry that is not a UserManager is passed over, and login then goes ahead without a
        // realm.
        if(credential.getDomain() == null) {
            // This needs to be resolved by the user manager
            Object userManagerEntry = this.controls.getValue("core.auth.USER_MANAGER", 0);
            
            if(userManagerEntry == null) {
                DirectoryResponse response = new DirectoryResponse(
                        114, controls);
                
                throw new ConnectionException("No UserManager available in controls",
                        response);
            }
            
            if(userManagerEntry instanceof UserManager) {
                ((UserManager) userManagerEntry).prepareCredential(credential, controls);
            }
        }
        
        final DirectoryControls callControls = this.controls.merge(controls);
        
        // Auth-only mode runs the Kerberos login and returns without setting ctx. connect
        // therefore processes no control responses, and send keeps reporting not connected.
        if(callControls.isSet(KRB_AUTH_ONLY)) {
            // A live login context means an earlier login on this connection. It is refused rather
            // than replaced.
            if(loginContext != null) {
                throw new ConnectionException("Cannot authenticate on a " +
                        "connected connection");
            }
            
            try {
                login();
                return new DirectoryResponse(callControls);
                
            } catch(LoginException e) {
                AuthenticationException directoryException = handleLoginException(e);
                
                Logger.throwing(this, "Kerberos authentication of {0} failed : {1}",
                        new Object[]{credential, directoryException});
                
                throw directoryException;
            }
        }
        
        AuthenticatedContextAction action = new AuthenticatedContextAction(getContextFactory(),
                environment);
        Logger.FINEST.log(this, "Connecting to {0}", serverUri);
        
        // doAs returns failures instead of throwing them, so the result's type decides the outcome
        // below. A login failure becomes an AuthenticationException, any other throwable becomes a
        // ConnectionException with code 114, and anything else gets code 115.
        final Object result = doAs(action, callControls);
        
        if(result instanceof LdapContext) {
            ctx = (LdapContext) result;
            return new DirectoryResponse(callControls);
        }
        
        if(result instanceof LoginException) {
            AuthenticationException directoryException = handleLoginException((LoginException) result);
            
            Logger.throwing(this, "Kerberos authentication of {0} failed : {1}",
                    new Object[]{credential, directoryException});
            
            throw directoryException;
        }
        
        // If it wasn't authenticated then there was an exception
        if(result instanceof Throwable) {
            DirectoryResponse response = new DirectoryResponse(114, controls);
            Throwable exception = (Throwable) result;
            
            Logger.FINE.log(this, "Connect using Kerberos failed as {0} to {1}",
                    new Object[]{credential, serverUri});
            
            throw new ConnectionException("Connect using Kerberos " +
                    "failed", exception, response);
        }
        
        // Not sure what this is, so just make an exception up
        DirectoryResponse response = new DirectoryResponse(115, controls);
        Logger.FINE.log(this, "Connect error: action result invalid type : {0}",
                result.getClass().getName());
        
        throw new ConnectionException("Invalid connect result : " + result.toString(), response);
    }
    
    public Object doAs(PrivilegedAction directoryClientAction,
            final DirectoryControls controls) throws NamingException {
        try {
            // Logs in once and reuses the subject on later calls until disconnect clears
            // loginContext.
            if(loginContext == null) {
                Logger.FINEST.log(this, "Authenticating {0}", credential);
                login();
            }
            
            // The context must be created inside Subject.doAs so the GSSAPI bind can use the
            // Kerberos tickets held by the logged-in subject.
            return Subject.doAs(loginContext.getSubject(), directoryClientAction);
            
        } catch(LoginException e) {
            Logger.FINE.log(this, "Failed doAs login", e);
            // Returned rather than thrown so the caller handles login and connect failures through
            // one result value.
            return e;
        }
    }
    
    /**
     * Initiates a new login context attempt and performs authentication.
     *
     * @throws LoginException           If the login attempt fails.
     * @throws NamingException If the service information cannot be obtained.
     */
    private void login() throws NamingException, LoginException {
        // Every login starts from an empty Subject. The JAAS configuration comes from config, and
        // the application name from auth.krb.APP_NAME. The context is kept only once its login
        // succeeded, so a failed login is tried again on the next connect.
        LoginContext context = new LoginContext(getAppName(config), new Subject(),
                new CredentialCallbackHandler(), config);
        
        context.login();
        loginContext = context;
        
        // Add the principals
        Attribute principals = new BasicAttribute(PRINCIPALS_ATTRIBUTE);
        
        for(Principal principal : loginContext.getSubject().getPrincipals()) {
            Logger.FINEST.log(this, "Adding kerberos principal {0} for {1}",
                    new Object[]{principal.getName(), credential});
            
            principals.add(principal);
        }
        
        // Principals are only recorded after a successful login. They go on the credential as a
        // system attribute named conn.krb.principals.
        credential.addSystemAttribute(principals);
        Logger.FINEST.log(this, "Completed kerberos login for : " + credential);
    }
    
    /**
     * Handle an error that was returned as an exception.
     *
     * @param exception The exception to handle.
     */
    private AuthenticationException handleLoginException(LoginException exception)
    throws DirectoryServiceException {
        AuthenticationException directoryException = new AuthenticationException("Kerberos" +
                " authentication failed", exception, new DirectoryResponse(
                117, controls), credential);
        
        Logger.throwing(this, "Kerberos authentication of {0} failed : {1}",
                new Object[]{credential, directoryException});
        
        return directoryException;
    }
    
    protected String getAppName(final KrbConnectConfig config) throws DirectoryServiceException {
        return config.getConfigValue("auth.krb.APP_NAME");
    }
    
    /**
     * Create the environment for this connection.
     *
     * @param controls the connect controls.
     * @return the environment.
     * @throws NamingException if the connection fails.
     */
    protected Hashtable<String, Object> createEnvironment(DirectoryControls controls)
    throws NamingException {
        // The superclass builds the generic environment first. This override then records the
        // credential that createConnectionContext and the callback handler depend on.
        Hashtable environment = super.createEnvironment(controls);
        
        // setup the connection as kerberos
        credential = (Credential) this.controls.getValue("service.AUTHENTICATION_CREDENTIALS", 0);
        
        if(credential == null) {
            DirectoryResponse directoryResponse = new DirectoryResponse(
                    105, controls);
            
            ControlConfigException configException = new ControlConfigException("Credentials required for Kerberos" +
                    " connection", null, this.controls.get("service.AUTHENTICATION_CREDENTIALS"));
            
            configException.setDirectoryResponse(directoryResponse);
            throw configException;
        }
        
        if(credential.getPassword() == null) {
            AuthenticationException directoryException = new AuthenticationException("Auth with empty password is " +
                    "not allowed", null, new DirectoryResponse(
                    214, controls), credential);
            
            Logger.throwing(this, "Auth of user {0} with empty password is not allowed " +
                    ": {1}", new Object[]{credential, directoryException});
            
            throw directoryException;
        }
        
        DirectoryControls callControls = this.controls.merge(controls);
        if(callControls.contains(KRB_SECURITY_LEVEL)) {
            // The call's controls win over the connection controls. Null is skipped. The value
            // goes through unchanged as the SASL QOP list, for example "auth-conf".
            String securityLevel = callControls.getStringValue(KRB_SECURITY_LEVEL, 0);
            Logger.FINEST.log(this, "Using {0} kerberos security", securityLevel);
            
            if(securityLevel != null) {
                environment.put(SASL_QOP, securityLevel);
            }
        }
        
        return environment;
    }
    
    protected class AuthenticatedContextAction
            implements PrivilegedAction {
        protected InitialContextFactory factory;
        
        protected Hashtable env;
        
        AuthenticatedContextAction(InitialContextFactory factory, Hashtable env) {
            this.factory = factory;
            this.env = env;
        }
        
        public Object run() {
            Object result = null;
            
            try {
                // PrivilegedAction.run cannot throw checked exceptions. Any failure, including
                // errors, is returned as the result instead.
                result = new InitialLdapContext(env, connControls);
                
            } catch(Throwable e) {
                Logger.throwing(this, "Failed to create Kerberos " +
                        "authenticated connection : {0}", new Object[]{e});
                result = e;
            }
            
            return result;
        }
    }
    
    protected class CredentialCallbackHandler
            implements CallbackHandler {
        /**
         * Create a new callback handler.
         */
        public CredentialCallbackHandler() {
        }
        
        /**
         * Handles the callbacks. In particular, this is used to supply the name and
         * password to be used in the authentication process.
         *
         * @param callbacks The callbacks presented by the auth process.
         * @throws UnsupportedCallbackException
         */
        public void handle(Callback[] callbacks)
                throws UnsupportedCallbackException, IOException {
            // Any callback type not handled here makes the login fail with
            // UnsupportedCallbackException.
            for(Callback callback : callbacks) {
                if(callback instanceof TextOutputCallback) {
                    TextOutputCallback outputCallback = (TextOutputCallback) callback;
                    
                    // Error and warning messages are logged, and information messages are logged
                    // at a finer level. Any other message type stops the login.
                    switch(outputCallback.getMessageType()) {
                        case TextOutputCallback.ERROR:
                        case TextOutputCallback.WARNING:
                            Logger.FINE.log(this, outputCallback.getMessage());
                            break;
                        case TextOutputCallback.INFORMATION:
                            Logger.FINEST.log(this, outputCallback.getMessage());
                            break;
                        default:
                            throw new UnsupportedCallbackException(callback);
                    }
                    
                } else if(callback instanceof NameCallback) {
                    NameCallback nameCallback = (NameCallback) callback;
                    
                    try {
                        String domain = credential.getDomain();
                        
                        if(domain == null) {
                            nameCallback.setName(credential.getUser());
                            
                        } else {
                            // Add the kerberos realm
                            nameCallback.setName(credential.getUser() + "@" +
                                    domain.toUpperCase());
                        }
                        
                    } catch(NamingException e) {
                        // handle may only throw IOException or UnsupportedCallbackException, so
                        // credential errors are wrapped.
                        throw new IOException("NameCallback error", e);
                    }
                    
                } else if(callback instanceof PasswordCallback) {
                    PasswordCallback passwordCallback = (PasswordCallback) callback;
                    
                    try {
                        passwordCallback.setPassword(credential.getPassword());
                        
                    } catch(DirectoryServiceException e) {
                        throw new IOException("PasswordCallback error", e);
                    }
                    
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }
    }
}
