package com.sun.sgd.directoryservices.core.service;

import static com.sun.sgd.testsupport.TestDirectory.controls;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.directoryservices.auth.AmbiguousLoginException;
import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.LoginHelper;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.NetlogonParser;
import com.sun.sgd.directoryservices.core.util.SiteAgent;
import com.sun.sgd.testsupport.AdDirectory;
import com.sun.sgd.testsupport.DnsServer;
import com.sun.sgd.testsupport.TestDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Active Directory: domain and forest services found in DNS, sites, AD users and token groups. */
class ActiveDirectoryTest {

  private static final String USERS = "cn=Users,dc=example,dc=com";
  private static final String JDOE = "cn=John Doe," + USERS;

  private static DnsServer dns;
  private static InMemoryDirectoryServer dc;
  private static InMemoryDirectoryServer branch;
  private static InMemoryDirectoryServer catalog;
  private static InMemoryDirectoryServer sub;

  @BeforeAll
  static void start() throws Exception {
    dns = new DnsServer();
    System.setProperty("java.naming.provider.url", dns.url());
    dc = AdDirectory.start("example.com", "Branch", "dc=example,dc=com");
    // maxPwdAge counts negative 100 ns units, so -864000000000 is 86400 s, one day; the
    // password-policy test's thresholds are measured against it.
    dc.add("dn: dc=example,dc=com", "objectClass: domainDNS", "dc: example",
        "maxPwdAge: -864000000000");
    dc.add("dn: " + USERS, "objectClass: container", "cn: Users");
    dc.add("dn: ou=Other,dc=example,dc=com", "objectClass: organizationalUnit", "ou: Other");
    // The numbers after the UPN are the password age in seconds and userAccountControl; jdoe also
    // holds token group SID 2001, which is Staff's objectSid.
    dc.add(user("John Doe", USERS, "jdoe@example.com", 3600, 512, AdDirectory.sid(2001)));
    dc.add(user("Expiring", USERS, "expiring@example.com", 3600 * 23, 512));
    // 66048 adds the don't-expire-password flag to 512, so Never gets no policy warning.
    dc.add(user("Never", USERS, "never@example.com", 3600 * 23, 66048));
    dc.add(user("Twin", USERS, "twin@example.com", 0, 512));
    // Two Twin users with the same sAMAccountName in different containers make a login by short
    // name ambiguous.
    dc.add(user("Twin", "ou=Other,dc=example,dc=com", "twin@other.example", 0, 512));
    dc.add(new Entry("cn=Staff," + USERS, new Attribute("objectClass", "group"),
        new Attribute("objectSid", AdDirectory.sid(2001))));
    dc.add(new Entry("cn=Admins," + USERS, new Attribute("objectClass", "group"),
        new Attribute("objectSid", AdDirectory.sid(2002))));
    branch = AdDirectory.start("example.com", "Branch", "dc=example,dc=com");
    branch.add("dn: dc=example,dc=com", "objectClass: domainDNS", "dc: example");
    // BranchOnly exists only on branch, so finding it shows that a site controller was chosen.
    branch.add("dn: cn=BranchOnly,dc=example,dc=com", "objectClass: container", "cn: BranchOnly");
    catalog = AdDirectory.startCatalog("example.com", "Branch", "dc=example,dc=com");
    catalog.add("dn: dc=example,dc=com", "objectClass: domainDNS", "dc: example");
    // The catalog holds both domain roots, which the forest reports as its base DNs.
    catalog.add("dn: dc=sub,dc=example,dc=com", "objectClass: domainDNS", "dc: sub");
    sub = AdDirectory.start("sub.example.com", "Branch", "dc=sub,dc=example,dc=com");
    sub.add("dn: dc=sub,dc=example,dc=com", "objectClass: domainDNS", "dc: sub");
    sub.add("dn: cn=SubOnly,dc=sub,dc=example,dc=com", "objectClass: container", "cn: SubOnly");

    // The domain name points at dc, site Branch at branch, site Second back at dc, the catalog
    // name at catalog, and sub.example.com at sub.
    dns.srv("_ldap._tcp.dc._msdcs.example.com", dc.getListenPort());
    dns.srv("_ldap._tcp.Branch._sites.dc._msdcs.example.com", branch.getListenPort());
    dns.srv("_ldap._tcp.Second._sites.dc._msdcs.example.com", dc.getListenPort());
    dns.srv("_gc._tcp.example.com", catalog.getListenPort());
    dns.srv("_ldap._tcp.dc._msdcs.sub.example.com", sub.getListenPort());
    // An empty record list lets empty.example resolve while naming no controllers; nowhere.example
    // has no record at all.
    dns.records.put("_ldap._tcp.dc._msdcs.empty.example", new ArrayList<String>());
  }

