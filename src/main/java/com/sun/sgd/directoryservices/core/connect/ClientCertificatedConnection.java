package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLSocketFactory;

/**
 * Provides X.509 SSL Client Certificate based authentication mode. 
 *
 * Extends <code>SimpleBindConnection</code> and ommits using a
 * credential during the context environment initialisation.
 */
public class ClientCertificatedConnection
        extends SimpleBindConnection {

    public static final String AUTH_EXTERNAL = "EXTERNAL";

    /**
     * Flag telling the connection to leave the socket factory out of the
     * context environment, as it is used for the TLS negotiation instead.
     */
    public static final String IGNORE_SOCKET_FACTORY =
                        "connect.socketfactory.ignore";

    /**
     * Takes precedence over the default ssl.
     */
    public static final String SOCKET_FACTORY =
            "java.naming.ldap.factory.socket";

    /**
     * Constructs new <code>Connection</code> with specified
     * <code>DirectoryControls</code> and server URI
     *
     * @param controls DirectoryControls specifying service connection controls
     * @param serverUri The server URI to connect to.
     */
    public ClientCertificatedConnection(DirectoryControls controls,
                                        String serverUri) {
        super(controls, serverUri);
        // A null auth mode keeps createEnvironment from setting SECURITY_AUTHENTICATION for the
        // initial bind. EXTERNAL is added only after TLS is negotiated.
        this.authMode = null;
    }

    /**
     * Connects to the LDAP server, starts TLS and switches to
     * EXTERNAL authentication using the client certificate.
     *
     * @param controls <code>DirectoryControls</code> specifying environment
     *                 parameters for this connection
     *
     * @return a <code>DirectoryResponse</code> indicating response
     *
     * @throws Exception on error
     */
    @Override
    public DirectoryResponse connect(DirectoryControls controls)
            throws Exception {
        DirectoryControls sessionControls = null;

        // When the stored controls are passed back in, they are copied, so the ignore flag added
        // below does not land in this.controls.
        if (this.controls == controls) {
            sessionControls = new DirectoryControls(controls);
        } else {
            sessionControls = this.controls.merge(controls);
        }

        // Over LDAPS the handshake has presented the certificate and the EXTERNAL bind is made
        // on connecting, so there is no TLS to start; a socket factory stays in the environment.
        if (AUTH_EXTERNAL.equals(authMode)) {
            return super.connect(sessionControls);
        }

        //Get the client certificate socket factor class
        SSLSocketFactory factory = null;
        if (sessionControls.contains(SOCKET_FACTORY)) {
            String factoryClass =
                    sessionControls.getStringValue(SOCKET_FACTORY, 0);

            Object factoryIns = null;
            try {
                // The factory class needs an accessible no-argument constructor. Load failures are
                // logged and ignored, and negotiation then falls back to the default factory.
                factoryIns = Class.forName(factoryClass).newInstance();
            } catch (ClassNotFoundException ex) {
                Logger.FINE.log(this, "Unable to find socket factory {0}, " +
                        "ignoring [{1}]",
                                                          new Object[]{factoryClass,
                                                                       ex.getMessage()});
            } catch (InstantiationException ex) {
                Logger.FINE.log(this, "Unable to instantiate socket factory " +
                        "{0}, ignoring [{1}]",
                                      new Object[]{factoryClass,
                                                   ex.getMessage()});
            } catch (IllegalAccessException ex) {
                Logger.FINE.log(this, "Access denied to socket factory " +
                        "{0}, ignoring [{1}]",
                                new Object[]{factoryClass,
                                             ex.getMessage()});
            }

            // A class that is not an SSLSocketFactory is dropped without a log entry and stays in
            // the environment.
            if (factoryIns != null && factoryIns instanceof SSLSocketFactory) {
                factory = (SSLSocketFactory)factoryIns;
                Logger.FINER.log(this, "Using {0} as ssl socket factory",
                                       factoryClass);
                //Now set the flag telling the connection to ignore this at
                //the context level
                sessionControls.add(IGNORE_SOCKET_FACTORY,
                                    Boolean.valueOf(true));

            }
        }

        //Connect using Simple Bind
        super.connect(sessionControls);

        // StartTLS runs on the context that super.connect has just bound. The bind itself
        // therefore travels before TLS is in place.
        StartTlsResponse resp =
                (StartTlsResponse)ctx.extendedOperation(new StartTlsRequest());

        try {
            if (factory == null) {
                // With no custom factory, the default SSL socket factory is used for the
                // handshake.
                resp.negotiate();
            } else {
                resp.negotiate(factory);
            }
        } catch (IOException e) {
            // Handshake I/O failures surface as a ConnectionException that carries a response with
            // code 116.
            DirectoryResponse response =
                    new DirectoryResponse(116, sessionControls);
            throw new ConnectionException("TLS negotiate failed", e,
                            response);
        }

        // This is applied only after TLS succeeds, so EXTERNAL authentication takes its identity
        // from the client certificate.
        ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, AUTH_EXTERNAL);

        return new DirectoryResponse(sessionControls);
    }

    /**
     * Creates the environment without the credentials, and without the
     * socket factory when it has been flagged to be ignored.
     */
    @Override
    protected Hashtable<String, Object> createEnvironment(DirectoryControls controls)
           throws NamingException {
        // The base adds principal and password whenever a Credential control exists, so both are
        // stripped here. The socket factory is removed only when connect has flagged it as used
        // for TLS.
        Hashtable<String, Object> env = super.createEnvironment(controls);

        //Need to remove the unneeded props
        env.remove(Context.SECURITY_PRINCIPAL);
        env.remove(Context.SECURITY_CREDENTIALS);
        if (controls.getBooleanValue(IGNORE_SOCKET_FACTORY, 0)) {
            env.remove(SOCKET_FACTORY);
        }

        return env;
    }
}
