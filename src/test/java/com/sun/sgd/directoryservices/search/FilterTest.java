/*
 * Exercises the LDAP filter classes of this package against one fixed entry and its DN. It covers
 * EvalFilter evaluation of each filter kind, Filter parsing, formatting back to text with
 * parameters or placeholders, equality of parsed filters, and the hex escaper. Every evaluation
 * goes through matches, which builds a new EvalFilter and a new entry on each call, so no state
 * carries from one assertion to the next.
 */
package com.sun.sgd.directoryservices.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.sgd.directoryservices.common.HexCharacterEscaper;

import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.junit.jupiter.api.Test;

class FilterTest {

  private static final String DN = "cn=Fred Smith,ou=Sales,dc=example,dc=com";

  /**
   * Attribute IDs are case-insensitive here (the true flag), so a filter may name objectClass in
   * any case and still find the attribute.
   */
  private static Attributes entry() {
    Attributes attrs = new BasicAttributes(true);
    BasicAttribute oc = new BasicAttribute("objectClass");
    oc.add("top");
    oc.add("person");
    attrs.put(oc);
    attrs.put("cn", "Fred Smith");
    attrs.put("mail", "fred@example.com");
    attrs.put("uidNumber", "1500");
    return attrs;
  }

  private static boolean matches(String filter) throws NamingException {
    return new EvalFilter(filter).evaluate(new String[] {DN}, false, entry());
  }

  @Test
  void evaluatesEntryAgainstFilters() throws NamingException {
    assertTrue(matches("(objectClass=person)"));
    assertFalse(matches("(objectClass=group)"));
    assertTrue(matches("(cn=fred*)"));
    assertTrue(matches("(mail=*@example.com)"));
    assertFalse(matches("(cn=*jones)"));
    assertTrue(matches("(mail=*)"));
    assertFalse(matches("(telephoneNumber=*)"));
    // uidNumber is 1500, so >=1000 holds and <=1000 fails.
    assertTrue(matches("(uidNumber>=1000)"));
    assertFalse(matches("(uidNumber<=1000)"));
    assertTrue(matches("(cn~=FRED SMITH)"));
    assertTrue(matches("(&(objectClass=person)(|(cn=nobody)(mail=fred@example.com)))"));
    assertFalse(matches("(!(objectClass=person))"));
    // The :dn: form also matches the DN's own components, so ou=Sales in DN satisfies ou=sales,
    // while marketing appears nowhere.
    assertTrue(matches("(ou:dn:=sales)"));
    assertFalse(matches("(ou:dn:=marketing)"));
  }

  @Test
  void substringPartsMayNotOverlap() throws NamingException {
    // cn is 10 characters; the initial part "fred s" takes 6 and the final part "ed smith" takes
    // 8. They could fit only by sharing characters, so the test expects no match.
    assertFalse(matches("(cn=fred s*ed smith)"));
  }

  @Test
  void formatsParsedFilterAsRfc2254() throws NamingException {
    // \2a is an escaped '*' that stays literal, and {0} takes the first argument, q.
    Filter filter = new Filter("(&(cn=a\\2ab)(|(x=1)(y={0})))", new Object[] {"q"});
    assertEquals("(&(cn=a\\2ab)(|(x=1)(y=q)))", filter.formatAsRFC2254Search(null));
    Vector params = new Vector();
    // With placeholders on, each string value becomes {n} in order of appearance and is added to
    // params unescaped, so the first value is a*b rather than a\2ab.
    filter.setFormatStringValuesAsPlaceholders(true);
    assertEquals("(&(cn={0})(|(x={1})(y={2})))", filter.formatAsRFC2254Search(params));
    assertEquals(3, params.size());
    assertEquals("a*b", params.get(0));
    // An AND with no operands is expected to throw rather than produce text.
    assertThrows(GlobalMatchFilterException.class,
        () -> new Filter("(&)").formatAsRFC2254Search(null));
    // A NUL character in a parameter is written as the escape \00.
    assertEquals("(cn=a\\00b)",
        new Filter("(cn={0})", new Object[] {"a\0b"}).formatAsRFC2254Search(null));
  }

  @Test
  void extensibleMatchNeedsAnAttributeOrARule() throws NamingException {
    // Having neither an attribute nor a matching rule before := is a parse error.
    assertThrows(InvalidSearchFilterException.class, () -> new Filter("(:=x)"));
    // The :dn: in the first operand is enough for the whole AND to need the entry name.
    assertTrue(new Filter("(&(ou:dn:=sales)(:caseIgnoreMatch:=x))").nameNeededForMatch());
  }

  @Test
  void parsedFiltersReportTheirOwnOperation() throws NamingException {
    assertEquals(-2, new Filter("(|(a=1)(b=2))").getOperation());
    assertFalse(new Filter("(a=1)").isLogicalOperation());
    // Operand order is not significant: the same terms in another order compare equal, both as
    // operand lists and as whole filters.
    assertEquals(new Filter("(&(a=1)(|(b=2)(c=3)))").getLogicalOperands(),
        new Filter("(&(|(c=3)(b=2))(a=1))").getLogicalOperands());
    assertEquals(new Filter("(a=1)"), new Filter("(a=1)"));
    assertNotEquals(new Filter("(a=1)"), new Filter("(b=1)"));
    assertEquals(new Filter("(&(a=1)(|(b=2)(c=3)))"), new Filter("(&(|(c=3)(b=2))(a=1))"));
  }

  @Test
  void escaperRoundTrip() {
    // Each character listed in the second argument becomes a backslash and two lower-case hex
    // digits. The backslash is escaped too, though it is not listed, which lets unescape restore
    // the input exactly.
    String escaped = HexCharacterEscaper.CHARACTER_ESCAPER.escape("a=(b)\\*", "(=)*");
    assertEquals("a\\3d\\28b\\29\\5c\\2a", escaped);
    assertEquals("a=(b)\\*", HexCharacterEscaper.CHARACTER_ESCAPER.unescape(escaped));
  }
}
