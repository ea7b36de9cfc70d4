/*
 * Presents a JNDI LDAP control through the LdapControl interface. The ID, criticality and encoded
 * value are read from the wrapped JNDI control on each call, while the requested flag is fixed at
 * construction. Response handling does nothing here: there is no response ID, no response ID is
 * supported, and both handleResponse overloads return null.
 */
package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import javax.naming.ldap.Control;

public class WrappedJNDIControl implements LdapControl {
    private static final long serialVersionUID = -1908259078856819277L;
    private Control control;
    /**
     * Set once by the constructor and reported unchanged by isRequested.
     */
    private boolean requested;

    public WrappedJNDIControl(Control control, boolean requested) {
        this.control = control;
        this.requested = requested;
    }

    @Override
    public String getResponseID() {
        return null;
    }

    @Override
    public DirectoryResponse handleResponse(Control control, DirectoryControls controls) throws DirectoryServiceException {
        return null;
    }

    @Override
    public boolean isResponseSupported(String ldapControlID) {
        return false;
    }

    @Override
    public String getID() {
        return control.getID();
    }

    @Override
    public boolean isCritical() {
        return control.isCritical();
    }

    @Override
    public byte[] getEncodedValue() {
        return control.getEncodedValue();
    }

    @Override
    public DirectoryResponse handleResponse(org.opends.sdk.controls.Control control, DirectoryControls controls) throws DirectoryServiceException {
        return null;
    }

    @Override
    public boolean isRequested() {
        return requested;
    }
}