  @AfterAll
  static void stop() {
    // Clearing the property keeps later tests from resolving names through a DNS server that has
    // been closed.
    System.clearProperty("java.naming.provider.url");
    dns.close();
    for (InMemoryDirectoryServer server : new InMemoryDirectoryServer[] {dc, branch, catalog, sub}) {
      server.shutDown(true);
    }
  }

  private static Entry user(String cn, String parent, String upn, long age, int control,
      byte[]... groups) {
    // sAMAccountName is the part of the UPN before '@', and pwdLastSet lies age seconds in the
    // past.
    Entry entry = new Entry("cn=" + cn + "," + parent, new Attribute("objectClass", "user"),
        new Attribute("sAMAccountName", upn.substring(0, upn.indexOf('@'))),
        new Attribute("userPrincipalName", upn), new Attribute("userPassword", "secret"),
        new Attribute("pwdLastSet", Long.toString(AdDirectory.adTime(-age))),
        new Attribute("userAccountControl", Integer.toString(control)));
    // tokenGroups is added only when groups are given, so users without groups have no such
    // attribute.
    if (groups.length > 0) {
      entry.addAttribute(new Attribute("tokenGroups", groups));
    }
    return entry;
  }

  private static DirectoryService connected(DirectoryControls controls) throws Exception {
    DirectoryService service = new DirectoryService(controls);
    service.connect();
    return service;
  }

  private static DirectoryControls flag(String name) {
    DirectoryControls controls = new DirectoryControls();
    controls.add(name, Boolean.TRUE);
    return controls;
  }

  private static DirectoryControls dnsPorts(String url) {
    DirectoryControls controls = controls(url);
    controls.add("service.ad.USE_DNS_PORT", Boolean.TRUE);
    return controls;
  }

  /**
   * A missing entry can come back as an exception instead of a failed response, so both count as
   * not found.
   */
  private static boolean found(DirectoryService service, String dn) throws Exception {
    try {
      return service.lookup(dn).isSuccess();
    } catch (com.sun.directoryservices.service.NameNotFoundException e) {
      return false;
    }
  }

  private static Credential user(String name, String password) {
    return new Credential(name, password.toCharArray(), false);
  }

  @Test
  void domainServiceFindsItsControllersInDns() throws Exception {
    // The URL's port reaches dc, and the base DN is derived from the domain name.
    DirectoryService service = connected(controls("ad-domain://example.com:" + dc.getListenPort()));
    assertArrayEquals(new String[] {"dc=example,dc=com"}, service.getBaseDNs());
    assertTrue(found(service, "cn=John Doe,cn=Users"));
    // With no port in the URL, USE_DNS_PORT takes the port from the SRV record.
    assertTrue(found(connected(dnsPorts("ad-domain://example.com")), "cn=John Doe,cn=Users"));

    dns.queries.clear();
    DirectoryControls listed = controls("ad-domain://example.com:" + dc.getListenPort());
    listed.add("service.HOST_WHITE_LIST", new String[] {"127.0.0.1"});
    assertTrue(found(connected(listed), "cn=John Doe,cn=Users"));
    // A white list naming the host means no DNS query is made at all.
    assertTrue(dns.queries.isEmpty());

    for (String domain : new String[] {"empty.example", "nowhere.example"}) {
      // A domain whose record list is empty and one with no records both fail with code 409.
      assertEquals(409, assertThrows(DirectoryServiceException.class,
          () -> connected(controls("ad-domain://" + domain))).getDirectoryResponse().getCode());
    }
  }

  @Test
  void sitesChooseTheControllers() throws Exception {
    DirectoryControls aware = dnsPorts("ad-domain://example.com");
    aware.add("service.ad.IS_SITE_AWARE", Boolean.TRUE);
    // Site-aware discovery with no site named lands on branch, the only directory holding
    // BranchOnly.
    assertTrue(found(connected(aware), "cn=BranchOnly"));

    DirectoryControls named = dnsPorts("ad-domain://example.com");
    named.add("service.ad.IS_SITE_AWARE", Boolean.TRUE);
    // Naming site Second uses its SRV record, which points back at dc, so BranchOnly is missing
    // while jdoe is found.
    named.add("service.ad.LOCAL_SITE_NAME", "Second");
    DirectoryService second = connected(named);
    assertFalse(found(second, "cn=BranchOnly"));
    assertTrue(found(second, "cn=John Doe,cn=Users"));
  }

