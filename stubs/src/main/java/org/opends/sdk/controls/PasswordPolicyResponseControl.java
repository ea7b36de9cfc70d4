/*
 * Decodes through UnboundID's draft-Behera response control and copies its error and warning
 * across by enum constant name, keeping the raw control beside them.
 */
package org.opends.sdk.controls;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.experimental.DraftBeheraLDAPPasswordPolicy10ResponseControl;

import org.opends.sdk.DecodeException;
import org.opends.sdk.DecodeOptions;

/**
 * Stand-in for the OpenDS LDAP SDK: the draft-Behera password policy response control; UnboundID's
 * SDK decodes its BER value.
 */
public final class PasswordPolicyResponseControl extends GenericControl {

  public static final ControlDecoder<PasswordPolicyResponseControl> DECODER =
      new ControlDecoder<PasswordPolicyResponseControl>() {
        public PasswordPolicyResponseControl decodeControl(Control control, DecodeOptions options)
            throws DecodeException {
          try {
            return new PasswordPolicyResponseControl(control,
                new DraftBeheraLDAPPasswordPolicy10ResponseControl(control.getOID(),
                    control.isCritical(), control.hasValue()
                        ? new ASN1OctetString(control.getValue().toByteArray()) : null));
          } catch (LDAPException e) {
            throw new DecodeException(e.getMessage(), e);
          }
        }
      };

  private final PasswordPolicyErrorType errorType;
  private final PasswordPolicyWarningType warningType;
  private final int warningValue;

  private PasswordPolicyResponseControl(Control control,
      DraftBeheraLDAPPasswordPolicy10ResponseControl decoded) {
    super(control.getOID(), control.isCritical(), control.getValue());
    errorType = decoded.getErrorType() == null ? null
        : PasswordPolicyErrorType.valueOf(decoded.getErrorType().name());
    warningType = decoded.getWarningType() == null ? null
        : PasswordPolicyWarningType.valueOf(decoded.getWarningType().name());
    // UnboundID gives -1 here when the response carries no warning.
    warningValue = decoded.getWarningValue();
  }

  /** Null when the response carries no error. */
  public PasswordPolicyErrorType getErrorType() {
    return errorType;
  }

  /** Null when the response carries no warning. */
  public PasswordPolicyWarningType getWarningType() {
    return warningType;
  }

  public int getWarningValue() {
    return warningValue;
  }
}
