package com.sun.sgd.directoryservices.core.auth.extensions;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.sgd.directoryservices.core.util.LdapExtendedOperation;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.ExtendedResponse;

/**
 * 
 * Supports the WhoAmI LDAP extended operation.
 */
public class WhoAmI extends LdapExtendedOperation {

	private static final long serialVersionUID = 5540967743996337679L;
	public final static String OID = "1.3.6.1.4.1.4203.1.11.3";
	public final static String RESPONSE_ID = "result.AUTH_DN";

	/*
	 * (non-Javadoc)
	 * @see javax.naming.ldap.ExtendedRequest#getEncodedValue()
	 */
	public byte[] getEncodedValue() {
		// The request carries no value
		return new byte[0];
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.naming.ldap.ExtendedRequest#createExtendedResponse(java.lang.String, byte[], int, int)
	 */
	public ExtendedResponse createExtendedResponse(String id, byte[] berValue, int offset,
			int length) throws NamingException {
		// The response value is logged but not decoded here. The operation only records a code 0
		// response and returns itself as the ExtendedResponse.
		Logger.FINE.log(this, "Got WHOAMI response: id:{0} BER[{1} ({2})] off({3}) len({4}).",
				new Object[]{id, (berValue == null) ? null : new String(berValue), berValue, offset, length});
		setDirectoryResponse(new DirectoryResponse(DirectoryResponse.SUCCESS));
		return this;
	}

	/*
	 * Key of the result data in the directory response.
	 * @see com.sun.sgd.directoryservices.core.util.LdapExtendedOperation#getResponseId()
	 */
	@Override
	public String getResponseId() {
		// This is the same key, result.AUTH_DN, that ActiveDirectoryUserManager reads from
		// authentication responses.
		return RESPONSE_ID;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.naming.ldap.ExtendedRequest#getID()
	 */
	public String getID() {
		return OID;
	}
}
