package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

/**
 * SimpleBindConnection offers simple auth (name/password) or anon access to directory servers
 * via <code>LDAP</code> and <code>LDAPS</code>.
 *
 */
public class SimpleBindConnection extends JNDIContextConnection {

    /**
     * Constant representing simple bind mode over LDAP
     */
    public static final String AUTH_SIMPLE = "simple";

    public SimpleBindConnection(DirectoryControls controls, String serverUri) {
        super(controls, serverUri);
        // These are set after the super constructor, so they override whatever
        // JNDIContextConnection assigned. SimpleBindSSLConnection then overwrites protocol again.
        protocol = "ldap";
        authMode = AUTH_SIMPLE;
    }

    /**
     * Initializes the environment parameters that will be used during server connection
     * configuration. If the mode specified is simple, and no credentials are found,
     * an anonymous bind will occur.
     *
     * @param  controls Paramaters for the session to configure
     * @return a collection representing the connection parameters this session will utilize
     */
    protected Hashtable<String, Object> createEnvironment(DirectoryControls controls) throws NamingException
    {
        final Hashtable<String, Object> environment = super.createEnvironment(controls);

        Credential credential =
                (Credential)this.controls.getValue("service.AUTHENTICATION_CREDENTIALS", 0);

        if (credential != null) {
            String principal = credential.getDistinguishedName();

            char[] credentials = credential.getPassword();

            // A credential must supply both a DN and a password. Having only one of them throws
            // with response code 105.
            if (principal == null || credentials == null) {
                DirectoryResponse response =
                        new DirectoryResponse(105, this.controls.merge(controls));

                ControlConfigException ce =
                    new ControlConfigException("User and Password for " +
                            "Credential cannot be null",
                            null,
                            this.controls.get("service.AUTHENTICATION_CREDENTIALS"));

                ce.setDirectoryResponse(response);

                throw ce;
            }

            environment.put(Context.SECURITY_PRINCIPAL, principal);
            environment.put(Context.SECURITY_CREDENTIALS, credentials);
        }

        // Only simple mode falls back to anonymous access. Any other authMode gets the environment
        // unchanged.
        if ((null != authMode) && authMode.equals(AUTH_SIMPLE)) {
            // No principal means no credentials were supplied, so authentication is switched to
            // "none" and the bind is anonymous.
            if (environment.containsKey(Context.SECURITY_PRINCIPAL) == false) {
                Logger.FINEST.log(this, "Anon connection to {0}://{1}", (new Object[] {protocol, serverUri}));
                environment.put(Context.SECURITY_AUTHENTICATION, "none");
            }
        }
        return environment;
    }

    /**
     * Connects this Session using the scheme represented by protocol and the User
     * DirectoryControls present in the session, with the environment that connect has built.
     *
     * @param controls local set of DirectoryControls to be merged with members SessionControls
     * @return DirectoryResponse for this transaction
     */
    protected DirectoryResponse createConnectionContext(DirectoryControls controls) throws NamingException {
        // Each connect builds a fresh environment and replaces ctx with a new context. A failed bind
        // surfaces as the NamingException thrown while creating that context.
        Logger.FINEST.log(this, "Connecting to {0}", serverUri);

        //construct an initial context, and pass in environment data for the LDAP server
        ctx = new InitialLdapContext(environment, connControls);

        //return the new set of controls for this session
        return new DirectoryResponse(this.controls.merge(controls));
    }
}
