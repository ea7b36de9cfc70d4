/*
 * Exercises the library's Kerberos paths against an MIT realm and an in-memory LDAP server that
 * accepts GSSAPI binds. It covers user logins with the kerb mode override, service binds by
 * password or keytab, the auth-only mode, rereading krb5.conf, and password changes by kpasswd and
 * by the ttakpasswd helper. start builds the shared realm, principals and directory once; each
 * test makes its own services.
 */
package com.sun.directoryservices.auth;

import static com.sun.sgd.testsupport.TestDirectory.BASE;
import static com.sun.sgd.testsupport.TestDirectory.addUser;
import static com.sun.sgd.testsupport.TestDirectory.controls;
import static com.sun.sgd.testsupport.TestDirectory.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ReinitKerberosConfig;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.sgd.directoryservices.core.connect.KerberizedConnection;
import com.sun.sgd.testsupport.GssapiBindHandler;
import com.sun.sgd.testsupport.KerberosRealm;
import com.sun.sgd.testsupport.TestDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.nio.file.Path;

import javax.naming.directory.Attributes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kerberos logins, Kerberized connections and kpasswd/ttakpasswd changes against an MIT realm. */
class KerberosTest {

  private static KerberosRealm realm;
  private static InMemoryDirectoryServer server;
  private static Path serviceKeytab;

  @BeforeAll
  static void start() throws Exception {
    // Skips every test when the MIT Kerberos tools are missing, before anything is started.
    assumeTrue(KerberosRealm.available(), "MIT Kerberos (krb5-kdc, krb5-admin-server, krb5-user)");
    realm = KerberosRealm.start();
    // Points this JVM's Kerberos at the realm's config; it is set before any login so the first
    // login reads it.
    System.setProperty("java.security.krb5.conf", realm.krb5Conf.toString());
    realm.admin("addprinc -pw secret1 jdoe");
    // expired has a password expiry that has already passed, and revoked may not get tickets;
    // logsInWithKerberos checks the codes these two give.
    realm.admin("addprinc -pw secret -pwexpire 2000-01-01 expired");
    realm.admin("addprinc -pw secret -allow_tix revoked");
    // ldapsvc is the principal that the Kerberized service connections bind as, with password
    // svcpass.
    realm.admin("addprinc -pw svcpass ldapsvc");
    // Keytab for principal keytabsvc, read by the keytab login in connectsWithKerberos.
    serviceKeytab = realm.keytab("keytabsvc");
    InMemoryDirectoryServerConfig config = TestDirectory.config();
    config.addSASLBindHandler(new GssapiBindHandler(realm.keytab("ldap/127.0.0.1"), BASE));
    server = TestDirectory.start(config);
    for (String uid : new String[] {"expired", "revoked", "changer1", "changer2"}) {
      // Directory entries for the Kerberos users. Their LDAP password is never used, since these
      // logins go through Kerberos; changer1 and changer2 get their principals in their own tests.
      addUser(server, uid, "unused");
    }
  }

  @AfterAll
  static void stop() throws Exception {
    // server is null when start returned early, as when the assumption failed, and then nothing is
    // stopped.
    if (server != null) {
      server.shutDown(true);
      realm.stop();
    }
  }

  private static LoginHelper helper(DirectoryControls controls) throws Exception {
    DirectoryService service = new DirectoryService(controls);
    service.connect();
    return service.getLoginHelper();
  }

  private static DirectoryControls kerberized(String password) {
    // The kerb@ prefix on the URL makes the service bind with Kerberos, as ldapsvc with the given
    // password.
    DirectoryControls controls = controls("kerb@" + url(server));
    controls.add("service.AUTHENTICATION_CREDENTIALS",
        new Credential("ldapsvc", password.toCharArray(), false));
    return controls;
  }

  private static DirectoryControls kerb() {
    DirectoryControls controls = new DirectoryControls();
    // Per-call controls that force Kerberos for one authenticate call on a helper whose service
    // does not otherwise use it.
    controls.add("core.auth.MODE_OVERRIDE", "kerb");
    return controls;
  }

