/*
 * Decodes an OpenDS SDK password-expiring response control and reads its value as the number of
 * seconds until expiry. That count goes to PasswordPolicyControl.checkExceededThresholds together
 * with a fresh DirectoryResponse, so any threshold handling lands on the returned response. It
 * shares the response.PWDPOLICY response ID with OpenDSPasswordPolicyControl. Like the expired
 * control, it is response-only: it is not requested, is non-critical, has an empty encoded value,
 * and its JNDI overload throws.
 */
package com.sun.sgd.directoryservices.core.auth.control;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import org.opends.sdk.controls.Control;
import org.opends.sdk.controls.ControlDecoder;
import org.opends.sdk.controls.PasswordExpiringResponseControl;

public class OpenDSPasswordExpiryWarningControl implements LdapControl {

    private static final long serialVersionUID = 4183848639397927092L;
    public static final ControlDecoder<PasswordExpiringResponseControl> DECODER =
            PasswordExpiringResponseControl.DECODER;

    @Override
    public String getResponseID() {
        return "response.PWDPOLICY";
    }

    @Override
    public DirectoryResponse handleResponse(Control opendsControl, DirectoryControls callControls) throws DirectoryServiceException {
        DirectoryResponse ret = new DirectoryResponse(callControls);

        try {
            PasswordExpiringResponseControl control = DECODER.decodeControl(opendsControl, new org.opends.sdk.DecodeOptions());
            // A control without a value skips the threshold check, and ret is returned as freshly
            // built.
            if (control.hasValue()) {
                // The value is text. Its bytes become a String in the platform charset, are parsed
                // as a decimal long, then are narrowed to int; for example, the bytes "86400" give
                // 86400 seconds.
                final Integer secsUntilExp = Long.valueOf(Long.parseLong(new String(control.getValue().toByteArray()))).intValue();
                PasswordPolicyControl.checkExceededThresholds(secsUntilExp, ret, callControls);
            }
        } catch (org.opends.sdk.DecodeException ex) {
            // When decoding fails, the failure is only logged at FINE, and ret comes back with no
            // threshold handling applied.
            Logger.FINE.log(this, "Could not decode password expiry warning response : {0}", new Object[]{ex});
        }
        return ret;
    }

    @Override
    public DirectoryResponse handleResponse(javax.naming.ldap.Control ctrl, DirectoryControls callControls) throws DirectoryServiceException {
        // Only the OpenDS SDK overload is implemented; JNDI controls always fail here.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public boolean isResponseSupported(String oid) {
        // The OID matches getID, so only responses with this control's own OID are handled.
        return "2.16.840.1.113730.3.4.5".equals(oid);
    }

    @Override
    public String getID() {
        return "2.16.840.1.113730.3.4.5";
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public byte[] getEncodedValue() {
        return new byte[0];
    }

    @Override
    public boolean isRequested() {
        return false;
    }
}