  @Test
  void forestServiceSendsOperationsToTheDomain() throws Exception {
    DirectoryControls controls = controls("ad://example.com:" + catalog.getListenPort());
    // service.ad-domain.PORT gives the port of the domain services the forest opens, here sub's.
    controls.add("service.ad-domain.PORT", sub.getListenPort());
    DirectoryService forest = connected(controls);
    assertArrayEquals(new String[] {"dc=example,dc=com", "dc=sub,dc=example,dc=com"},
        forest.getBaseDNs());

    // DOMAIN_SCOPE sends each operation to the directory of the domain that owns the DN instead of
    // to the catalog.
    DirectoryControls scope = flag("service.ad.forest.DOMAIN_SCOPE");
    String subOnly = "cn=SubOnly,dc=sub,dc=example,dc=com";
    assertEquals(0, forest.lookup(subOnly, null, scope).getCode());
    String added = "cn=Added,dc=sub,dc=example,dc=com";
    BasicAttributes attrs = new BasicAttributes("objectClass", "container");
    forest.add(added, attrs, scope);
    forest.modify(added, DirContext.ADD_ATTRIBUTE, new BasicAttributes("description", "d"), scope);
    assertEquals("d", sub.getEntry(added).getAttributeValue("description"));
    forest.delete(added, scope);
    assertNull(sub.getEntry(added));
    // The added entry was written to sub and never to the catalog.
    assertNull(catalog.getEntry(added));

    // A DN outside every domain of the forest fails with code 121.
    assertEquals(121, assertThrows(DirectoryServiceException.class,
        () -> forest.lookup("cn=x,dc=other,dc=org", null, scope)).getDirectoryResponse().getCode());

    // DOMAIN_INIT_LIST connects the listed domain at startup, and its result is kept under the
    // domain's name.
    controls.add("service.ad.forest.DOMAIN_INIT_LIST", new String[] {"sub.example.com"});
    assertEquals(0, new DirectoryService(controls).connect().getResponse("sub.example.com")
        .getCode());
  }

  @Test
  void forestPasswordChangesGoToTheUsersDomain() throws Exception {
    String domainBase = "dc=sub,dc=example,dc=com";
    // Ivo exists in both catalog and sub; the password change must reach sub's entry.
    catalog.add(user("Ivo", domainBase, "ivo@sub.example.com", 0, 512));
    sub.add(user("Ivo", domainBase, "ivo@sub.example.com", 0, 512));
    DirectoryControls controls = controls("ad://example.com:" + catalog.getListenPort());
    controls.add("service.ad-domain.PORT", sub.getListenPort());
    LoginHelper forest = connected(controls).getLoginHelper();
    assertEquals(0, forest.updatePassword(new Credential("ivo@sub.example.com",
        "secret".toCharArray(), "changed7".toCharArray(), false)).getCode());
    assertEquals("changed7", sub.getEntry("cn=Ivo," + domainBase).getAttributeValue("userPassword"));
    LoginHelper domain =
        connected(controls("ad-domain://sub.example.com:" + sub.getListenPort())).getLoginHelper();
    // A domain service opened directly confirms that the old password fails and the new one works.
    assertThrows(AuthenticationException.class, () -> domain.authenticate(user("ivo", "secret")));
    assertEquals(0, domain.authenticate(user("ivo", "changed7")).getCode());
  }

