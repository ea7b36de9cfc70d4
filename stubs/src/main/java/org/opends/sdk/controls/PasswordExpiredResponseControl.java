/*
 * Lets UnboundID's PasswordExpiredControl check the value, discards it, and keeps only the raw
 * OID, criticality and value.
 */
package org.opends.sdk.controls;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.controls.PasswordExpiredControl;

import org.opends.sdk.DecodeException;
import org.opends.sdk.DecodeOptions;

/** Stand-in for the OpenDS LDAP SDK: the Netscape password expired response control. */
public final class PasswordExpiredResponseControl extends GenericControl {

  public static final ControlDecoder<PasswordExpiredResponseControl> DECODER =
      new ControlDecoder<PasswordExpiredResponseControl>() {
        public PasswordExpiredResponseControl decodeControl(Control control, DecodeOptions options)
            throws DecodeException {
          try {
            new PasswordExpiredControl(control.getOID(), control.isCritical(), control.hasValue()
                ? new ASN1OctetString(control.getValue().toByteArray()) : null);
          } catch (LDAPException e) {
            throw new DecodeException(e.getMessage(), e);
          }
          return new PasswordExpiredResponseControl(control);
        }
      };

  private PasswordExpiredResponseControl(Control control) {
    super(control.getOID(), control.isCritical(), control.getValue());
  }
}
