package oracle.ldap.util.ber;

/** Stand-in for Oracle's LDAP client utilities: a BER value that cannot be decoded. */
public class DecodeException extends Exception {

  public DecodeException(String message) {
    super(message);
  }
}
