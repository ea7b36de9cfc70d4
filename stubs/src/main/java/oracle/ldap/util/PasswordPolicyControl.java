package oracle.ldap.util;

import javax.naming.ldap.Control;

/**
 * Stand-in for Oracle's LDAP client utilities: the request control that asks the directory for
 * password policy responses on a bind.
 */
public class PasswordPolicyControl implements Control {

  public static final String OID = "2.16.840.1.113894.1.8.6";

  public String getID() {
    return OID;
  }

  public boolean isCritical() {
    return false;
  }

  public byte[] getEncodedValue() {
    return null;
  }
}
