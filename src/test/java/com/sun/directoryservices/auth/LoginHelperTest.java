/*
 * Exercises login through a connected service's LoginHelper against one in-memory server with a
 * policy interceptor and one without. The interceptor lets a test give any entry an account state.
 * The second server holds a duplicate of the seeded user and a user found only there. Each helper
 * builds a fresh DirectoryService from controls, connects it and takes its login helper, and code
 * asserts the exception type and returns the response code it carries. POLICY and the users added
 * by newUser persist for the whole class, so every test adds users under uids no other test uses.
 */
package com.sun.directoryservices.auth;

import static com.sun.sgd.testsupport.TestDirectory.BASE;
import static com.sun.sgd.testsupport.TestDirectory.addUser;
import static com.sun.sgd.testsupport.TestDirectory.controls;
import static com.sun.sgd.testsupport.TestDirectory.url;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.sgd.testsupport.PolicyInterceptor;
import com.sun.sgd.testsupport.TestDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginHelperTest {

  /**
   * Handed to the first server at start and shared by every test; newUser records per-DN states in
   * it, and passwordPolicyAnswers reads the request control OIDs it has collected.
   */
  private static final PolicyInterceptor POLICY = new PolicyInterceptor();
  private static InMemoryDirectoryServer server;
  private static InMemoryDirectoryServer other;

  @BeforeAll
  static void start() throws Exception {
    server = TestDirectory.start(POLICY);
    other = TestDirectory.start();
    // Same uid as the seeded user but under ou=Groups, so a user search over the whole base of
    // this server finds two entries, which twoMatchingEntriesAreAmbiguous needs.
    other.add("dn: uid=jdoe,ou=Groups," + BASE, "objectClass: inetOrgPerson", "uid: jdoe",
        "cn: Other", "sn: Other", "userPassword: secret1");
    // Present only on the second server; firstServiceThatAcceptsTheUserWins expects its login to
    // report that server's URL as the service id.
    addUser(other, "elsewhere", "secret3");
  }

  @AfterAll
  static void stop() {
    // The true argument also closes client connections still open, since the tests never
    // disconnect the services they create.
    server.shutDown(true);
    other.shutDown(true);
  }

  private static LoginHelper helper(DirectoryControls controls) throws Exception {
    // Every call makes and connects a new service, so no login helper is shared between tests;
    // only the server data and POLICY carry over.
    DirectoryService service = new DirectoryService(controls);
    service.connect();
    return service.getLoginHelper();
  }

  private static LoginHelper helper() throws Exception {
    return helper(controls(url(server)));
  }

  private static LoginHelper policyHelper() throws Exception {
    DirectoryControls controls = controls(url(server));
    // Same as helper() plus auth.CHECK_PWD_POLICY; passwordPolicyAnswers shows that with it the
    // bind request carries the BEHERA control.
    controls.add("auth.CHECK_PWD_POLICY", Boolean.TRUE);
    return helper(controls);
  }

  private static Credential user(String name, String password) {
    // The third argument is false here for short names; logsInWithABind passes true together with
    // a full DN.
    return new Credential(name, password.toCharArray(), false);
  }

  private static int code(Class<? extends AuthenticationException> type, LoginHelper helper,
      Credential credential) {
    // Fails the test if authenticate returns normally or throws another type; otherwise returns
    // the code of the DirectoryResponse held by the exception.
    return assertThrows(type, () -> helper.authenticate(credential)).getDirectoryResponse()
        .getCode();
  }

  private static String newUser(String uid, String state) throws Exception {
    // All new users share the password "secret", and adding the same uid twice to the shared
    // server would fail, so each uid is used once per run.
    addUser(server, uid, "secret");
    String dn = "uid=" + uid + ",ou=People," + BASE;
    // With a null state the entry gets no policy state and binds as an ordinary account, as
    // updatesPasswordsAsUserOrAsService uses it.
    if (state != null) {
      POLICY.set(dn, state);
    }
    return dn;
  }

  @Test
  void logsInWithABind() throws Exception {
    LoginHelper helper = helper();
    DirectoryResponse response = helper.authenticate(user("jdoe", "secret1"));
    assertEquals(0, response.getCode());
    // result.AUTH_DN shows the short name was resolved by search to the full DN under ou=People
    // before the bind.
    assertEquals("uid=jdoe,ou=People," + BASE, response.getResultData("result.AUTH_DN"));
    assertEquals(0, helper.authenticate(
        new Credential("uid=asmith,ou=People," + BASE, "secret2".toCharArray(), true)).getCode());

    // Failure codes pinned here: 49 for a wrong password, 214 for an empty one and 207 for a name
    // no entry matches, all as AuthenticationException.
    assertEquals(49, code(AuthenticationException.class, helper, user("jdoe", "wrong")));
    assertEquals(214, code(AuthenticationException.class, helper, user("jdoe", "")));
    assertEquals(207, code(AuthenticationException.class, helper, user("nobody", "x")));
  }

  @Test
  void callersControlsBeatTheUserManagersDefaults() throws Exception {
    server.add("dn: uid=mkowalski,ou=People," + BASE, "objectClass: inetOrgPerson",
        "uid: mkowalski", "cn: M", "sn: K", "mail: m.kowalski@example.com", "userPassword: secret");
    DirectoryControls controls = controls(url(server));
    // The caller's list adds a filter on mail, and the login by mail address below succeeds with
    // it, so the list from the controls is the one the search uses.
    controls.add("auth.USER_ID_FILTER", new String[] {"(uid=${user})", "(mail=${name})"});
    assertEquals(0, helper(controls).authenticate(user("m.kowalski@example.com", "secret"))
        .getCode());
  }

  @Test
  void twoMatchingEntriesAreAmbiguous() throws Exception {
    // URL written out with the second server's port and BASE; both entries with that uid match,
    // giving AmbiguousLoginException with 208.
    LoginHelper helper = helper(controls("ldap://127.0.0.1:" + other.getListenPort() + "/" + BASE));
    assertEquals(208, code(AmbiguousLoginException.class, helper, user("jdoe", "secret1")));
  }

  @Test
  void firstServiceThatAcceptsTheUserWins() throws Exception {
    String otherUrl = url(other);
    // Order matters: the first server does not hold the user who exists only on the second, so
    // that login reports the second URL, while a user on both is answered by the first.
    LoginHelper helper = helper(controls(url(server), otherUrl));
    assertEquals(otherUrl, helper.authenticate(user("elsewhere", "secret3"))
        .getResultData("response.SERVICE_ID"));
    assertEquals(url(server), helper.authenticate(user("asmith", "secret2"))
        .getResultData("response.SERVICE_ID"));
  }

  @Test
  void searchesForAUserWithoutPassword() throws Exception {
    // A null password asks only for the name lookup; result.USERSEARCH_DN is an array of every
    // matching DN, here one.
    DirectoryResponse response = helper().searchForUser(new Credential("asmith", null, false));
    assertArrayEquals(new String[] {"uid=asmith,ou=People," + BASE},
        (String[]) response.getResultData("result.USERSEARCH_DN"));
  }

  @Test
  void logsInWithACompare() throws Exception {
    // The compare@ prefix on the URL selects login by compare; a wrong password still gives 49,
    // the same code as a failed bind.
    LoginHelper helper = helper(controls("compare@" + url(server)));
    assertEquals(0, helper.authenticate(user("asmith", "secret2")).getCode());
    assertEquals(49, code(AuthenticationException.class, helper, user("asmith", "wrong")));
  }

  @Test
  void passwordPolicyAnswers() throws Exception {
    LoginHelper helper = policyHelper();
    // This login is run only so that the server sees a request whose controls can be checked.
    helper.authenticate(user("jdoe", "secret1"));
    assertTrue(POLICY.requestControls.contains(PolicyInterceptor.BEHERA));

    newUser("expired1", "expired");
    newUser("expired2", "expired");
    // Two expired users so the second can check, with assertSame, that the exception returns the
    // very Credential object passed in.
    Credential second = user("expired2", "secret");
    assertEquals(209, code(PasswordChangeRequiredException.class, helper, user("expired1", "secret")));
    PasswordChangeRequiredException expired =
        assertThrows(PasswordChangeRequiredException.class, () -> helper.authenticate(second));
    assertSame(second, expired.getAuthCredential());

    newUser("locked", "locked");
    // A locked account throws a plain AuthenticationException, while reset and grace states give
    // PasswordChangeRequiredException with 211 and 205.
    assertEquals(210, code(AuthenticationException.class, helper, user("locked", "secret")));
    newUser("reset", "reset");
    assertEquals(211, code(PasswordChangeRequiredException.class, helper, user("reset", "secret")));
    newUser("grace", "grace");
    assertEquals(205, code(PasswordChangeRequiredException.class, helper, user("grace", "secret")));

    newUser("expiring", "expiring");
    // The login succeeds, and the warning rides on a nested response under PWDPOLICY holding 3600.
    DirectoryResponse warned = helper.authenticate(user("expiring", "secret"));
    assertEquals(3600, ((Number) warned.getResponse(DirectoryResponse.PWDPOLICY)
        .getResultData(DirectoryResponse.PWDPOLICY)).intValue());
    // A per-call threshold of 7200 against the warning value 3600 turns the same successful login
    // into PasswordChangeRequiredException with 213.
    DirectoryControls threshold = new DirectoryControls();
    threshold.add("auth.PWD_EXPIRY_FAILURE_THRESHOLD", 7200);
    assertEquals(213, assertThrows(PasswordChangeRequiredException.class,
        () -> helper.authenticate(user("expiring", "secret"), threshold))
        .getDirectoryResponse().getCode());
  }

  @Test
  void errorMapsTellLockedAndExpiredAccounts() throws Exception {
    // No CHECK_PWD_POLICY here, yet these states still give 210 and 212, so they are read without
    // the policy control.
    LoginHelper helper = helper();
    newUser("adlocked", "ad-locked");
    assertEquals(210, code(AuthenticationException.class, helper, user("adlocked", "secret")));
    newUser("adexpired", "ad-expired");
    assertEquals(212, code(PasswordChangeRequiredException.class, helper, user("adexpired", "secret")));
  }

  @Test
  void mustChangeAnswerThenChangesAndLogsIn() throws Exception {
    LoginHelper helper = policyHelper();
    newUser("mustchange", "reset");
    assertEquals(211, code(PasswordChangeRequiredException.class, helper, user("mustchange", "secret")));

    // The four-argument Credential carries the old and the new password;
    // auth.PASSWORD_CHANGE_REQUIRED in the call's controls makes authenticate change the password
    // and then log in.
    Credential changing =
        new Credential("mustchange", "secret".toCharArray(), "changed1".toCharArray(), false);
    DirectoryControls change = new DirectoryControls();
    change.add("auth.PASSWORD_CHANGE_REQUIRED", Boolean.TRUE);
    DirectoryResponse response = helper.authenticate(changing, change);
    assertEquals(0, response.getCode());
    // The password change is reported as a nested response under response.PWDUPDATE.
    assertEquals(0, response.getResponse("response.PWDUPDATE").getCode());
    // The old password array still reads "secret" after the call, so authenticate leaves the
    // caller's array as it was.
    assertEquals("secret", new String(changing.getOldPassword()));
    assertEquals(0, helper.authenticate(user("mustchange", "changed1")).getCode());
    assertEquals(49, code(AuthenticationException.class, helper, user("mustchange", "secret")));
  }

  @Test
  void updatesPasswordsAsUserOrAsService() throws Exception {
    LoginHelper helper = policyHelper();
    newUser("changer", null);
    Credential own = new Credential("changer", "secret".toCharArray(), "second1".toCharArray(), false);
    // The default update mode changes the password as the user; below, ldapadmin mode does it
    // through the service, and each time only the new password binds.
    assertEquals(0, helper.updatePassword(own).getCode());
    assertEquals(0, helper.authenticate(user("changer", "second1")).getCode());
    assertEquals(49, code(AuthenticationException.class, helper, user("changer", "secret")));

    DirectoryControls admin = new DirectoryControls();
    admin.add("auth.PASSWORD_UPDATE_MODE", "ldapadmin");
    assertEquals(0, helper.updatePassword(
        new Credential("changer", "second1".toCharArray(), "third11".toCharArray(), false), admin)
        .getCode());
    assertEquals(0, helper.authenticate(user("changer", "third11")).getCode());
    assertEquals(49, code(AuthenticationException.class, helper, user("changer", "second1")));

    // A three-character new password is refused with PasswordUpdateException and code 318.
    assertEquals(318, assertThrows(PasswordUpdateException.class, () -> helper.updatePassword(
        new Credential("changer", "third11".toCharArray(), "abc".toCharArray(), false)))
        .getDirectoryResponse().getCode());
  }
}
