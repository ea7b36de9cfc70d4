package oracle.ldap.util;

/** Stand-in for Oracle's LDAP client utilities: the new password shorter than the policy's minimum length. */
public class MinimumLengthException extends PasswordPolicyException {

  public MinimumLengthException(String message) {
    super(message);
  }
}
