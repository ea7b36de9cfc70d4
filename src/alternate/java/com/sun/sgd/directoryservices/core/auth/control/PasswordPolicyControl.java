package com.sun.sgd.directoryservices.core.auth.control;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.BERParser;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Arrays;

import javax.naming.ldap.Control;

/**
 * Password policy control. Called on authentication to inform the client
 * about 'problems' with the account such as it being locked, about to expire
 * etc.
 * 
 * Also reports password update errors such as a password that is too short,
 * too young or in history.
 * 
 */
public class PasswordPolicyControl implements LdapControl {

	private static final long serialVersionUID = 202086070295891184L;

	public static final String OID = "1.3.6.1.4.1.42.2.27.8.5.1";

	public static final String RESPONSE_TYPE = "type";
	public static final String RESPONSE_WARN = "pwdpolicy.WARN";
    public static final String RESPONSE_ERROR = "pwdpolicy.ERROR";

    // Ordered list. Password policy errors are encoded as sequence ints.
    public static final DirectoryServiceException ERRORS[] = {
        new PasswordChangeRequiredException(
            new DirectoryResponse(209), null, null, "Password expired"),
        new AuthenticationException("Account Locked", null, new DirectoryResponse(
                210), null),
        new PasswordChangeRequiredException(
            new DirectoryResponse(211), null, null,
            "Password has been reset. Change required."),
        new PasswordUpdateException(
            new DirectoryResponse(315), null, null, "Update not allowed"),
        new PasswordUpdateException(
            new DirectoryResponse(316), null, null, "Old password required"),
        new PasswordUpdateException(
            new DirectoryResponse(317), null, null, "Insuffient Quality"),
        new PasswordUpdateException(
                new DirectoryResponse(318), null, null, "Password too short"),
        new PasswordUpdateException(
                new DirectoryResponse(319), null, null, "Password too young"),
        new PasswordUpdateException(
                new DirectoryResponse(320), null, null, "Password in history")
    };

	public String getID() {
		return OID;
	}

	public boolean isCritical() {
		return false;
	}

	public byte[] getEncodedValue() {
		// The request carries no value and is non-critical, so a server that ignores the control
		// still processes the operation.
		return new byte[0];
	}
	
	public String getResponseID() {
		return "response.PWDPOLICY";
	}

	public DirectoryResponse handleResponse(Control control, DirectoryControls controls)
			throws DirectoryServiceException {
		DirectoryResponse resp = new DirectoryResponse(controls);
        byte[] enc = control.getEncodedValue();

        /* Nothing to check */
		if (enc.length == 0 || BERParser.getLength(enc, 0) == 0) {
            return null;
        }

        /*
         * Password Policy Response Value ::= SEQUENCE {
         * warning [0] CHOICE OPTIONAL {
         * timeBeforeExpiration [0] INTEGER (0 ... 2147483647),
         * graceLoginsRemaining [1] INTEGER (0 ... 2147483647) }, error [1]
         * ENUMERATED OPTIONAL {
         * passwordExpired (0),
         * accountLocked (1),
         * changeAfterReset (2),
         * passwordModNotAllowed (3),
         * mustSupplyOldPassword (4),
         * insufficientPasswordQuality (5),
         * passwordTooShort (6),
         * passwordTooYoung (7),
         * passwordInHistory (8) } }
         */
        if (BERParser.isConstructedType(enc[0]) && BERParser.isOfType(16, enc, 0)){
            int curLoc = BERParser.getContentIndex(enc, 0);
            int type, index;
            String t;

            byte tag = enc[curLoc];
            index = curLoc;
            // Only the first element is read. A constructed tag is the [0] warning CHOICE, whose
            // inner tag tells timeBeforeExpiration [0] from graceLoginsRemaining [1]. A primitive
            // tag is taken as the [1] error enumeration.
            if (BERParser.isConstructedType(tag)) {
                // This is a warning, the value is nested one level deeper
                index = BERParser.getContentIndex(enc, curLoc);
                t = RESPONSE_WARN;
            } else {
                // error
                t = RESPONSE_ERROR;
            }
            Number num = BERParser.getNumericContent(enc, index);
            type = num.intValue();
            resp.addResultData("response.PWDPOLICY", num);
            resp.addResultData(RESPONSE_TYPE, t);

            if (t.equals(RESPONSE_WARN)) {
                try {
                    // A warning tagged [1] counts grace logins left, not seconds to expiry.
                    if (BERParser.isOfType(1, enc, index)) {
                        resp.setCode(205);
                        throw new PasswordChangeRequiredException(resp, null, null, "User in grace login period");
                    }
                    checkExceededFailureThreshold(type, resp, controls);
                } catch (DirectoryServiceException e) {
                    // With auth.PWD_POLICY_WARN_ONLY set, a grace-login or threshold failure is
                    // returned as the exception's response instead of being thrown.
                    if (controls.isSet("auth.PWD_POLICY_WARN_ONLY")) {
                        return e.getDirectoryResponse();
                    } else {
                        throw e;
                    }
                }
            } else if (t.equals(RESPONSE_ERROR)) {
                // Enumeration values past the end of the table get the generic code 201.
                if (type >= ERRORS.length) {
                    resp.setCode(201);
                    AuthenticationException ae = new AuthenticationException(
                        "Password policy error", null, resp, null);
                    if (controls.isSet("auth.PWD_POLICY_WARN_ONLY")) {
                        return ae.getDirectoryResponse();
                    } else {
                        throw ae;
                    }
                } else {
                    // The index is the ENUMERATED value, so ERRORS must keep the order listed
                    // above: 0 (passwordExpired) gives 209, and 8 (passwordInHistory) gives 320.
                    DirectoryServiceException dse = ERRORS[type];
                    dse.getDirectoryResponse().addResultData("response.PWDPOLICY", num);
                    dse.getDirectoryResponse().addResultData(RESPONSE_TYPE, t);
                    Logger.FINEST.log(this, "Password policy error {0} ", dse.toString());

					if (controls.isSet("auth.PWD_POLICY_WARN_ONLY")) {
						return dse.getDirectoryResponse();
					} else {
						throw (dse);
					}
				}
            }
        } else {
            Logger.FINER.log(this, "Invalid BER content for PasswordPolicyControl response: {0}",
                    Arrays.toString(enc));
        }
		return resp;
	}

	/**
	 * The threshold comes from auth.PWD_EXPIRY_FAILURE_THRESHOLD, and an absent value or one of 0
	 * or less disables the check. The comparison is strict: with a threshold of 86400, ttExp 86399
	 * throws code 213 and ttExp 86400 passes.
	 */
	protected void checkExceededFailureThreshold(int ttExp, DirectoryResponse response,
        DirectoryControls controls) throws DirectoryServiceException {
		
		Number ageThreshold = controls.getNumberValue("auth.PWD_EXPIRY_FAILURE_THRESHOLD", 0);
        long ageThres = (ageThreshold == null) ? 0 : ageThreshold.longValue();

        if (ageThres > 0 && ttExp < ageThres) {
            Logger.FINER.log(this, "PwdPolicy({0}) exceeded age threshold {1}.", new Object[]{ttExp,
                        ageThreshold});
            response.setCode(213);
            throw new PasswordChangeRequiredException(response, null, null,
                    "Password age threshold exceeded");
        }
    }

	public boolean isResponseSupported(String oid) {
		return oid.equals(OID);
	}

}
