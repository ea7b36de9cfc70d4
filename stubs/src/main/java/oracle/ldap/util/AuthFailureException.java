package oracle.ldap.util;

import javax.naming.NamingException;

/** Stand-in for Oracle's LDAP client utilities: the user's credential was rejected. */
public class AuthFailureException extends UtilException {

  public AuthFailureException(String message, NamingException cause) {
    super(message, cause);
  }
}
