/*
 * Starts a fresh in-memory server per test with a chosen vendor version string and no schema, then
 * connects a service with password policy checking on. Each test checks which user manager the
 * service picked, or how logins and password changes behave through that manager. start takes a
 * new PolicyInterceptor each time, so account states never leak between servers. connected is what
 * enables CHECK_PWD_POLICY, and userManager reads the manager out of the controls the service
 * keeps under the server's URL. Every server is shut down in finally so a failed assertion leaves
 * no listener open.
 */
package com.sun.directoryservices.auth;

import static com.sun.sgd.testsupport.TestDirectory.BASE;
import static com.sun.sgd.testsupport.TestDirectory.addUser;
import static com.sun.sgd.testsupport.TestDirectory.controls;
import static com.sun.sgd.testsupport.TestDirectory.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.sgd.directoryservices.core.auth.managers.OIDUserManager;
import com.sun.sgd.directoryservices.core.auth.managers.OpenDSUserManager;
import com.sun.sgd.directoryservices.core.auth.managers.StandardLDAPUserManager;
import com.sun.sgd.directoryservices.core.auth.managers.SunDSUserManager;
import com.sun.sgd.testsupport.PolicyInterceptor;
import com.sun.sgd.testsupport.TestDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import org.junit.jupiter.api.Test;

/** Logins against servers of each vendor, through the user manager the server's version selects. */
class VendorLoginTest {

  private static InMemoryDirectoryServer start(String version, PolicyInterceptor policy)
      throws Exception {
    InMemoryDirectoryServerConfig config = TestDirectory.config(policy);
    // The server reports this string as its vendor version, and the tests expect the service to
    // choose its user manager from it at connect.
    config.setVendorVersion(version);
    // Without a schema the tests can add pwdPolicy subentries and attributes such as
    // orclpwdAlphaNumeric that the default schema would reject.
    config.setSchema(null);
    return TestDirectory.start(config);
  }

  private static DirectoryService connected(String url) throws Exception {
    DirectoryControls controls = controls(url);
    controls.add("auth.CHECK_PWD_POLICY", Boolean.TRUE);
    DirectoryService service = new DirectoryService(controls);
    service.connect();
    return service;
  }

  /** The user manager kept in the controls of the service, which are stored under its id. */
  private static Object userManager(DirectoryService service, String id) throws Exception {
    // The global control stored under the service id (the URL here) is itself a DirectoryControls;
    // the manager is the first value of core.auth.USER_MANAGER in it.
    return ((DirectoryControls) service.getGlobalControl(id).get())
        .getValue("core.auth.USER_MANAGER", 0);
  }

  private static int code(Class<? extends AuthenticationException> type, LoginHelper helper,
      String name, String password) {
    return assertThrows(type, () -> helper.authenticate(
        new Credential(name, password.toCharArray(), false))).getDirectoryResponse().getCode();
  }

  @Test
  void serverVersionChoosesTheUserManager() throws Exception {
    // Parallel arrays: versions[i] must select managers[i], and the first entry, the library's own
    // vendor name, maps to the standard manager.
    String[] versions = {"UnboundID LDAP SDK", "Sun-Directory-Server/7.0",
        "OpenDS Directory Server 2.2.0", "Oracle Internet Directory 11.1.1"};
    Class<?>[] managers = {StandardLDAPUserManager.class, SunDSUserManager.class,
        OpenDSUserManager.class, OIDUserManager.class};
    for (int i = 0; i < versions.length; i++) {
      InMemoryDirectoryServer server = start(versions[i], new PolicyInterceptor());
      try {
        DirectoryService service = connected(url(server));
        assertEquals(managers[i], userManager(service, url(server)).getClass());
        // Whatever the manager, a plain login of the seeded user must still succeed.
        assertEquals(0, service.getLoginHelper().authenticate(
            new Credential("jdoe", "secret1".toCharArray(), false)).getCode());
      } finally {
        server.shutDown(true);
      }
    }
  }

