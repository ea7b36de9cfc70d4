package oracle.ldap.util;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/** Stand-in for Oracle's LDAP client utilities: a directory user. */
public class User {

  public static final int CREDTYPE_PASSWD = 1;

  private final String dn;

  User(String dn) {
    this.dn = dn;
  }

  /**
   * Binds the given context as this user with the password, sending the password policy request
   * control. The response controls of the bind, also of a rejected one, stay readable on the
   * context.
   */
  public void authenticateUser(DirContext ctx, int credType, Object credential)
      throws UtilException {
    if (credType != CREDTYPE_PASSWD || !(ctx instanceof LdapContext)) {
      throw new UtilException("Only a password on an LDAP context is supported");
    }
    String password = credential == null ? "" : credential.toString();
    if (password.isEmpty()) {
      throw new AuthFailureException("Empty password for " + dn, null);
    }
    LdapContext ldap = (LdapContext) ctx;
    try {
      ldap.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
      ldap.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
      ldap.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
      ldap.reconnect(new Control[] {new PasswordPolicyControl()});
    } catch (AuthenticationException e) {
      throw new AuthFailureException("Invalid credentials for " + dn, e);
    } catch (NamingException e) {
      throw new UtilException("Cannot authenticate " + dn, e);
    }
  }
}
