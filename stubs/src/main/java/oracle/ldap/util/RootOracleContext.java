package oracle.ldap.util;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

/**
 * Stand-in for Oracle's LDAP client utilities: the root of the directory's Oracle context, which
 * names the default subscriber (realm).
 */
public class RootOracleContext {

  static final String COMMON = "cn=Common,cn=Products,cn=OracleContext";

  public RootOracleContext(DirContext ctx) throws UtilException {
    if (ctx == null) {
      throw new UtilException("No directory context");
    }
  }

  /**
   * The default subscriber is named by orclDefaultSubscriber of the common entry, or else is the
   * directory's first naming context.
   */
  public Subscriber getSubscriber(DirContext ctx, int idType, String idName, String[] attrs)
      throws UtilException {
    if (idType == Util.IDTYPE_DN) {
      return new Subscriber(idName);
    }
    try {
      Attribute name;
      try {
        name = ctx.getAttributes(COMMON, new String[] {"orclDefaultSubscriber"})
            .get("orclDefaultSubscriber");
      } catch (NameNotFoundException e) {
        name = null;
      }
      if (name == null) {
        name = ctx.getAttributes("", new String[] {"namingContexts"}).get("namingContexts");
      }
      if (name == null) {
        throw new UtilException("No default subscriber");
      }
      return new Subscriber((String) name.get());
    } catch (NamingException e) {
      throw new UtilException("Cannot read the default subscriber", e);
    }
  }
}
