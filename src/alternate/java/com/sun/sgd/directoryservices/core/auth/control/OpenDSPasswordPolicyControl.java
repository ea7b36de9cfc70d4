/*
 * Requests the OpenDS SDK password policy control on operations and interprets the server's reply
 * to it. handleResponse decodes the reply and acts on the warning first. A time-before-expiration
 * warning is checked against thresholds and recorded under response.PWDPOLICY, while a grace-login
 * warning forces a PasswordChangeRequiredException with code 205. After that, any error type is
 * mapped through getExceptionForError to an entry of PasswordPolicyControl.ERRORS and thrown.
 * Criticality and OID come from a request control built once per instance.
 */
package com.sun.sgd.directoryservices.core.auth.control;

import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import org.opends.sdk.controls.Control;
import org.opends.sdk.controls.ControlDecoder;
import org.opends.sdk.controls.PasswordPolicyErrorType;
import org.opends.sdk.controls.PasswordPolicyRequestControl;
import org.opends.sdk.controls.PasswordPolicyResponseControl;
import org.opends.sdk.controls.PasswordPolicyWarningType;

public class OpenDSPasswordPolicyControl implements LdapControl {

    private static final long serialVersionUID = 4269906653575605183L;
    public static final ControlDecoder<PasswordPolicyResponseControl> DECODER =
            PasswordPolicyResponseControl.DECODER;
    /**
     * This control is built with criticality true. isCritical, getID and isResponseSupported all
     * read from it, so the request and the accepted response share one OID. Being transient, it is
     * not part of the serialized form.
     */
    private transient PasswordPolicyRequestControl control =
            PasswordPolicyRequestControl.newControl(true);

    @Override
    public boolean isCritical() {
        return control.isCritical();
    }

    @Override
    public String getID() {
        return control.getOID();
    }

    @Override
    public byte[] getEncodedValue() {
        // The request carries only its OID and criticality, with no value.
        return new byte[0];
    }

    @Override
    public String getResponseID() {
        return "response.PWDPOLICY";
    }

    @Override
    public boolean isResponseSupported(String oid) {
        return control.getOID().equals(oid);
    }

    @Override
    public DirectoryResponse handleResponse(Control opendsControl, DirectoryControls callControls) throws DirectoryServiceException {
        // ret stays null unless a TIME_BEFORE_EXPIRATION warning arrives. A reply with no warning
        // and no mapped error, or one that fails to decode, therefore returns null.
        DirectoryResponse ret = null;

        try {
            final PasswordPolicyResponseControl control =
                    DECODER.decodeControl(opendsControl, new org.opends.sdk.DecodeOptions());
            final PasswordPolicyErrorType error = control.getErrorType();
            final PasswordPolicyWarningType warningType = control.getWarningType();
            // Warnings are handled before errors, so a grace-login warning throws before the error
            // type is looked at.
            if (warningType != null) {
                switch (warningType) {
                    case TIME_BEFORE_EXPIRATION:
                        final int warning = control.getWarningValue();
                        ret = new DirectoryResponse(callControls);
                        PasswordPolicyControl.checkExceededThresholds(warning, ret, callControls);
                        // The value is stored after the threshold check, under the same key
                        // getResponseID returns. For example, a warning of 3600 adds
                        // response.PWDPOLICY with value 3600.
                        ret.addResultData("response.PWDPOLICY", warning);
                        break;
                    case GRACE_LOGINS_REMAINING:
                        Logger.FINE.log(this, "User grace login, password change is required");
                        // Code 205 is set on the response that the thrown exception carries.
                        ret = new DirectoryResponse(205, callControls);
                        throw new PasswordChangeRequiredException(ret, null, null, "User in grace login period");
                }
            }
            if (error != null) {
                final DirectoryServiceException mappedError = getExceptionForError(error);
                Logger.FINE.log(this, "Password policy error {0} : {1}", new Object[]{error, mappedError});
                // An error type with no mapping yields null and is only logged, so the method
                // falls through and returns whatever ret holds.
                if (mappedError != null) {
                    // The catch below handles only decode failures, so this exception reaches the
                    // caller.
                    throw mappedError;
                }
            }
        } catch (org.opends.sdk.DecodeException ex) {
            Logger.FINE.log(this, "Could not decode password policy control response : {0}", new Object[]{ex});
        }
        return ret;
    }

    @Override
    public DirectoryResponse handleResponse(javax.naming.ldap.Control ctrl, DirectoryControls callControls) throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean isRequested() {
        // Unlike the expired and expiring controls, this one is attached to outgoing requests.
        return true;
    }

    /**
     * Maps each listed error type to a fixed slot of the shared PasswordPolicyControl.ERRORS
     * array. For example, ACCOUNT_LOCKED maps to index 1 and PASSWORD_EXPIRED to index 0. Because
     * the array element itself is returned, repeated calls hand back the same exception instance
     * rather than a new one.
     */
    protected DirectoryServiceException getExceptionForError(PasswordPolicyErrorType e) {
        Logger.FINE.log(this, "Getting exception for {0} error", e);
        DirectoryServiceException ret = null;
        switch (e) {
            case ACCOUNT_LOCKED:
                ret = PasswordPolicyControl.ERRORS[1];
                break;
            case CHANGE_AFTER_RESET:
                ret = PasswordPolicyControl.ERRORS[2];
                break;
            case INSUFFICIENT_PASSWORD_QUALITY:
                ret = PasswordPolicyControl.ERRORS[5];
                break;
            case PASSWORD_EXPIRED:
                ret = PasswordPolicyControl.ERRORS[0];
                break;
            case PASSWORD_IN_HISTORY:
                ret = PasswordPolicyControl.ERRORS[8];
                break;
            case PASSWORD_MOD_NOT_ALLOWED:
                ret = PasswordPolicyControl.ERRORS[3];
                break;
            case PASSWORD_TOO_SHORT:
                ret = PasswordPolicyControl.ERRORS[6];
                break;
            case PASSWORD_TOO_YOUNG:
                ret = PasswordPolicyControl.ERRORS[7];
                break;
            case MUST_SUPPLY_OLD_PASSWORD:
                ret = PasswordPolicyControl.ERRORS[4];
                break;
            default:
                // Any unlisted type leaves ret null, which handleResponse treats as nothing to
                // throw.
                Logger.FINE.log(this, "Ignoring unknown pwdpol error {0}", e);
        }
        return ret;
    }
}
