package oracle.ldap.util;

/** Stand-in for Oracle's LDAP client utilities: the new password has fewer digits than the policy requires. */
public class NumericCharacterException extends PasswordPolicyException {

  public NumericCharacterException(String message) {
    super(message);
  }
}
