/*
 * A bind-time LDAP control with a fixed OID and no value, sent as critical; its response-handling
 * methods throw UnsupportedOperationException, so nothing is ever read back for it.
 */
package com.sun.sgd.directoryservices.core.auth.extensions;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.LdapControl;

import javax.naming.ldap.Control;

/**
 * The Active Directory Fast Bind control is used to indicate to servers which can support this option 
 * that no response is required for bind operations. 
 */
public class ADFastBind implements LdapControl {
    private static final long serialVersionUID = 202086070295891184L;

    public static final String OID = "1.2.840.113556.1.4.1781";

    /**
     * A new empty array is returned on each call, so callers cannot change a shared value.
     */
    public byte[] getEncodedValue() {
        return new byte[0];
    }

    public String getID() {
        return OID;
    }

    /**
     * Because it is critical, a server that does not recognize this OID must refuse the request
     * rather than ignore the control.
     */
    public boolean isCritical() {
        return true;
    }

    public String getResponseID() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DirectoryResponse handleResponse(Control jndiControl, DirectoryControls requestControls) throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The comparison is exact and case-sensitive, and a null oid throws NullPointerException.
     */
    public boolean isResponseSupported(String oid) {
        return oid.equals(OID);
    }

    public DirectoryResponse handleResponse(org.opends.sdk.controls.Control ldapControl, DirectoryControls requestControls) throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isRequested() {
        return true;
    }

}
