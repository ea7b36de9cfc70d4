package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.opends.sdk.LDAPOptions;

public class OpenDSSSLConnection extends OpenDSConnection {
    public static final String PROTOCOL_OPENDS_LDAPS = "odsldaps";

    /**
     * super() first builds a plain factory on port 389. This replaces it with an SSL factory
     * defaulting to port 636, or with none when no SSL context can be had, so that connect fails
     * instead of connecting without SSL.
     */
    public OpenDSSSLConnection(DirectoryControls controls, String serverUri) {
        super(controls, serverUri);

        // Create an SSL factory
        LDAPOptions options = new LDAPOptions();
        SSLContext sc = null;
        try {
            // Uses the SSLContext from the "connect.sslcontext" control when present, otherwise
            // the JVM default context.
            sc = controls.contains("connect.sslcontext") ? (SSLContext) controls.getValue("connect.sslcontext", 0) : SSLContext.getDefault();
            options.setSSLContext(sc);
            Logger.FINE.log(
                OpenDSSSLConnection.class,
                "Creating factory for {0} using SSL {1}",
                new Object[]{serverUri, sc});
            factory = createFactory(serverUri, 636, options);
        } catch (DirectoryServiceException e) {
            Logger.WARNING.log(
                OpenDSSSLConnection.class,
                "Failed to get SSL_CONTEXT control : {0}",
                e);
            factory = null;
        } catch (NoSuchAlgorithmException e) {
            Logger.WARNING.log(OpenDSSSLConnection.class, "No SSL algorithm found : {0}", e);
            factory = null;
        }
    }
}
