/*
 * Lets UnboundID's PasswordExpiringControl parse the value, discards it, and keeps only the raw
 * OID, criticality and value.
 */
package org.opends.sdk.controls;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.controls.PasswordExpiringControl;

import org.opends.sdk.DecodeException;
import org.opends.sdk.DecodeOptions;

/**
 * Stand-in for the OpenDS LDAP SDK: the Netscape password expiring response control, whose value
 * is the seconds until expiry as decimal text.
 */
public final class PasswordExpiringResponseControl extends GenericControl {

  public static final ControlDecoder<PasswordExpiringResponseControl> DECODER =
      new ControlDecoder<PasswordExpiringResponseControl>() {
        public PasswordExpiringResponseControl decodeControl(Control control, DecodeOptions options)
            throws DecodeException {
          try {
            new PasswordExpiringControl(control.getOID(), control.isCritical(), control.hasValue()
                ? new ASN1OctetString(control.getValue().toByteArray()) : null);
          } catch (LDAPException e) {
            throw new DecodeException(e.getMessage(), e);
          }
          return new PasswordExpiringResponseControl(control);
        }
      };

  private PasswordExpiringResponseControl(Control control) {
    super(control.getOID(), control.isCritical(), control.getValue());
  }
}
