package oracle.ldap.util;

import javax.naming.NamingException;

/** Stand-in for Oracle's LDAP client utilities: a failure, possibly caused by a directory error. */
public class UtilException extends Exception {

  public UtilException(String message) {
    super(message);
  }

  public UtilException(String message, NamingException cause) {
    super(message, cause);
  }

  public boolean isNamingException() {
    return getCause() instanceof NamingException;
  }

  public NamingException returnNamingException() {
    return isNamingException() ? (NamingException) getCause() : null;
  }
}
