/*
 * Presents an OpenDS SDK control through the LdapControl interface, the opposite direction from
 * OpenDSControlWrapper. The ID, criticality and value bytes come from the wrapped control on each
 * call, and the requested flag is fixed at construction. Unlike WrappedJNDIControl, both
 * handleResponse overloads throw UnsupportedOperationException instead of returning null, and no
 * response ID or response support is reported.
 */
package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import org.opends.sdk.controls.Control;

public class WrappedOpenDSControl implements LdapControl {

    private static final long serialVersionUID = -229537437634885572L;
    /**
     * Marked transient, so default serialization skips it and writes only the requested flag.
     */
    private transient org.opends.sdk.controls.Control odsControl;
    private boolean requested = false;

    public WrappedOpenDSControl(org.opends.sdk.controls.Control control, boolean requested) {
        odsControl = control;
        this.requested = requested;
    }

    public String getResponseID() {
        return null;
    }

    public DirectoryResponse handleResponse(javax.naming.ldap.Control control, DirectoryControls controls) throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DirectoryResponse handleResponse(org.opends.sdk.controls.Control control, DirectoryControls controls) throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isResponseSupported(String ldapControlID) {
        return false;
    }

    public String getID() {
        return odsControl.getOID();
    }

    public boolean isCritical() {
        return odsControl.isCritical();
    }

    public byte[] getEncodedValue() {
        return odsControl.getValue().toByteArray();
    }

    public boolean isRequested() {
        return requested;
    }

}
