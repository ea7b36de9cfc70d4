/*
 * Defines a critical LDAP request control with an empty value under a fixed OID. It can only be
 * sent: asking for a response ID or handling a response throws UnsupportedOperationException.
 */
package com.sun.sgd.directoryservices.core.auth.extensions;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.LdapControl;

import javax.naming.ldap.Control;

/**
 * 
 * Active Directory fast bind request control. Responses are not supported.
 * 
 */
public class ADFastBind implements LdapControl {

    private static final long serialVersionUID = 202086070295891184L;

    public static final String OID = "1.2.840.113556.1.4.1781";

    public byte[] getEncodedValue() {
        return new byte[0];
    }

    public String getID() {
        return OID;
    }

    public boolean isCritical() {
        // Marked critical, so a server that does not recognise this OID should reject the request
        // rather than ignore the control.
        return true;
    }

    public String getResponseID() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DirectoryResponse handleResponse(Control control, DirectoryControls controls)
            throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Compares against the request OID exactly; a null argument throws NullPointerException.
     */
    public boolean isResponseSupported(String response) {
        return response.equals(OID);
    }

}
