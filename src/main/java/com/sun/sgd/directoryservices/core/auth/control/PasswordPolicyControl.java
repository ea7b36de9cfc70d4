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
 * Response handler for the password policy control. The request carries no value and is not
 * critical, so a server that ignores it still completes the operation.
 */
public class PasswordPolicyControl implements LdapControl{

    private static final long serialVersionUID = 202086070295891184L;

    public static final String OID = "1.3.6.1.4.1.42.2.27.8.5.1";

    public static final String RESPONSE_TYPE = "type";

    public static final String RESPONSE_WARN = "pwdpolicy.WARN";

    public static final String RESPONSE_ERROR = "pwdpolicy.ERROR";

    public static final String RESPONSE_FORCEDWARN = "pwdpolicy.FORCEDWARN";

    /**
     * The array index is the error code read from a primitive response value, so the order must
     * not change: 0 maps to 209, 1 to 210, and so on up to 8 mapping to 320. Entries are shared
     * static instances, so what is thrown is a new copy made by newError.
     */
    public static final DirectoryServiceException[] ERRORS = {
        new PasswordChangeRequiredException(new DirectoryResponse(209),null,null,"Password expired"),
        new AuthenticationException("Account Locked",null, new DirectoryResponse(210),null),
        new PasswordChangeRequiredException(new DirectoryResponse(211), null, null, "Password has been reset. Change required."),
        new PasswordUpdateException(new DirectoryResponse(315), null, null, "Update not allowed"),
        new PasswordUpdateException(new DirectoryResponse(316), null, null, "Old password required"),
        new PasswordUpdateException(new DirectoryResponse(317), null, null, "Insuffient Quality"),
        new PasswordUpdateException(new DirectoryResponse(318), null, null, "Password too short"),
        new PasswordUpdateException(new DirectoryResponse(319), null, null, "Password too young"),
        new PasswordUpdateException(new DirectoryResponse(320), null, null, "Password in history")
    };

    /**
     * A new exception like the one of ERRORS at the index, with a response of its own, so that no
     * user's credential or result data is carried over to another user.
     */
    public static DirectoryServiceException newError(int index) {
        DirectoryServiceException error = ERRORS[index];
        DirectoryResponse response = new DirectoryResponse(error.getDirectoryResponse().getCode());
        if (error instanceof PasswordUpdateException) {
            return new PasswordUpdateException(response, null, null, error.getExplanation());
        } else if (error instanceof PasswordChangeRequiredException) {
            return new PasswordChangeRequiredException(response, null, null, error.getExplanation());
        }
        return new AuthenticationException(error.getExplanation(), null, response, null);
    }

    /**
     * Returns the OID for this control. Implemented as 1.3.6.1.4.1.42.2.27.8.5.1.
     * @return the OID for this control
     */
    public String getID() {
        return OID;
    }

    /**
     * Returns the criticality of this control. Implemented as false.
     * @return false always
     */
    public boolean isCritical() {
        return false;
    }

    /**
     * Returns an empty value.
     * @return an empty byte array
     */
    public byte[] getEncodedValue() {
        return new byte[0];
    }

    /**
     * This key is the same one used when storing policy result data.
     */
    public String getResponseID() {
        return "response.PWDPOLICY";
    }

