/*
 * Checks the QueryHelper of a connected service against an in-memory server without schema, seeded
 * with three extra groups. All holds the Staff group by DN, Short is a posixGroup naming a member
 * by uid, and Team holds one user by DN. Tests cover name and scope comparison, filter and LDAP
 * URL matching, and type checks. They also cover nested and short-name membership, the group cache
 * driven by populate, flush and refresh operations, DirectoryCacheMap over the service context,
 * and CacheMap expiry. The server, service and helper are shared, and groupCache changes Team
 * while groupsWithShortNameMembers adds Mixed, so later tests see those changes.
 */
package com.sun.directoryservices.search;

import static com.sun.sgd.testsupport.TestDirectory.BASE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.FlushGroupsCache;
import com.sun.directoryservices.extensions.PopulateGroupsCache;
import com.sun.directoryservices.extensions.RefreshGroupsCache;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.util.CacheMap;
import com.sun.sgd.testsupport.TestDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryHelperTest {

  private static final String JDOE = "uid=jdoe,ou=People," + BASE;
  private static final String ASMITH = "uid=asmith,ou=People," + BASE;
  /**
   * Staff is not added here; it comes with the test directory's base data and, as membership
   * shows, holds JDOE.
   */
  private static final String STAFF = "cn=Staff,ou=Groups," + BASE;
  private static final String ALL = "cn=All,ou=Groups," + BASE;
  private static final String SHORT = "cn=Short,ou=Groups," + BASE;

  private static InMemoryDirectoryServer server;
  private static DirectoryService service;
  private static QueryHelper helper;

  @BeforeAll
  static void start() throws Exception {
    // Without schema checks, so that a posixGroup can name its members by uid alone.
    InMemoryDirectoryServerConfig config = TestDirectory.config();
    config.setSchema(null);
    server = TestDirectory.start(config);
    // All names only the Staff group, so users are members of All only through nesting.
    server.add("dn: " + ALL, "objectClass: groupOfNames", "cn: All", "member: " + STAFF);
    // Short names a member by uid alone, which counts only when memberUid is among the member
    // attributes in the controls.
    server.add("dn: " + SHORT, "objectClass: posixGroup", "cn: Short", "memberUid: jdoe");
    server.add("dn: cn=Team,ou=Groups," + BASE, "objectClass: groupOfNames", "cn: Team",
        "member: " + JDOE);
    service = TestDirectory.connected(TestDirectory.url(server));
    helper = service.getQueryHelper();
  }

  @AfterAll
  static void stop() throws Exception {
    service.disconnect();
    server.shutDown(true);
  }

  @Test
  void namesScopesAndFilters() throws Exception {
    // Attribute types and values are compared without case, and the space after a comma is
    // ignored.
    assertTrue(helper.nameMatches("UID=JDoe, ou=People,dc=Example,dc=com", JDOE));
    // JDOE sits two levels under BASE, so a one-level scope misses it and a subtree scope finds
    // it.
    assertFalse(helper.isObjectInScope(JDOE, BASE, SearchControls.ONELEVEL_SCOPE));
    assertTrue(helper.isObjectInScope(JDOE, BASE, SearchControls.SUBTREE_SCOPE));
    assertTrue(helper.isValidName(JDOE));
    assertFalse(helper.isValidName("jdoe"));

    assertTrue(helper.matches(JDOE, "(objectClass=inetOrgPerson)"));
    assertFalse(helper.matches(JDOE, "(mail=nobody*)"));
    // an LDAP URL: its base and its filter
    assertTrue(helper.matches(JDOE, "ldap://host/ou=People," + BASE + "??sub?(uid=jdoe)"));
    assertFalse(helper.matches(JDOE, "ldap://host/ou=Groups," + BASE + "??sub?(uid=jdoe)"));
    // An URL with an empty filter matches on its base alone.
    assertTrue(helper.matches(JDOE, "ldap://host/ou=People," + BASE + "??sub?"));

    assertTrue(helper.isUserObject(JDOE));
    assertFalse(helper.isUserObject(STAFF));
    assertTrue(helper.isGroupObject(STAFF));
    assertFalse(helper.isGroupObject(JDOE));
    // A plain class in the list is required and a class prefixed with ! is excluded; JDOE is a
    // person and not a groupOfNames.
    assertTrue(helper.isOfType(JDOE, new String[] {"person", "!groupOfNames"},
        new DirectoryControls()));
    assertFalse(helper.isOfType(JDOE, new String[] {"!person"}, new DirectoryControls()));
  }

  @Test
  void membership() throws Exception {
    assertTrue(helper.isMemberOf(JDOE, STAFF));
    // through Staff, a member of All, within the bundle's nesting depth
    assertTrue(helper.isMemberOf(JDOE, ALL));
    DirectoryControls depth = new DirectoryControls();
    // Depth 0 stops nesting, so ASMITH, who belongs to All only through Staff as getMembers shows
    // below, is no member.
    depth.add(QueryHelper.NESTED_GROUP_DEPTH, "0");
    assertFalse(helper.isMemberOf(ASMITH, ALL, depth));

    DirectoryControls shortNames = new DirectoryControls();
    // a short name that matches is not undone by the object's other short names
    shortNames.add(QueryHelper.OBJECT_SHORT_ATTRIBUTES, new String[] {"uid", "cn", "sn", "mail"});
    // memberUid must be listed here for Short's value to count as a member.
    shortNames.add(QueryHelper.GROUP_MEMBER_ATTRIBUTES,
        new String[] {"member", "uniqueMember", "memberUid"});
    assertTrue(helper.isMemberOf(JDOE, SHORT, shortNames));
    assertFalse(helper.isMemberOf(ASMITH, SHORT, shortNames));

    // what is missing answers false
    assertFalse(helper.isMemberOf("uid=nobody,ou=People," + BASE, STAFF));
    assertFalse(helper.isMemberOf(JDOE, "cn=Nothing,ou=Groups," + BASE));
    assertFalse(helper.matches("uid=nobody,ou=People," + BASE, "(objectClass=*)"));

    // Nesting is expanded in order: the nested group's DN first, then its members.
    assertArrayEquals(new String[] {STAFF, JDOE, ASMITH},
        helper.getMembers(ALL, new DirectoryControls()));
  }

  @Test
  void groupCache() throws Exception {
    String team = "cn=Team,ou=Groups," + BASE;
    DirectoryResponse populated = helper.extendedOperation(
        new PopulateGroupsCache(new String[] {team}, new DirectoryControls()));
    // The populate result holds each group's member list under the group's DN.
    assertArrayEquals(new String[] {JDOE}, (String[]) populated.getResultData(team));

    DirectoryControls fresh = new DirectoryControls();
    // This skips only the lookups cache; the group cache filled above still answers, so the member
    // removed on the server next is still seen.
    fresh.add(QueryHelper.IGNORE_LOOKUPS_CACHE, Boolean.TRUE);
    Modification remove = new Modification(ModificationType.DELETE, "member", JDOE);
    server.modify(team, remove);
    // the second answer comes from the group cache, until it is flushed
    assertTrue(helper.isMemberOf(JDOE, team, fresh));
    // After the flush the next check reads the server and sees the removal.
    assertEquals(0, helper.extendedOperation(new FlushGroupsCache(new DirectoryControls()))
        .getCode());
    assertFalse(helper.isMemberOf(JDOE, team, fresh));

    server.modify(team, new Modification(ModificationType.ADD, "member", JDOE));
    // This fresh read caches Team again, so the removal that follows is not seen until the
    // refresh.
    assertTrue(helper.isMemberOf(JDOE, team, fresh));
    server.modify(team, remove);
    assertTrue(helper.isMemberOf(JDOE, team, fresh));
    DirectoryResponse refreshed =
        helper.extendedOperation(new RefreshGroupsCache(new DirectoryControls()));
    assertEquals(0, refreshed.getCode());
    // The refresh result is keyed by each cached group's DN, and membership then matches the
    // server.
    assertTrue(refreshed.getAllResultData().containsKey(team));
    assertFalse(helper.isMemberOf(JDOE, team, fresh));
  }

  @Test
  void directoryCacheMap() throws Exception {
    // Names are relative to the context's base; get returns null for a missing entry rather than
    // throwing.
    DirectoryCacheMap cache = new DirectoryCacheMap(service.getContext());
    Attributes read = cache.get("uid=jdoe,ou=People", new String[] {"cn", "mail"});
    assertEquals("John Doe", read.get("cn").get());
    assertNull(cache.get("uid=nobody,ou=People", new String[] {"cn"}));

    List<String> found = new ArrayList<String>();
    // searchCache runs the filter over the entries already cached, here the one read just above.
    for (SearchResult result : cache.searchCache("(cn=John*)")) {
      found.add(result.getName());
    }
    assertEquals(List.of("uid=jdoe,ou=People"), found);

    LdapName fake = new LdapName("cn=Fake");
    // This entry exists only in the cache; mergePut adds sn without dropping cn, and expire with
    // that filter and false removes it.
    cache.put(fake, new BasicAttributes("cn", "Fake"));
    cache.mergePut(fake, new BasicAttributes("sn", "F"), new DirectoryControls());
    Attributes merged = cache.get("cn=Fake", new String[] {"cn", "sn"});
    assertEquals("Fake", merged.get("cn").get());
    assertEquals("F", merged.get("sn").get());
    cache.expire("(cn=Fake)", false);
    assertFalse(cache.containsKey(fake));

    DirectoryAttribute exact = new DirectoryAttribute("cn", "Fake", true);
    DirectoryAttribute loose = new DirectoryAttribute("cn", "Fake", false);
    // Equality and hash code ignore the third constructor argument.
    assertEquals(exact, loose);
    assertEquals(exact.hashCode(), loose.hashCode());
  }

  @Test
  void switchingTheGroupCacheNeedsAGroupCache() {
    assertThrows(ControlConfigException.class,
        () -> helper.new SwitchGroupCacheTask().execute(new DirectoryControls()));
  }

  @Test
  void searchCacheAnswersFromTheCacheAlone() throws Exception {
    DirectoryCacheMap cache = new DirectoryCacheMap(service.getContext(), new DirectoryControls());
    LdapName jdoe = new LdapName("uid=jdoe,ou=People");
    // Only mail is read, so the cached entry is partial; mergePut then adds a description the
    // server does not hold.
    cache.get(jdoe, new String[] {"mail"});
    cache.mergePut(jdoe, new BasicAttributes("description", "cached only"),
        new DirectoryControls());
    List<SearchResult> found = cache.searchCache("(mail=*@example.com)");
    assertEquals(1, found.size());
    assertEquals("cached only", found.get(0).getAttributes().get("description").get());
    // The cache search returns what the cache holds, the merged description and no cn, while get
    // without an attribute list still returns cn.
    assertNull(found.get(0).getAttributes().get("cn"));
    assertEquals(1, cache.searchCache("(description=cached only)").size());
    assertEquals("John Doe", cache.get(jdoe).get("cn").get());
  }

  @Test
  void groupsWithShortNameMembers() throws Exception {
    String mixed = "cn=Mixed,ou=Groups," + BASE;
    // Mixed names one member by a uid with no entry and one by DN; getMembers returns the uid as
    // given, and Sets are compared because the order is not pinned.
    server.add("dn: " + mixed, "objectClass: posixGroup", "cn: Mixed", "memberUid: ivo.s",
        "member: " + JDOE);
    DirectoryControls shortNames = new DirectoryControls();
    shortNames.add(QueryHelper.GROUP_MEMBER_ATTRIBUTES, new String[] {"member", "memberUid"});
    Set<String> members = Set.of(JDOE, "ivo.s");
    assertEquals(members, Set.of(helper.getMembers(mixed, shortNames)));
    DirectoryResponse populated =
        helper.extendedOperation(new PopulateGroupsCache(new String[] {mixed}, shortNames));
    assertEquals(members, Set.of((String[]) populated.getResultData(mixed)));
    DirectoryResponse refreshed = helper.extendedOperation(new RefreshGroupsCache(shortNames));
    assertEquals(members, Set.of((String[]) refreshed.getResultData(mixed)));
  }

  @Test
  void cacheMapTimeout() throws Exception {
    Hashtable<String, Object> env = new Hashtable<String, Object>();
    // A timeout of 1 and a sleep of 1600 ms are enough for the entry to be gone on the next get.
    env.put("cache.CACHE_TIMEOUT", 1);
    env.put("cache.CACHE_ID", "ShortLived");
    CacheMap<String, String> cache = new CacheMap<String, String>(env);
    cache.put("a", "1");
    assertEquals("1", cache.get("a"));
    Thread.sleep(1600);
    assertNull(cache.get("a"));
  }
}
