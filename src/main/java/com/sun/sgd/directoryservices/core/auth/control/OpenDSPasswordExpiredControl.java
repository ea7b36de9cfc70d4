package com.sun.sgd.directoryservices.core.auth.control;

import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.ldap.Control;

import org.opends.sdk.DecodeException;
import org.opends.sdk.DecodeOptions;
import org.opends.sdk.controls.ControlDecoder;
import org.opends.sdk.controls.PasswordExpiredResponseControl;

/**
 * Simple indication of password expired, returns 212 error code if a check was made an found that
 * the account has expired passwords.
 *
 */
public class OpenDSPasswordExpiredControl implements LdapControl {

    private static final long serialVersionUID = -844615076254644592L;
    public static final String RESPONSE_ID = "ods-pwd-expired";
    // decoder
    public static final ControlDecoder<PasswordExpiredResponseControl> DECODER =
           PasswordExpiredResponseControl.DECODER;

    public String getResponseID() {
        return RESPONSE_ID;
    }

    /**
     * The JNDI control form is not supported; only OpenDS SDK controls are handled.
     */
    public DirectoryResponse handleResponse(Control control,  DirectoryControls controls) throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    public DirectoryResponse handleResponse(org.opends.sdk.controls.Control rawControl,
            DirectoryControls requestControls) throws DirectoryServiceException {
        // Returned as built when the value is absent or does not match, so the caller carries on.
        DirectoryResponse directoryResponse = new DirectoryResponse(requestControls);
        try {
            PasswordExpiredResponseControl control =
                    DECODER.decodeControl(rawControl,
                    new DecodeOptions());

            // if the server sent back a value and it is of type octet(0x30) then this account has had its password expired
            if (control.hasValue()
                    && control.getValue().length() == 1
                    && control.getValue().byteAt(0) == (byte) 0x30) {
                // Only a single-byte value equal to 0x30 sets this code. Empty, longer or other
                // values leave the response untouched.
                directoryResponse.setCode(212);
                throw new PasswordChangeRequiredException(directoryResponse, null, null,
                        "Password has expired");
            }
        } catch (DecodeException e) {
            // A control that cannot be decoded is only logged and treated as not expired.
            Logger.FINE.log(this, "Could not decode password expired response : {0}", new Object[]{e});
        }

        return directoryResponse;
    }

    public boolean isResponseSupported(String oid) {
        // Matching is by OID, not by RESPONSE_ID.
        return getID().equals(oid);
    }

    public String getID() {
        return "2.16.840.1.113730.3.4.4";
    }

    public boolean isCritical() {
        // note: we don't send a control so this value is not used.
        return false;
    }

    public byte[] getEncodedValue() {
        // note: we don't send a control so this value is not used.
        return new byte[0];
    }

    public boolean isRequested() {
        // not sent with the bind request; only the response is handled.
        return false;
    }
}
