package oracle.ldap.util;

/** Stand-in for Oracle's LDAP client utilities: the new password is empty. */
public class PasswordNullException extends PasswordPolicyException {

  public PasswordNullException(String message) {
    super(message);
  }
}
