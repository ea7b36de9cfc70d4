/*
 * Adapts an OpenDS SDK Control to the LdapControl interface, forwarding OID, criticality and
 * value. It adds a requested flag that is fixed at construction.
 */
package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import org.opends.sdk.controls.Control;

public class WrappedOpenDSControl implements LdapControl {

    private static final long serialVersionUID = -229537437634885572L;
    
    /**
     * Marked transient, so serialization writes only the requested flag, while the OID,
     * criticality and value are all read from this field.
     */
    private transient Control odsControl;
    private boolean requested;
    
    public WrappedOpenDSControl(Control odsControl, boolean requested){
        this.odsControl = odsControl;
        this.requested = requested;
    }

    public String getResponseID() {
        return null;
    }

    public DirectoryResponse handleResponse(javax.naming.ldap.Control ctrl,
            DirectoryControls controls) throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DirectoryResponse handleResponse(Control ctrl,
            DirectoryControls controls) throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isResponseSupported(String oid) {
        return false;
    }

    public String getID() {
        return odsControl.getOID();
    }

    public boolean isCritical() {
        return odsControl.isCritical();
    }

    public byte[] getEncodedValue() {
        // Converts the SDK's ByteString value to the byte array form that LdapControl exposes.
        return odsControl.getValue().toByteArray();
    }

    public boolean isRequested() {
        return requested;
    }
    
}
