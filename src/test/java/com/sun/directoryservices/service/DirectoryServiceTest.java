/*
 * Drives DirectoryService directly against two in-memory servers, the second with an extra user,
 * only2. Tests cover connect and disconnect codes, URL factories and ServiceURI parsing, connect
 * failures and service lists. Further tests cover lookups and their cache, searches across
 * services and naming contexts, updates, the key-value control map, the DirContext view,
 * cache-resetting extended operations and failover order. setMail rewrites the seeded user's mail
 * on the server directly, so a test can tell a cached lookup from a fresh one. Since several tests
 * rewrite that value, each sets the mail it expects before reading it.
 */
package com.sun.directoryservices.service;

import static com.sun.sgd.testsupport.TestDirectory.BASE;
import static com.sun.sgd.testsupport.TestDirectory.connected;
import static com.sun.sgd.testsupport.TestDirectory.controls;
import static com.sun.sgd.testsupport.TestDirectory.service;
import static com.sun.sgd.testsupport.TestDirectory.url;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.FlushGroupsCache;
import com.sun.directoryservices.extensions.FlushLookupsCache;
import com.sun.directoryservices.extensions.ResetStateOp;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.sgd.directoryservices.core.service.ServiceURI;
import com.sun.sgd.testsupport.TestDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DirectoryServiceTest {

  /**
   * Relative to BASE; the service resolves it against the base DN from its URL.
   */
  private static final String JDOE = "uid=jdoe,ou=People";

  private static InMemoryDirectoryServer server;
  private static InMemoryDirectoryServer second;

  @BeforeAll
  static void start() throws Exception {
    server = TestDirectory.start();
    second = TestDirectory.start();
    second.add("dn: uid=only2,ou=People," + BASE, "objectClass: inetOrgPerson", "uid: only2",
        "cn: Only Two", "sn: Two");
  }

  @AfterAll
  static void stop() {
    server.shutDown(true);
    second.shutDown(true);
  }

  private static Attributes entry(DirectoryService service, String dn, DirectoryControls controls)
      throws Exception {
    // A null attribute list returns the whole entry, and controls may be null for the defaults.
    return (Attributes) service.lookup(dn, null, controls).getResultData("result.LOOKUP");
  }

  private static List<String> names(DirectorySearchResults results) {
    List<String> names = new ArrayList<String>();
    for (SearchResult result : results) {
      names.add(result.getName());
    }
    return names;
  }

  private static void setMail(String mail) throws Exception {
    // Goes to the server itself, past the service's lookups cache, which is what lookupsAreCached
    // relies on.
    server.modify("uid=jdoe,ou=People," + BASE,
        new Modification(ModificationType.REPLACE, "mail", mail));
  }

  @Test
  void connectsAndDisconnects() throws Exception {
    DirectoryService service = service(url(server));
    // A service made but not yet connected answers disconnect with 402; connecting twice gives 401
    // and a second disconnect 402 again.
    assertEquals(402, service.disconnect().getCode());
    DirectoryResponse connected = service.connect();
    assertEquals(0, connected.getCode());
    assertEquals(url(server), connected.getResultData("response.SERVICE_ID"));
    assertTrue(((String) connected.getResultData("response.SERVICE_VERSION")).contains("UnboundID"));
    assertArrayEquals(new String[] {BASE}, service.getBaseDNs());
    assertEquals(401, service.connect(new DirectoryControls()).getCode());
    assertEquals(0, service.disconnect().getCode());
    assertEquals(402, service.disconnect().getCode());

    // The URL names no base DN, and getBaseDNs still returns BASE, read from the server.
    DirectoryService noBase = connected("ldap://127.0.0.1:" + server.getListenPort());
    assertArrayEquals(new String[] {BASE}, noBase.getBaseDNs());
  }

  @Test
  void factoryUrlsAreAccepted() throws Exception {
    String built = ServiceURLFactory.createFactory(ServiceURLFactory.Protocol.LDAP)
        .generateURL("127.0.0.1", server.getListenPort(), BASE);
    // The factory output equals url(server), so the tests' URLs take the same form.
    assertEquals(url(server), built);
    assertEquals(0, service(built).connect().getCode());

    String several = ServiceURLFactory.createFactory(ServiceURLFactory.Protocol.LDAP,
        ServiceURLFactory.Auth.KERBEROS).generateURL(new String[] {"h1", "h2:1389"}, 389, "dc=x");
    assertEquals("kerb@ldap://h1,h2[1389]:389/dc=x", several);
    ServiceURI uri = new ServiceURI(several);
    assertEquals("kerb", uri.getAuthMethod());
    assertEquals(389, uri.getPort());
    assertEquals("dc=x", uri.getBaseDN());
  }

  @Test
  void connectFailures() throws Exception {
    // The test expects no listener on port 1, so connect throws ConnectionException; a malformed
    // URL is refused by the constructor with 118.
    DirectoryService down = service("ldap://127.0.0.1:1/" + BASE);
    assertThrows(ConnectionException.class, down::connect);
    DirectoryServiceException badUrl =
        assertThrows(DirectoryServiceException.class, () -> service("not a url"));
    assertEquals(118, badUrl.getDirectoryResponse().getCode());
  }

  @Test
  void serviceListWithItsOwnControls() throws Exception {
    DirectoryControls global = new DirectoryControls();
    // SERVICE_LIST names ids whose controls sit under the same key in the global controls; connect
    // then reports that id, not a URL, as SERVICE_ID.
    global.add("service.SERVICE_LIST", new String[] {"people"});
    global.add("people", controls(url(server)));
    DirectoryService service = new DirectoryService(global);
    assertEquals("people", service.connect().getResultData("response.SERVICE_ID"));
    assertEquals("John Doe", entry(service, JDOE, null).get("cn").get());
  }

  @Test
  void lookupsAreCached() throws Exception {
    DirectoryService service = connected(url(server));
    setMail("jdoe@example.com");
    assertEquals("jdoe@example.com", entry(service, JDOE, null).get("mail").get());
    setMail("john@example.com");
    // The server now holds the new address, but the lookup still returns the cached old one until
    // the cache is skipped.
    assertEquals("jdoe@example.com", entry(service, JDOE, null).get("mail").get());
    DirectoryControls ignoreCache = new DirectoryControls();
    ignoreCache.add("search.IGNORE_LOOKUPS_CACHE", Boolean.TRUE);
    assertEquals("john@example.com", entry(service, JDOE, ignoreCache).get("mail").get());

    NameNotFoundException missing =
        assertThrows(NameNotFoundException.class, () -> service.lookup("uid=nobody,ou=People"));
    // A missing entry throws NameNotFoundException carrying code 32.
    assertEquals(32, missing.getDirectoryResponse().getCode());
  }

  @Test
  void allAttributesAfterAPartialLookup() throws Exception {
    DirectoryService service = connected(url(server));
    String asmith = "uid=asmith,ou=People";
    // Only mail is cached by this lookup, and the full lookup that follows still returns sn, so a
    // partial cached entry is not served as whole.
    service.lookup(asmith, new String[] {"mail"});
    assertEquals("Smith", entry(service, asmith, null).get("sn").get());
  }

  @Test
  void searchesNamesRelativeOrAbsolute() throws Exception {
    DirectoryService service = connected(url(server));
    // Result names are relative to the search base, hence the bare uid.
    assertEquals(List.of("uid=jdoe"), names(service.search("ou=People",
        SearchControls.SUBTREE_SCOPE, "(uid=jdoe)", new String[] {"cn"})));

    DirectoryService both = connected(url(server), url(second));
    // With two services and an empty base, results from both come back in service order, and the
    // user held by both appears twice.
    assertEquals(List.of("uid=jdoe,ou=People", "uid=jdoe,ou=People", "uid=only2,ou=People"),
        names(both.search("", SearchControls.SUBTREE_SCOPE, "(|(uid=jdoe)(uid=only2))", null)));

    // A server with two naming contexts and a URL with no base; an object-scope search of the
    // empty name returns one result per context, each with a dn attribute.
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE, "o=other");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getByName("127.0.0.1"), 0, null));
    InMemoryDirectoryServer twoBases = new InMemoryDirectoryServer(config);
    // The context entries are added by hand because this server is not built through
    // TestDirectory.
    twoBases.add("dn: " + BASE, "objectClass: domain", "dc: example");
    twoBases.add("dn: o=other", "objectClass: organization", "o: other");
    twoBases.startListening();
    try {
      DirectoryService service2 = connected("ldap://127.0.0.1:" + twoBases.getListenPort());
      List<Object> dns = new ArrayList<Object>();
      for (SearchResult result : service2.search("", SearchControls.OBJECT_SCOPE,
          "(objectClass=*)", null)) {
        dns.add(result.getAttributes().get("dn").get());
      }
      assertEquals(List.of(BASE, "o=other"), dns);
    } finally {
      twoBases.shutDown(true);
    }
  }

  @Test
  void addsModifiesAndDeletes() throws Exception {
    DirectoryService service = connected(url(server));
    Attributes attrs = new BasicAttributes(true);
    BasicAttribute classes = new BasicAttribute("objectClass");
    classes.add("top");
    classes.add("person");
    attrs.put(classes);
    attrs.put("cn", "Temp");
    attrs.put("sn", "One");
    String dn = "cn=Temp,ou=People";
    assertEquals(0, service.add(dn, attrs).getCode());
    assertEquals("One", entry(service, dn, null).get("sn").get());

    Attributes description = new BasicAttributes("description", "added");
    assertEquals(0, service.modify(dn, DirContext.ADD_ATTRIBUTE, description).getCode());
    // The service's own modify shows up in the next lookup, unlike changes made on the server
    // directly.
    assertEquals("added", entry(service, dn, null).get("description").get());
    ModificationItem[] items = {new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
        new BasicAttribute("sn", "Two"))};
    assertEquals(0, service.modify(dn, items).getCode());
    assertEquals("Two", entry(service, dn, null).get("sn").get());

    assertEquals(0, service.delete(dn).getCode());
    // The entry read earlier into the lookups cache is no longer served after the service deletes
    // it.
    assertThrows(NameNotFoundException.class, () -> service.lookup(dn));
  }

  @Test
  void keyValueControlsSplitAtTheFirstEqualsSign() throws Exception {
    DirectoryControls controls = new DirectoryControls();
    // Only the first = splits key from value, spaces around both are trimmed, and "empty=" maps to
    // an empty string.
    controls.add("map", new String[] {"url = ldap://host/??sub?(uid=a)", "empty="});
    assertEquals(Map.of("url", "ldap://host/??sub?(uid=a)", "empty", ""),
        controls.getValuesMap("map", new HashMap<String, String>()));
  }

  @Test
  void contextIsADirContext() throws Exception {
    // Names on the DirContext are relative to the service's base, as are search result names.
    DirContext context = connected(url(server)).getContext();
    assertEquals("Anna Smith",
        context.getAttributes("uid=asmith,ou=People", new String[] {"cn"}).get("cn").get());
    NamingEnumeration<SearchResult> results =
        context.search("ou=People", "(sn=Smith)", new SearchControls());
    assertEquals("uid=asmith", results.next().getName());

    // rebind, as bind, takes the entry's attributes as the object
    Attributes entry = new BasicAttributes(true);
    entry.put("objectClass", "device");
    entry.put("cn", "rebound");
    context.bind("cn=rebound,ou=People", entry);
    entry.put("description", "again");
    // rebind replaces the entry, so the added description is read back.
    context.rebind("cn=rebound,ou=People", entry);
    assertEquals("again", context.getAttributes("cn=rebound,ou=People",
        new String[] {"description"}).get("description").get());
  }

  @Test
  void extendedOperationsResetTheCache() throws Exception {
    DirectoryService service = connected(url(server));
    setMail("jdoe@example.com");
    entry(service, JDOE, null);
    setMail("flushed@example.com");
    // The flush makes the next lookup go to the server; ResetStateOp below has the same effect.
    assertEquals(0, service.extendedOperation(new FlushLookupsCache(new DirectoryControls()))
        .getCode());
    assertEquals("flushed@example.com", entry(service, JDOE, null).get("mail").get());
    setMail("reset@example.com");
    assertEquals(0, service.extendedOperation(new ResetStateOp(), new DirectoryControls())
        .getCode());
    assertEquals("reset@example.com", entry(service, JDOE, null).get("mail").get());

    // The service does not handle the group cache flush and wraps OperationNotSupportedException
    // in a DirectoryServiceException.
    DirectoryServiceException refused = assertThrows(DirectoryServiceException.class,
        () -> service.extendedOperation(new FlushGroupsCache(new DirectoryControls())));
    assertTrue(refused.getCause() instanceof javax.naming.OperationNotSupportedException);
  }

  @Test
  void servicesAreTriedInOrder() throws Exception {
    // The first URL does not answer, so the lookup falls over to the second service.
    DirectoryService service = connected("ldap://127.0.0.1:1/" + BASE, url(second));
    assertEquals("Only Two", entry(service, "uid=only2,ou=People", null).get("cn").get());
    DirectoryService both = connected(url(server), url(second));
    // With both up, the first service answers, and a name missing from both still throws
    // NameNotFoundException.
    assertEquals(url(server),
        both.lookup(JDOE).getResultData("response.SERVICE_ID"));
    assertThrows(NameNotFoundException.class, () -> both.lookup("uid=nobody,ou=People"));
  }
}