  @Test
  void activeDirectoryUsers() throws Exception {
    DirectoryControls controls = controls("ad-domain://example.com:" + dc.getListenPort());
    controls.add("service.HOST_WHITE_LIST", new String[] {"127.0.0.1"});
    // The map sends the CORP suffix and any other suffix (*) to example.com, so all four forms of
    // the name below resolve to jdoe.
    controls.add("auth.ad.USER_SUFFIX_MAP", new String[] {"CORP=example.com", "*=example.com"});
    // ${name} is filled in with the mapped principal name.
    controls.add("auth.ad.DOMAIN_USER_ID_FILTER", "(userPrincipalName=${name})");
    LoginHelper helper = connected(controls).getLoginHelper();
    for (String name : new String[] {"jdoe@example.com", "jdoe@CORP", "jdoe@anywhere", "jdoe"}) {
      assertEquals(JDOE, helper.authenticate(user(name, "secret")).getResultData("result.AUTH_DN"));
    }

    DirectoryControls policy = flag("auth.CHECK_PWD_POLICY");
    // Expiring's password was set 23 h ago against a one-day maximum, so about 3600 s remain,
    // under the 7200 s warning threshold; the warning holds the seconds left.
    policy.add("auth.PWD_EXPIRY_WARNING_THRESHOLD", 7200);
    DirectoryResponse warned = helper.authenticate(user("expiring", "secret"), policy);
    assertTrue(((Number) warned.getResponse("response.PWDPOLICY")
        .getResultData("response.PWDPOLICY")).longValue() <= 3600);
    assertNull(helper.authenticate(user("never", "secret"), policy).getResponse("response.PWDPOLICY"));
    // With a failure threshold of 7200 as well, the roughly 3600 s left make the login fail with
    // code 213.
    policy.add("auth.PWD_EXPIRY_FAILURE_THRESHOLD", 7200);
    assertEquals(213, assertThrows(PasswordChangeRequiredException.class,
        () -> helper.authenticate(user("expiring", "secret"), policy)).getDirectoryResponse()
        .getCode());

    // The short name twin matches both Twin entries.
    assertThrows(AmbiguousLoginException.class, () -> helper.authenticate(user("twin", "secret")));
    // The full UPN picks out one Twin, so only the entry under Users changes.
    assertEquals(0, helper.updatePassword(new Credential("twin@example.com", "secret".toCharArray(),
        "changed9".toCharArray(), false)).getCode());
    assertEquals("changed9", dc.getEntry("cn=Twin," + USERS).getAttributeValue("userPassword"));
    assertEquals("secret",
        dc.getEntry("cn=Twin,ou=Other,dc=example,dc=com").getAttributeValue("userPassword"));
    assertEquals(0, helper.authenticate(user("twin@example.com", "changed9")).getCode());
  }

  @Test
  void membershipThroughTokenGroups() throws Exception {
    DirectoryControls controls = controls("ad-domain://example.com:" + dc.getListenPort());
    controls.add("service.HOST_WHITE_LIST", new String[] {"127.0.0.1"});
    QueryHelper helper = connected(controls).getQueryHelper();
    String staff = "cn=Staff," + USERS;
    // Staff has no member attribute, so membership is only found when USE_TOKEN_GROUPS matches
    // jdoe's tokenGroups SID 2001 against Staff's objectSid.
    assertFalse(helper.isMemberOf(JDOE, staff, new DirectoryControls()));
    DirectoryControls tokens = flag("search.USE_TOKEN_GROUPS");
    assertTrue(helper.isMemberOf(JDOE, staff, tokens));
    assertFalse(helper.isMemberOf(JDOE, "cn=Admins," + USERS, tokens));
  }

  @Test
  void netlogonParserReadsEachPayloadFromItsStart() throws Exception {
    // header, seven empty names, then the client's site
    byte[] payload = new byte[24 + 7 + 6];
    payload[31] = 4;
    System.arraycopy("Site".getBytes(), 0, payload, 32, 4);
    NetlogonParser parser = new NetlogonParser();
    assertEquals("Site", parser.parse(payload, new DirectoryControls()).getClientSiteName());
    // A second parse must give the same site, so the parser carries no read position from one call
    // to the next.
    assertEquals("Site", parser.parse(payload, new DirectoryControls()).getClientSiteName());
  }

  @Test
  void whiteListedServersAreListedOnceAndSitesNeedNetlogon() throws Exception {
    String url = "ad-domain://example.com:" + dc.getListenPort();
    DirectoryControls controls = controls(url);
    controls.add("service.HOST_WHITE_LIST", new String[] {"127.0.0.1"});
    DirectoryService service = connected(controls);
    // Reconnecting must not list the white-listed server a second time.
    service.disconnect();
    service.connect();
    assertEquals(List.of("127.0.0.1:" + dc.getListenPort()),
        ServiceHandler.getServersForService(url));

    // a directory whose root has no netlogon is refused, not failed on
    InMemoryDirectoryServer plain = TestDirectory.start(new InMemoryOperationInterceptor() {
      @Override
      public void processSearchRequest(InMemoryInterceptedSearchRequest request)
          throws LDAPException {
        // Searches at the root get an entry with no attributes, so there is no netlogon value to
        // read.
        if (request.getRequest().getBaseDN().isEmpty()) {
          request.sendSearchEntry(new Entry(""));
        }
      }
    });
    try {
      // A plain LDAP service built straight from its URI, without DirectoryService around it.
      GenericDirectoryService ldap =
          ServiceType.create(new ServiceURI(TestDirectory.url(plain)), new DirectoryControls());
      ldap.connect(new DirectoryControls());
      assertThrows(DirectoryServiceException.class,
          () -> new SiteAgent(ldap).detectClientSiteName(new DirectoryControls()));
    } finally {
      plain.shutDown(true);
    }
  }
}
