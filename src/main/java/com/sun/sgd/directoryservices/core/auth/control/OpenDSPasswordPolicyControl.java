/*
 * Turns an OpenDS password policy response control into DirectoryResponse results or thrown
 * DirectoryServiceExceptions. Its identity and criticality come from a
 * PasswordPolicyRequestControl created as critical, and the same OID is matched against reply
 * controls. handleResponse examines the warning first and the error second, so an error's
 * exception is still thrown after an expiration warning was recorded. The result is null unless a
 * time-before-expiration warning was present.
 */
package com.sun.sgd.directoryservices.core.auth.control;

import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import org.opends.sdk.DecodeException;
import org.opends.sdk.DecodeOptions;
import org.opends.sdk.controls.Control;
import org.opends.sdk.controls.ControlDecoder;
import org.opends.sdk.controls.PasswordPolicyErrorType;
import org.opends.sdk.controls.PasswordPolicyRequestControl;
import org.opends.sdk.controls.PasswordPolicyResponseControl;
import org.opends.sdk.controls.PasswordPolicyWarningType;

/**
 * Password policy control to detect if the user account's password is nearing expired or needs
 * updating.
 *
 */
public class OpenDSPasswordPolicyControl implements LdapControl {

    private static final long serialVersionUID = 4269906653575605183L;
    // decoder
    public static final ControlDecoder<PasswordPolicyResponseControl> DECODER =
            PasswordPolicyResponseControl.DECODER;
    // control object
    private transient PasswordPolicyRequestControl control = PasswordPolicyRequestControl.newControl(true);

    /**
     * Returns true if the underlying OpenDS password policy control is critical.
     *
     * @return  this almost always returns <b>true</b>.
     */
    public boolean isCritical() {
        // Criticality is read from the request control, which was created with criticality true.
        return control.isCritical();
    }

    public String getID() {
        return control.getOID();
    }

    public byte[] getEncodedValue() {
        // The request carries no value; only its OID and criticality matter.
        return new byte[]{};
    }

    public String getResponseID() {
        return "response.PWDPOLICY";
    }

    public boolean isResponseSupported(String oid) {
        return control.getOID().equals(oid);
    }

    public DirectoryResponse handleResponse(Control rawControl,
            DirectoryControls requestControls) throws DirectoryServiceException {
        // Stays null unless a time-before-expiration warning is present, so callers must allow for
        // a null result.
        DirectoryResponse directoryResponse = null;
        try {        
            PasswordPolicyResponseControl control = DECODER.decodeControl(rawControl,
                    new DecodeOptions());
            // Either type may be null when the server reported no error or no warning.
            PasswordPolicyErrorType errorType = control.getErrorType();
            PasswordPolicyWarningType warningType = control.getWarningType();

            if (warningType != null) {
                switch (warningType) {
                    case TIME_BEFORE_EXPIRATION:
                        {
                            // set the retrieved warning value
                            int warningValue = control.getWarningValue();
                            directoryResponse = new DirectoryResponse(requestControls);
                            // For example a warning value of 3600 goes through the threshold check
                            // and is then stored under "response.PWDPOLICY" as 3600.
                            PasswordPolicyControl.checkExceededThresholds(warningValue, directoryResponse, requestControls);
                            directoryResponse.addResultData("response.PWDPOLICY", warningValue);
                            break;
                        }
                    case GRACE_LOGINS_REMAINING:
                        Logger.FINE.log(this, "User grace login, password change is required");
                        // Grace logins always mean code 205 and a required password change; the
                        // throw also skips the error check below.
                        directoryResponse = new DirectoryResponse(205, requestControls);
                        throw new PasswordChangeRequiredException(directoryResponse, null, null,
                                "User in grace login period");
                    // Any other warning type is ignored and leaves the response null.
                    default:
                        break;
                }
            }
            if (errorType != null) {
                // An error with no mapping yields null, and then nothing is thrown.
                DirectoryServiceException exceptionForError = getExceptionForError(errorType);
                Logger.FINE.log(this, "Password policy error {0} : {1}", new Object[]{errorType, exceptionForError});
                // check for exception to throw
                if (exceptionForError != null) {
                    // Throwing here discards any warning response built above.
                    throw exceptionForError;
                }
            }
        } catch (DecodeException e) {
            // Decode failures are only logged, and the null response is returned.
            Logger.FINE.log(this, "Could not decode password policy control response : {0}", new Object[]{e});
        }

        return directoryResponse;
    }

    public DirectoryResponse handleResponse(javax.naming.ldap.Control control, DirectoryControls controls) throws DirectoryServiceException {
       // Only the OpenDS SDK control type is supported.
       throw new UnsupportedOperationException("Not supported");
    }

    public boolean isRequested() {
        // Reports itself as requested, so filters that keep only requested controls send it with
        // the request.
        return true;
    }

    /**
     * Each known error maps to a new copy of a fixed entry of PasswordPolicyControl.ERRORS. An unknown error
     * yields null, so handleResponse throws nothing for it.
     */
    protected DirectoryServiceException getExceptionForError(PasswordPolicyErrorType error) {
        Logger.FINE.log(this, "Getting exception for {0} error", error);

        DirectoryServiceException e = null;
        // Each error maps to a fixed index of PasswordPolicyControl.newError, for example
        // PASSWORD_EXPIRED to 0 and ACCOUNT_LOCKED to 1.
        switch (error) {
            case ACCOUNT_LOCKED:
                e = PasswordPolicyControl.newError(1);
                break;
            case CHANGE_AFTER_RESET:
                e = PasswordPolicyControl.newError(2);
                break;
            case INSUFFICIENT_PASSWORD_QUALITY:
                e = PasswordPolicyControl.newError(5);
                break;
            case PASSWORD_EXPIRED:
                e = PasswordPolicyControl.newError(0);
                break;
            case PASSWORD_IN_HISTORY:
                e = PasswordPolicyControl.newError(8);
                break;
            case PASSWORD_MOD_NOT_ALLOWED:
                e = PasswordPolicyControl.newError(3);
                break;
            case PASSWORD_TOO_SHORT:
                e = PasswordPolicyControl.newError(6);
                break;
            case PASSWORD_TOO_YOUNG:
                e = PasswordPolicyControl.newError(7);
                break;
            case MUST_SUPPLY_OLD_PASSWORD:
                e = PasswordPolicyControl.newError(4);
                break;
            default:
            // Unknown errors leave e null.
            Logger.FINE.log(this, "Ignoring unknown pwdpol error {0}", error);
        }

        return e;
    }
}
