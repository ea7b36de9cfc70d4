/*
 * Contract between a directory service and one server connection. connect binds as the controls
 * say, send runs Request objects such as CompareRequest and DeleteRequest, and disconnect ends the
 * connection. The two static processControlResponses helpers let any implementation reuse
 * JNDIContextConnection's handling of response controls, whether the controls come with a response
 * or inside a NamingException.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.LdapControl;

import javax.naming.NamingException;
import javax.naming.ldap.Control;

/**
 * Generic connection to a directory server. {@link JNDIContextConnection} is the JNDI base of the
 * LDAP connections, {@link OpenDSConnection} the OpenDS SDK one.
 */
public interface Connection {

    /**
     * Connects, and authenticates as the connection's controls say.
     */
    DirectoryResponse connect(DirectoryControls controls) throws Exception;

    DirectoryResponse disconnect() throws Exception;

    /**
     * Single entry point for every operation; the request's type tells the implementation which
     * one to run.
     */
    DirectoryResponse send(Request request) throws Exception;

    /**
     * Checks that the connection works, throwing when it does not.
     */
    void testConnection(DirectoryControls controls) throws Exception;

    /**
     * Hands the response controls of the connection's bind to the request controls that handle
     * them, adding their answers to the response.
     */
    void processControlResponses(DirectoryResponse response, LdapControl[] requestControls,
            DirectoryControls controls) throws Exception;

    /**
     * Hands the response controls carried by a failed operation's exception to the request controls.
     */
    static void processControlResponses(NamingException exception, LdapControl[] requestControls,
            DirectoryControls controls) throws DirectoryServiceException {
        // Delegates unchanged to JNDIContextConnection, so failed operations handle their controls
        // the way the JNDI connections do.
        JNDIContextConnection.processControlResponses(exception, requestControls, controls);
    }

    /**
     * Hands response controls to the request controls that handle them.
     */
    static void processControlResponses(DirectoryResponse response, Control[] responseControls,
            LdapControl[] requestControls, DirectoryControls controls)
            throws DirectoryServiceException {
        // The same delegation, for controls already taken from a response.
        JNDIContextConnection.processControlResponses(response, responseControls, requestControls,
                controls);
    }
}
