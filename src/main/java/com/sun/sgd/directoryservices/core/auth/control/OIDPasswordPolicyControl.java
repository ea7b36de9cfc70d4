/*
 * Adapts the password policy control to Oracle Internet Directory. The request's ID, criticality
 * and value come from a wrapped library control, while responses are told apart by the OID of each
 * returned control. For an expiry warning, the integer is decoded, stored in the response and
 * checked against the inherited expiry threshold. Grace-login and must-change responses raise
 * PasswordChangeRequiredException with codes 205 and 212.
 */
package com.sun.sgd.directoryservices.core.auth.control;

import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.ldap.Control;

import oracle.ldap.util.ber.BERDecoder;
import oracle.ldap.util.ber.DecodeException;

/**
 * 
 * Password policy control for OID (Oracle Internet Directory).
 * 
 */
public class OIDPasswordPolicyControl extends PasswordPolicyControl {

	private static final long serialVersionUID = -6402103413359828919L;
	/**
	 * Created once per instance by the initializer below and used only for the request side;
	 * inside handleResponse it is hidden by the parameter of the same name.
	 */
	private oracle.ldap.util.PasswordPolicyControl control;
	
	public static final String RESP_EXPWARNING = "2.16.840.1.113894.1.8.7";
	public static final String RESP_GRACELOGIN = "2.16.840.1.113894.1.8.8";
	public static final String RESP_MUSTCHANGE = "2.16.840.1.113894.1.8.9";

	{
		control = new oracle.ldap.util.PasswordPolicyControl();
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
	public String getResponseID() {
		return "response.PWDPOLICY";
	}


	@Override
	public DirectoryResponse handleResponse(Control control, DirectoryControls controls) throws DirectoryServiceException {
		/* RESP_EXPWARNING carries an encoded integer warning value.
		 * RESP_GRACELOGIN (grace period) and RESP_MUSTCHANGE both
		 *  require the user to change the password.
		 */
		DirectoryResponse response = new DirectoryResponse(DirectoryResponse.SUCCESS, controls);
		// Here control is the returned response control, not the field, so its ID picks the
		// branch; an unrecognised ID falls through to a plain success response.
		if (control.getID().equals(RESP_EXPWARNING)) {
			BERDecoder decoder;
			byte[] enc = control.getEncodedValue();
			decoder = new BERDecoder(enc, 0, enc.length);
			int warning;
			try {
				// If decoding fails, the success response is returned without warning data and the
				// threshold check is skipped.
				warning = decoder.parseInt();
			} catch (DecodeException de) {
				Logger.FINE.log(this, "Could not decode password policy control response", de);
				return response;
			}
			// The threshold check that follows may turn this success into code 213 when warning is
			// below auth.PWD_EXPIRY_FAILURE_THRESHOLD, e.g. a warning of 100 under a threshold of
			// 3600 throws.
			response.addResultData("response.PWDPOLICY", warning);
			response.addResultData(RESPONSE_TYPE, RESPONSE_WARN);
			
			// check expiry age threshold
			checkExceededFailureThreshold(warning, response, controls);

		} else if (control.getID().equals(RESP_GRACELOGIN)) {
			response.setCode(205);
			throw new PasswordChangeRequiredException(response, null, null, 
					"Password policy response states user is in grace period");
		} else if (control.getID().equals(RESP_MUSTCHANGE)) {
			response.setCode(212);
			throw new PasswordChangeRequiredException(response, null, null, 
				"Password policy response states user must change password");
		}
		return response;
	}

	@Override
	public boolean isResponseSupported(String oid) {
		// Accepts any of the three response OIDs, not the request OID that getID returns.
		return oid.equals(RESP_EXPWARNING) || 
		oid.equals(RESP_GRACELOGIN) ||
		oid.equals(RESP_MUSTCHANGE);
	}

}
