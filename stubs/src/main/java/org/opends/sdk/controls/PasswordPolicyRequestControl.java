/*
 * Holds only a criticality flag; the control never carries a value.
 */
package org.opends.sdk.controls;

import org.opends.sdk.ByteString;

/** Stand-in for the OpenDS LDAP SDK: the draft-Behera password policy request control. */
public final class PasswordPolicyRequestControl implements Control {

  public static final String OID = "1.3.6.1.4.1.42.2.27.8.5.1";

  private final boolean critical;

  private PasswordPolicyRequestControl(boolean critical) {
    this.critical = critical;
  }

  public static PasswordPolicyRequestControl newControl(boolean critical) {
    return new PasswordPolicyRequestControl(critical);
  }

  public String getOID() {
    return OID;
  }

  public ByteString getValue() {
    return null;
  }

  public boolean hasValue() {
    return false;
  }

  public boolean isCritical() {
    return critical;
  }
}
