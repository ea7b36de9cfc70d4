package oracle.ldap.util;

/** Stand-in for Oracle's LDAP client utilities: a password that its policy refuses. */
public class PasswordPolicyException extends UtilException {

  public PasswordPolicyException(String message) {
    super(message);
  }
}