  private static int code(Class<? extends DirectoryServiceException> type, LoginHelper helper,
      String name, String password) {
    // Asserts the exception type and returns its response code, so each case reads as one number.
    return assertThrows(type, () -> helper.authenticate(
        new Credential(name, password.toCharArray(), false), kerb()))
        .getDirectoryResponse().getCode();
  }

  @Test
  void logsInWithKerberos() throws Exception {
    LoginHelper helper = helper(controls(url(server)));
    assertEquals("uid=jdoe,ou=People," + BASE, helper.authenticate(
        new Credential("jdoe", "secret1".toCharArray(), false), kerb())
        .getResultData("result.AUTH_DN"));
    // Traced codes: a wrong password gives 49, an expired one gives 212 as
    // PasswordChangeRequiredException, and the principal without tickets gives 210.
    assertEquals(49, code(AuthenticationException.class, helper, "jdoe", "wrong"));
    assertEquals(212, code(PasswordChangeRequiredException.class, helper, "expired", "secret"));
    assertEquals(210, code(AuthenticationException.class, helper, "revoked", "secret"));
  }

  @Test
  void connectsWithKerberos() throws Exception {
    DirectoryService service = new DirectoryService(kerberized("svcpass"));
    assertEquals(0, service.connect().getCode());
    // The lookup name omits BASE, and the entry is still found.
    assertEquals("John Doe", ((Attributes) service.lookup("uid=jdoe,ou=People")
        .getResultData("result.LOOKUP")).get("cn").get());
    assertEquals(0, service.getLoginHelper().authenticate(
        new Credential("jdoe", "secret1".toCharArray(), false)).getCode());

    // A wrong service password makes connect fail with code 117.
    assertEquals(117, assertThrows(DirectoryServiceException.class,
        () -> new DirectoryService(kerberized("wrong")).connect()).getDirectoryResponse().getCode());

    DirectoryControls confidential = kerberized("svcpass");
    confidential.add("service.KRB_SECURITY_LEVEL", "auth-conf");
    // auth-conf asks for confidentiality and fails against this server, while plain auth connects.
    assertThrows(DirectoryServiceException.class, () -> new DirectoryService(confidential).connect());
    DirectoryControls authOnly = kerberized("svcpass");
    authOnly.add("service.KRB_SECURITY_LEVEL", "auth");
    assertEquals(0, new DirectoryService(authOnly).connect().getCode());

    DirectoryControls keytab = kerberized("not the password");
    // APP_NAME names a login configuration, and the auth.krb.AdminLogin.option. controls become
    // its options. With useKeyTab and doNotPrompt the keytab principal logs in, so the wrong
    // password in the credential has no effect.
    keytab.add("auth.krb.APP_NAME", "AdminLogin");
    String option = "auth.krb.AdminLogin.option.";
    keytab.add(option + "useKeyTab", "true");
    keytab.add(option + "keyTab", serviceKeytab.toString());
    keytab.add(option + "principal", "keytabsvc@" + KerberosRealm.REALM);
    keytab.add(option + "doNotPrompt", "true");
    assertEquals(0, new DirectoryService(keytab).connect().getCode());
  }

  @Test
  void authOnlyServicesLogInWithoutAnLdapBind() throws Exception {
    DirectoryControls controls = kerberized("svcpass");
    // KRB_AUTH_ONLY connects on the Kerberos login alone, and afterwards the service credential
    // carries the principals attribute.
    controls.add("service.KRB_AUTH_ONLY", Boolean.TRUE);
    assertEquals(0, new DirectoryService(controls).connect().getCode());
    assertNotNull(((Credential) controls.getValue("service.AUTHENTICATION_CREDENTIALS", 0))
        .getSystemAttribute(KerberizedConnection.PRINCIPALS_ATTRIBUTE));
    DirectoryControls wrong = kerberized("wrong");
    wrong.add("service.KRB_AUTH_ONLY", Boolean.TRUE);
    assertEquals(117, assertThrows(DirectoryServiceException.class,
        () -> new DirectoryService(wrong).connect()).getDirectoryResponse().getCode());
  }

