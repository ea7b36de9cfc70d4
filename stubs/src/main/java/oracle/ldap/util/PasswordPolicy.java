package oracle.ldap.util;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * Stand-in for Oracle's LDAP client utilities: the password policy of a user, read from the
 * policy entry its pwdPolicySubentry names (pwdMinLength, orclpwdAlphaNumeric,
 * orclpwdIllegalValues), and checked on the client.
 */
public class PasswordPolicy {

  private static final String[] USER_VALUES = {"uid", "cn", "sn", "givenName", "mail"};

  private int minLength;
  private int minDigits;
  private boolean illegalValues;
  private Attributes user;

  public static PasswordPolicy getPasswordPolicy(LdapContext ctx, String dn) throws UtilException {
    PasswordPolicy policy = new PasswordPolicy();
    try {
      String[] ids = new String[USER_VALUES.length + 1];
      System.arraycopy(USER_VALUES, 0, ids, 0, USER_VALUES.length);
      ids[USER_VALUES.length] = "pwdPolicySubentry";
      policy.user = ctx.getAttributes(dn, ids);
      Attribute subentry = policy.user.get("pwdPolicySubentry");
      if (subentry != null) {
        Attributes rules = ctx.getAttributes((String) subentry.get(),
            new String[] {"pwdMinLength", "orclpwdAlphaNumeric", "orclpwdIllegalValues"});
        policy.minLength = number(rules.get("pwdMinLength"));
        policy.minDigits = number(rules.get("orclpwdAlphaNumeric"));
        policy.illegalValues = number(rules.get("orclpwdIllegalValues")) != 0;
      }
    } catch (NamingException e) {
      throw new UtilException("Cannot read the password policy of " + dn, e);
    }
    return policy;
  }

  private static int number(Attribute attribute) throws NamingException {
    return attribute == null ? 0 : Integer.parseInt(attribute.get().toString().trim());
  }

  /** Throws the exception of the first rule the password breaks. */
  public void validatePassword(String password) throws UtilException {
    if (password == null || password.isEmpty()) {
      throw new PasswordNullException("The password is empty");
    }
    if (password.length() < minLength) {
      throw new MinimumLengthException("The password is shorter than " + minLength);
    }
    if (password.replaceAll("[^0-9]", "").length() < minDigits) {
      throw new NumericCharacterException("The password needs " + minDigits + " digits");
    }
    if (illegalValues) {
      try {
        NamingEnumeration<? extends Attribute> all = user.getAll();
        while (all.hasMore()) {
          NamingEnumeration<?> values = all.next().getAll();
          while (values.hasMore()) {
            if (password.equalsIgnoreCase(values.next().toString())) {
              throw new IllegalValueException("The password is one of the user's values");
            }
          }
        }
      } catch (NamingException e) {
        throw new UtilException("Cannot read the user's values", e);
      }
    }
  }
}
