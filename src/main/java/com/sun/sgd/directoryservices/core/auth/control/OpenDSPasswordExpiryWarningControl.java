/*
 * Decodes the OpenDS password-expiring response control, whose value is the remaining time in
 * seconds as text, and passes that count to PasswordPolicyControl.checkExceededThresholds to fill
 * a fresh response built from the request controls. The control is never sent: it reports
 * isRequested false and an empty encoded value. Only the OpenDS SDK control type is handled; the
 * JNDI overload throws UnsupportedOperationException.
 */
package com.sun.sgd.directoryservices.core.auth.control;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import org.opends.sdk.DecodeException;
import org.opends.sdk.DecodeOptions;
import org.opends.sdk.controls.Control;
import org.opends.sdk.controls.ControlDecoder;
import org.opends.sdk.controls.PasswordExpiringResponseControl;

/**
 * Password expiry wanring response control.
 */
public class OpenDSPasswordExpiryWarningControl implements LdapControl {

    private static final long serialVersionUID = 4183848639397927092L;
    // decoder
    public static final ControlDecoder<PasswordExpiringResponseControl> DECODER =
            PasswordExpiringResponseControl.DECODER;

    public String getResponseID() {
        // Results are reported under the same "response.PWDPOLICY" key as the other password
        // policy controls.
        return "response.PWDPOLICY";
    }

    public DirectoryResponse handleResponse(Control rawControl,
            DirectoryControls requestControls) throws DirectoryServiceException {
        DirectoryResponse directoryResponse = new DirectoryResponse(requestControls);

        try {
            PasswordExpiringResponseControl control =
                    DECODER.decodeControl(rawControl,
                    new DecodeOptions());

            // A control without a value leaves the response untouched, and it is returned as
            // built.
            if (control.hasValue()) {
                // The value bytes become text in the platform charset and are parsed as a long;
                // for example "86400" gives 86400, then intValue keeps only the low 32 bits, and
                // non-numeric text raises NumberFormatException, which is not caught here.
                String remainingSeconds = new String(control.getValue().toByteArray());
                // set the retrieved warning value
                PasswordPolicyControl.checkExceededThresholds(Long.valueOf(Long.parseLong(
                        remainingSeconds)).intValue(), directoryResponse, requestControls);
            }
        } catch (DecodeException e) {
            // A decode failure is only logged, and the response is returned without any threshold
            // data.
            Logger.FINE.log(this, "Could not decode password expiry warning response : {0}", new Object[]{e});
        }

        return directoryResponse;
    }

    public DirectoryResponse handleResponse(javax.naming.ldap.Control control, DirectoryControls controls) throws DirectoryServiceException {
        throw new UnsupportedOperationException("Not supported.");
    }

    public boolean isResponseSupported(String oid) {
        return getID().equals(oid);
    }

    public String getID() {
        // isResponseSupported matches reply controls against this OID.
        return "2.16.840.1.113730.3.4.5";
    }

    public boolean isCritical() {
        return false;
    }

    public byte[] getEncodedValue() {
        return new byte[0];
    }

    public boolean isRequested() {
        return false;
    }
}
