package oracle.ldap.util;

/** Stand-in for Oracle's LDAP client utilities: the new password was used before. */
public class PasswordInHistoryException extends PasswordPolicyException {

  public PasswordInHistoryException(String message) {
    super(message);
  }
}
