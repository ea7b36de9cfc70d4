package oracle.ldap.util;

/** Stand-in for Oracle's LDAP client utilities: how an entry is named to them. */
public final class Util {

  /** The default entry of its kind, such as the default subscriber. */
  public static final int IDTYPE_DEFAULT = 0;
  /** A distinguished name. */
  public static final int IDTYPE_DN = 1;

  private Util() {
  }
}