    /**
     * Handles the Password Policy response control.
     *
     * @param response The Password Policy response control to handle
     * @param requestControls the controls of the request
     * @return A DirectoryResponse containing the data resulting from the password policy response,
     * or null if the control has no value
     * @throws com.sun.directoryservices.service.DirectoryServiceException Upon a policy failure
     */
    public DirectoryResponse handleResponse(Control response, DirectoryControls requestControls) throws DirectoryServiceException {
        DirectoryResponse dirResponse = new DirectoryResponse(requestControls);
        Number timeToLive = null;
        String responseType = null;

    	byte[] encodedValue = response.getEncodedValue();
        // Check against empty value
        if (encodedValue.length == 0 || BERParser.getLength(encodedValue, 0) == 0) {
            // An empty value returns null. Malformed content below instead returns a response
            // without policy data.
            return null;
        }
        // The value must be a constructed SEQUENCE (tag 16)
        if (!BERParser.isConstructedType(encodedValue[0]) || !BERParser.isOfType(BERParser.TYPE_SEQUENCE, encodedValue, 0)) {
            Logger.FINER.log(this, "Invalid BER content for PasswordPolicyControl response: {0}", Arrays.toString(encodedValue));
            return dirResponse;
        }

        // This is the first element inside the outer SEQUENCE. Its start is kept in
        // responseTypeOffset for the case where it is constructed.
        int timeRemainingOffset = BERParser.getContentIndex(encodedValue, 0);
    	int responseTypeOffset = timeRemainingOffset;

    	// A constructed first element is read as a warning, and the number sits inside it. A
    	// primitive first element is read directly as an error code.
    	if (BERParser.isConstructedType(encodedValue[timeRemainingOffset])) {
            responseType = RESPONSE_WARN;
            timeRemainingOffset = BERParser.getContentIndex(encodedValue, responseTypeOffset);
    	} else {
            responseType = RESPONSE_ERROR;
        }

        // For a warning this number is the time remaining. For an error it is the index into
        // ERRORS.
        timeToLive = BERParser.getNumericContent(encodedValue, timeRemainingOffset);

        try {
            // A warning tagged [1] counts grace logins left, not seconds to expiry.
            if (responseType.equals(RESPONSE_WARN) && BERParser.isOfType(1, encodedValue, timeRemainingOffset)) {
                dirResponse.setCode(205);
                dirResponse.addResultData("response.PWDPOLICY", timeToLive);
                throw new PasswordChangeRequiredException(dirResponse, null, null, "User in grace login period");
            }
            if (responseType.equals(RESPONSE_WARN)) {
                checkExceededThresholds(timeToLive, dirResponse, requestControls);
            }
            else if (responseType.equals(RESPONSE_ERROR)) {
                DirectoryServiceException ex;

                // Codes below 9 use a predefined exception. Any larger code gets code 403.
                if(timeToLive.intValue() < ERRORS.length){
            	    ex = newError(timeToLive.intValue());

                    ex.getDirectoryResponse().addResultData("response.PWDPOLICY",timeToLive);
                    ex.getDirectoryResponse().addResultData(RESPONSE_TYPE, responseType);
                    Logger.FINEST.log(this, "Password policy error {0} ",ex.toString());

                    // If controls specifies warning only, the catch below
                    // allows successful auth and sends the error to the application.
                    throw ex;

                }
                // Unknown password policy error code
                dirResponse.setCode(403);
                throw new AuthenticationException("Password policy error", null, dirResponse, null);
            }

        }
        catch (DirectoryServiceException dse) {
            // The catch also receives threshold failures from checkExceededThresholds. With
            // warn-only set, the exception's response is returned and authentication is not
            // interrupted.
            boolean passwordWarnOnly = requestControls.isSet("auth.PWD_POLICY_WARN_ONLY");
            if (!passwordWarnOnly) {
                // re-throw Exception to calling auth Service.
                throw dse;
            } else {
                dirResponse = dse.getDirectoryResponse();
            }
        }
        return dirResponse;
    }

    /**
     * The failure threshold is checked first and throws with code 213 when the time is strictly
     * below it. For example, a threshold of 3600 with 1200 remaining throws. The warning check
     * only records data on the response.
     */
    public static void checkExceededThresholds(Number timeToLive, DirectoryResponse dirResponse, DirectoryControls controls) throws DirectoryServiceException{
        Number n;
        long maxPasswordTimeToLive = 0;

        // Check against password failure threshold
        n = controls.getNumberValue("auth.PWD_EXPIRY_FAILURE_THRESHOLD", 0);
        maxPasswordTimeToLive = (n == null ? 0L : n.longValue());
    	if (maxPasswordTimeToLive > 0 && timeToLive.longValue() < maxPasswordTimeToLive) {
            Logger.FINER.log(PasswordPolicyControl.class, "PwdPolicy({0}) exceeded age threshold {1}.", new Object[]{timeToLive, n});
            dirResponse.addResultData(PasswordPolicyControl.RESPONSE_TYPE, PasswordPolicyControl.RESPONSE_ERROR);
            dirResponse.addResultData("response.PWDPOLICY",timeToLive);
            dirResponse.setCode(213);

            throw new PasswordChangeRequiredException(dirResponse, null, null, "Password age threshold exceeded");
        }
        // Check against password warning threshold
        n = controls.getNumberValue("auth.PWD_EXPIRY_WARNING_THRESHOLD", 0);
        // With no warning threshold configured this becomes -1, so a warning is always recorded
        // when the failure check passes.
        maxPasswordTimeToLive = (n == null ? -1L : n.longValue());
    	if (maxPasswordTimeToLive == -1 || timeToLive.longValue() < maxPasswordTimeToLive) {
            Logger.FINER.log(PasswordPolicyControl.class, "PwdPolicy({0}) warning required by threshold {1}.", new Object[]{timeToLive, n});
            dirResponse.addResultData(PasswordPolicyControl.RESPONSE_TYPE, PasswordPolicyControl.RESPONSE_WARN);
            dirResponse.addResultData("response.PWDPOLICY",timeToLive);
        }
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
    
    /**
     * Only JNDI controls are handled; this variant always throws.
     */
    public DirectoryResponse handleResponse(org.opends.sdk.controls.Control ctrl, DirectoryControls dc) throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported");
    }

    public boolean isRequested() {
        return true;
    }

}
