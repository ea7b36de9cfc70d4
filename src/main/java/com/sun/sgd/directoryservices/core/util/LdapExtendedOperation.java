package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.sgd.directoryservices.core.connect.Request;

import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

/**
 * A class that encapsulates the information needed to create and decode
 * an extended operation request and its response.
 * 
 */
public abstract class LdapExtendedOperation
    extends Request
    implements ExtendedRequest, ExtendedResponse
{

	/**
	 * This field stays null until setDirectoryResponse is called; nothing in this class fills it
	 * in.
	 */
	private DirectoryResponse response;

    /**
     * Creates a LdapExtendedOperation instance under the type of EXTENDED
     */
    public LdapExtendedOperation()
    {
        // Every extended operation is created as an EXTENDED request. Subclasses supply the
        // ExtendedRequest and ExtendedResponse methods and getResponseId.
        super(Request.Type.EXTENDED);
    }
    /**
     * get the response implementation for this operation.
     * @return a reference to the response.
     */
    public DirectoryResponse getDirectoryResponse()
    {
        return response;
    }
/**
 * sets the response for this operation.
 * @param response the response to set.
 */
    public void setDirectoryResponse(DirectoryResponse response)
    {
        this.response = response;
    }
/**
 * get the Oid for the response returned in the
 * LDAPExtendedResponse should this operation be successful
 */
    public abstract String getResponseId();
}
//EOF
