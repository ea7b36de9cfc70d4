/*
 * Interprets an OpenDS SDK response control that reports an expired password. When the decoded
 * value is a single '0' byte, it sets code 212 on the response and throws
 * PasswordChangeRequiredException. Otherwise the call's response is returned unchanged. Only the
 * OpenDS overload of handleResponse works. The control is never requested and encodes an empty
 * value, so its only role is to recognise matching responses.
 */
package com.sun.sgd.directoryservices.core.auth.control;

import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.ldap.Control;

import org.opends.sdk.controls.ControlDecoder;
import org.opends.sdk.controls.PasswordExpiredResponseControl;

public class OpenDSPasswordExpiredControl implements LdapControl {

    private static final long serialVersionUID = -844615076254644592L;
    /**
     * This is the key getResponseID returns. It differs from the shared response.PWDPOLICY key
     * used by the other two controls in this package.
     */
    public static final String RESPONSE_ID = "ods-pwd-expired";
    public static final ControlDecoder<PasswordExpiredResponseControl> DECODER =
            PasswordExpiredResponseControl.DECODER;

    @Override
    public String getResponseID() {
        return RESPONSE_ID;
    }

    @Override
    public DirectoryResponse handleResponse(Control jndiControl, DirectoryControls callControls) throws DirectoryServiceException {
        // A JNDI control passed here always fails, because only the OpenDS SDK overload is
        // implemented.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public DirectoryResponse handleResponse(org.opends.sdk.controls.Control opendsControl, DirectoryControls callControls) throws DirectoryServiceException {
        DirectoryResponse ret = new DirectoryResponse(callControls);

        try {
            // A malformed control raises DecodeException. That exception is logged below, and ret
            // is returned with no code set.
            PasswordExpiredResponseControl control = DECODER.decodeControl(opendsControl, new org.opends.sdk.DecodeOptions());
            // A single '0' character as value marks the password as expired
            if (control.hasValue() && control.getValue().length() == 1 && (control.getValue().byteAt(0) == 0x30)) {
                // The code is set before the throw, so the exception carries the updated response.
                // A value such as '1' or '00' fails the check and leaves ret untouched.
                ret.setCode(212);
                throw new PasswordChangeRequiredException(ret, null, null, "Password has expired");
            }

        } catch (org.opends.sdk.DecodeException ex) {
            Logger.FINE.log(this, "Could not decode password expired response : {0}", new Object[]{ex});
        }
        return ret;
    }

    @Override
    public boolean isResponseSupported(String oid) {
        // The OID is the same literal getID returns, so only responses carrying this control's own
        // OID are accepted.
        return "2.16.840.1.113730.3.4.4".equals(oid);
    }

    @Override
    public String getID() {
        return "2.16.840.1.113730.3.4.4";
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
        // This control is never attached to outgoing requests. Together with its empty value and
        // false criticality, that makes it response-only.
        return false;
    }
}