  @Test
  void openDSBindReadsExpiredAndExpiringControls() throws Exception {
    PolicyInterceptor policy = new PolicyInterceptor();
    InMemoryDirectoryServer server = start("OpenDS Directory Server 2.2.0", policy);
    try {
      addUser(server, "expired", "secret");
      // The two states are those for expiry sent the netscape way; the odsbind@ prefix below
      // selects the bind login that reads them.
      policy.set("uid=expired,ou=People," + BASE, "netscape-expired");
      addUser(server, "expiring", "secret");
      policy.set("uid=expiring,ou=People," + BASE, "netscape-expiring");
      LoginHelper helper = connected("odsbind@" + url(server)).getLoginHelper();

      assertEquals(0, helper.authenticate(
          new Credential("jdoe", "secret1".toCharArray(), false)).getCode());
      assertEquals(49, code(AuthenticationException.class, helper, "jdoe", "wrong"));
      // The expired account gives 212, and the expiring one logs in with 3600 in its nested
      // PWDPOLICY response.
      assertEquals(212, code(PasswordChangeRequiredException.class, helper, "expired", "secret"));
      DirectoryResponse warned =
          helper.authenticate(new Credential("expiring", "secret".toCharArray(), false));
      assertEquals(3600, ((Number) warned.getResponse("response.PWDPOLICY")
          .getResultData("response.PWDPOLICY")).intValue());
    } finally {
      server.shutDown(true);
    }
  }

  @Test
  void oracleDirectoryLoginsAndPasswordChanges() throws Exception {
    PolicyInterceptor policy = new PolicyInterceptor();
    InMemoryDirectoryServer server = start("Oracle Internet Directory 11.1.1", policy);
    try {
      // Policy subentry with pwdMinLength 8 and orclpwdAlphaNumeric 1; each user names it through
      // pwdPolicySubentry, so the password updates below are judged against it.
      server.add("dn: cn=pwdPolicy," + BASE, "objectClass: pwdPolicy", "cn: pwdPolicy",
          "pwdMinLength: 8", "orclpwdAlphaNumeric: 1");
      for (String uid : new String[] {"warned", "grace", "must", "changer"}) {
        server.add("dn: uid=" + uid + ",ou=People," + BASE, "objectClass: inetOrgPerson",
            "uid: " + uid, "cn: " + uid, "sn: " + uid, "userPassword: secret",
            "pwdPolicySubentry: cn=pwdPolicy," + BASE);
      }
      policy.set("uid=warned,ou=People," + BASE, "oid-warn");
      policy.set("uid=grace,ou=People," + BASE, "oid-grace");
      policy.set("uid=must,ou=People," + BASE, "oid-mustchange");
      LoginHelper helper = connected(url(server)).getLoginHelper();

      DirectoryResponse warned =
          helper.authenticate(new Credential("warned", "secret".toCharArray(), false));
      assertEquals(7200, ((Number) warned.getResponse("response.PWDPOLICY")
          .getResultData("response.PWDPOLICY")).intValue());
      // The warned login returns 7200 in PWDPOLICY and its request carried the control with this
      // OID.
      assertTrue(policy.requestControls.contains("2.16.840.1.113894.1.8.6"));
      // Grace gives 205 and the must-change state 212, both as PasswordChangeRequiredException,
      // while a wrong password stays at 49.
      assertEquals(205, code(PasswordChangeRequiredException.class, helper, "grace", "secret"));
      assertEquals(212, code(PasswordChangeRequiredException.class, helper, "must", "secret"));
      assertEquals(49, code(AuthenticationException.class, helper, "changer", "wrong"));

      // Each pair is a refused password and its expected code: four characters is under the length
      // of 8, nine letters carry no digit, and the empty password gets its own code.
      String[][] refused = {{"abc1", "318"}, {"abcdefghi", "329"}, {"", "314"}};
      for (String[] refusal : refused) {
        assertEquals(Integer.parseInt(refusal[1]), assertThrows(PasswordUpdateException.class,
            () -> helper.updatePassword(new Credential("changer", "secret".toCharArray(),
                refusal[0].toCharArray(), false))).getDirectoryResponse().getCode());
      }
      // After the refusals the old password is still "secret"; eight letters and a digit meet the
      // policy and then bind.
      assertEquals(0, helper.updatePassword(new Credential("changer", "secret".toCharArray(),
          "abcdefgh1".toCharArray(), false)).getCode());
      assertEquals(0, helper.authenticate(
          new Credential("changer", "abcdefgh1".toCharArray(), false)).getCode());
    } finally {
      server.shutDown(true);
    }
  }
}
