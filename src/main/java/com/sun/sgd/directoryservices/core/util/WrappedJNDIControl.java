/*
 * Wraps a JNDI control so it can be handed on as an LdapControl. The id, criticality and encoded
 * value are read from the wrapped control on each call, and the caller's requested flag is stored
 * beside it.
 */
package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import javax.naming.ldap.Control;

/**
 * Adapts a JNDI control to LdapControl without any response handling: both handleResponse
 * overloads return null, getResponseID returns null and isResponseSupported is always false.
 */
public class WrappedJNDIControl implements LdapControl {
    
    private static final long serialVersionUID = -1908259078856819277L;
    
    /**
     * The constructor does not check for null, so a null control makes getID, isCritical and
     * getEncodedValue throw NullPointerException.
     */
    private Control control;
    /**
     * Fixed at construction and reported only through isRequested().
     */
    private boolean requested;
    
    public WrappedJNDIControl(Control control, boolean requested){
        this.control = control;
        this.requested = requested;
    }
    
    public String getResponseID() {
        return null;
    }

    public DirectoryResponse handleResponse(final Control ctrl,
            final DirectoryControls respControls)
            throws DirectoryServiceException {
        return null;
    }

    public boolean isResponseSupported(final String oid) {
        return false;
    }

    public String getID() {
        return control.getID();
    }

    public boolean isCritical() {
        return control.isCritical();
    }

    /**
     * This method makes no copy of its own; it hands back whatever array the wrapped control
     * returns.
     */
    public byte[] getEncodedValue() {
        return control.getEncodedValue();
    }

    /**
     * The OpenDS type is written out in full because the imported name Control already means the
     * JNDI type in this file.
     */
    public DirectoryResponse handleResponse(org.opends.sdk.controls.Control ctrl,
            DirectoryControls respControls) throws DirectoryServiceException {
        return null;
    }
    
    public boolean isRequested(){
        return requested;
    }
}