  @Test
  void reinitRereadsTheKerberosConfiguration() throws Exception {
    LoginHelper helper = helper(controls(url(server)));
    Credential jdoe = new Credential("jdoe", "secret1".toCharArray(), false);
    // A first login sets Kerberos up from the good file before it is rewritten.
    helper.authenticate(jdoe, kerb());
    DirectoryService service = new DirectoryService(kerberized("svcpass"));
    try {
      // Writes a file whose KDC port is 1 instead of realm.kdcPort(), so after the reinit the
      // service's connect fails.
      realm.writeKrb5Conf(1);
      service.extendedOperation(new ReinitKerberosConfig());
      assertThrows(DirectoryServiceException.class, service::connect);
      realm.writeKrb5Conf(realm.kdcPort());
      // With the file restored but no reinit done yet, the helper's login works again.
      assertEquals(0, helper.authenticate(jdoe, kerb()).getCode());
    } finally {
      // Restored and reread even when an assertion fails, so the final connect and later tests see
      // the real KDC.
      realm.writeKrb5Conf(realm.kdcPort());
      service.extendedOperation(new ReinitKerberosConfig());
    }
    assertEquals(0, service.connect().getCode());
  }

  @Test
  void changesPasswordsWithKpasswd() throws Exception {
    // Each password test makes its own principal, so a change never touches the passwords other
    // tests rely on.
    realm.admin("addprinc -pw before1 changer1");
    DirectoryControls controls = controls(url(server));
    // KPASSWD_ENV hands the realm's environment to the kpasswd run so that it finds this realm.
    controls.add("auth.password.KPASSWD_ENV", realm.environment());
    LoginHelper helper = helper(controls);
    DirectoryControls kpasswd = new DirectoryControls();
    kpasswd.add("auth.PASSWORD_UPDATE_MODE", "kpasswd");

    // A wrong old password makes the update fail with 322 and changes nothing, so the right old
    // password still works next.
    assertEquals(322, assertThrows(PasswordUpdateException.class, () -> helper.updatePassword(
        new Credential("changer1", "wrong".toCharArray(), "after11".toCharArray(), false),
        kpasswd)).getDirectoryResponse().getCode());
    assertEquals(0, helper.updatePassword(
        new Credential("changer1", "before1".toCharArray(), "after11".toCharArray(), false),
        kpasswd).getCode());
    // After the change only the new password logs in; the old one gets 49.
    assertEquals(0, helper.authenticate(
        new Credential("changer1", "after11".toCharArray(), false), kerb()).getCode());
    assertEquals(49, code(AuthenticationException.class, helper, "changer1", "before1"));
  }

  @Test
  void changesPasswordsWithTheTtakpasswdHelper() throws Exception {
    realm.admin("addprinc -pw before2 changer2");
    DirectoryControls controls = controls(url(server));
    // TTAKPASSWD_CMD names the helper program that is run, here a stub, and TTAKPASSWD_ENV gives
    // it the realm's environment.
    controls.add("auth.password.TTAKPASSWD_CMD", "stubs/ttakpasswd");
    controls.add("auth.password.TTAKPASSWD_ENV", realm.environment());
    LoginHelper helper = helper(controls);
    DirectoryControls ttak = new DirectoryControls();
    ttak.add("auth.PASSWORD_UPDATE_MODE", "ttakpasswd");

    // each refusal has a response of its own
    DirectoryResponse wrong = assertThrows(DirectoryServiceException.class, () -> helper.updatePassword(
        new Credential("changer2", "wrong".toCharArray(), "after22".toCharArray(), false),
        ttak)).getDirectoryResponse().getLastFailure(10);
    // The failure taken from the thrown response carries 322 for a wrong old password, as with
    // kpasswd.
    assertEquals(322, wrong.getCode());
    assertNotSame(wrong, assertThrows(DirectoryServiceException.class, () -> helper.updatePassword(
        new Credential("revoked", "wrong".toCharArray(), "after22".toCharArray(), false), ttak))
        .getDirectoryResponse().getLastFailure(10));

    // The right old password then changes it, and afterwards only the new password logs in.
    assertEquals(0, helper.updatePassword(
        new Credential("changer2", "before2".toCharArray(), "after22".toCharArray(), false),
        ttak).getCode());
    assertEquals(0, helper.authenticate(
        new Credential("changer2", "after22".toCharArray(), false), kerb()).getCode());
    assertEquals(49, code(AuthenticationException.class, helper, "changer2", "before2"));
  }
}
