package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import javax.naming.ldap.Control;

/**
 * JNDI support for custom controls requires the implementation to instantiate
 * request data and also parse the response data.  As a result the two interfaces
 * have been combined to require both.
 */

public interface LdapControl  extends Control {

    /**
     * Implementations parse a JNDI response control for this control and report the outcome as a
     * DirectoryResponse, throwing on failure.
     */
    DirectoryResponse handleResponse(Control control, DirectoryControls controls)
    throws DirectoryServiceException;

    /**
     * The same for a response control received through the OpenDS SDK.
     */
    DirectoryResponse handleResponse(org.opends.sdk.controls.Control control,
            DirectoryControls controls) throws DirectoryServiceException;

    /**
     * Returns the OID of the custom JNDI response control
     * 
     */
    String getResponseID();

    /**
     * Whether this control handles the response control of the given OID.
     */
    boolean isResponseSupported(String oid);

    /**
     * Whether this control is sent with the request, rather than only reading responses.
     */
    boolean isRequested();
}
