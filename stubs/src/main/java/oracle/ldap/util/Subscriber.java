package oracle.ldap.util;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/** Stand-in for Oracle's LDAP client utilities: a subscriber (realm) and its users. */
public class Subscriber {

  private final String dn;

  Subscriber(String dn) {
    this.dn = dn;
  }

  public String getDN() {
    return dn;
  }

  /** The user of the given DN, which must exist. */
  public User getUser(DirContext ctx, int idType, String idName, String[] attrs)
      throws UtilException {
    if (ctx == null || idType != Util.IDTYPE_DN) {
      throw new UtilException("Users are found by DN on a directory context");
    }
    try {
      ctx.getAttributes(idName, new String[] {"objectClass"});
      return new User(idName);
    } catch (NameNotFoundException e) {
      throw new UtilException("No such user " + idName, e);
    } catch (NamingException e) {
      throw new UtilException("Cannot read user " + idName, e);
    }
  }
}
