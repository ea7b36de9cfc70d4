/*
 * Makes a client-certificate connection use LDAPS and a SASL EXTERNAL bind; everything else comes
 * from ClientCertificatedConnection.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;

/**
 * ClientCertificatedSSLConnection connects over <code>LDAPS</code>: the client certificate is
 * presented in the TLS handshake and the bind is a SASL EXTERNAL one, with no StartTLS.
 */
public class ClientCertificatedSSLConnection extends ClientCertificatedConnection {

    public ClientCertificatedSSLConnection(DirectoryControls controls, String serverUri) {
        super(controls, serverUri);
        // Set after super returns, so these values replace whatever the superclass constructor
        // chose.
        protocol = SimpleBindSSLConnection.PROTOCOL_LDAPS;
        authMode = AUTH_EXTERNAL;
    }
}
