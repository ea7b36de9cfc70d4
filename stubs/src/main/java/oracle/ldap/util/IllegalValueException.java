package oracle.ldap.util;

/** Stand-in for Oracle's LDAP client utilities: the new password is one of the user's own attribute values. */
public class IllegalValueException extends PasswordPolicyException {

  public IllegalValueException(String message) {
    super(message);
  }
}
