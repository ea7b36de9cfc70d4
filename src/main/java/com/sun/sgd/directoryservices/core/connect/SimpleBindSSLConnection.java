package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;

/**
 * SimpleBindSSLConnection creates a connection to a Directory server capable of
 * using SSL for the connection.
 *
 */
public class SimpleBindSSLConnection extends SimpleBindConnection {

    public static final String PROTOCOL_LDAPS = "ldaps";

    public SimpleBindSSLConnection(DirectoryControls controls, String serverUri) {
        super(controls, serverUri);
        // Only the scheme changes to ldaps. Simple auth mode and the anonymous fallback are
        // inherited unchanged.
        protocol = PROTOCOL_LDAPS;
    }
}
