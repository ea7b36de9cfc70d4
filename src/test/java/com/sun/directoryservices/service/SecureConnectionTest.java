/*
 * Tests TLS connections to two in-memory servers: trusted has a certificate the client trusts,
 * untrusted one it does not, and both accept a client certificate. Setup replaces the JVM default
 * SSLContext with one holding the client key and trusting only the trusted server's certificate,
 * and restores the saved one afterwards. URL schemes choose plain LDAPS, OpenDS binds over LDAPS,
 * or certificate binds over StartTLS or LDAPS. The shared external recorder shows which DN a
 * certificate bind used.
 */
package com.sun.directoryservices.service;

import static com.sun.sgd.testsupport.TestDirectory.BASE;
import static com.sun.sgd.testsupport.TestDirectory.connected;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.LoginHelper;
import com.sun.sgd.testsupport.TestDirectory;
import com.sun.sgd.testsupport.TlsDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.DN;

import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecureConnectionTest {

  private static final String JDOE = "uid=jdoe,ou=People," + BASE;
  private static final String SERVICE = "uid=certsvc,ou=People," + BASE;

  private static SSLContext jvmDefault;
  /**
   * Only the trusted server records its external binds here; the untrusted one gets a recorder of
   * its own.
   */
  private static TlsDirectory.ExternalBind external = new TlsDirectory.ExternalBind();
  private static InMemoryDirectoryServer trusted;
  private static InMemoryDirectoryServer untrusted;

  @BeforeAll
  static void start() throws Exception {
    java.nio.file.Path dir = Files.createTempDirectory("tls");
    KeyStore server = TlsDirectory.keyStore(dir, "server", "CN=127.0.0.1");
    KeyStore stranger = TlsDirectory.keyStore(dir, "stranger", "CN=127.0.0.1");
    // The client certificate's subject is the certsvc entry's DN, which is the DN the external
    // bind reports.
    KeyStore client = TlsDirectory.keyStore(dir, "client", "UID=certsvc,OU=People,DC=example,DC=com");
    trusted = TlsDirectory.start(TlsDirectory.context(server, client), external);
    untrusted = TlsDirectory.start(TlsDirectory.context(stranger, client),
        new TlsDirectory.ExternalBind());
    // certsvc must exist on the trusted server so its certificate bind resolves to an entry; the
    // password given here is never used.
    TestDirectory.addUser(trusted, "certsvc", "unused");
    // the JVM's key and trust stores: the client's certificate, trusting the first server only
    jvmDefault = SSLContext.getDefault();
    SSLContext.setDefault(TlsDirectory.context(client, server));
  }

  @AfterAll
  static void stop() {
    // Restoring the saved default keeps later tests in the same JVM from picking up these keys.
    SSLContext.setDefault(jvmDefault);
    trusted.shutDown(true);
    untrusted.shutDown(true);
  }

  private static String url(String scheme, InMemoryDirectoryServer server, String listener) {
    // getListenPort takes a listener name because each server has separate ldap and ldaps
    // listeners.
    return scheme + "://127.0.0.1:" + server.getListenPort(listener) + "/" + BASE;
  }

  private static Credential credential(String password) {
    return new Credential("jdoe", password.toCharArray(), false);
  }

  @Test
  void ldapsToATrustedServerOnly() throws Exception {
    DirectoryService service = connected(url("ldaps", trusted, "ldaps"));
    assertEquals(0, service.lookup(JDOE).getCode());
    // The untrusted server's certificate fails the handshake, so no usable server is left.
    assertThrows(NoServerFoundException.class,
        () -> connected(url("ldaps", untrusted, "ldaps")));

    // OpenDS binds of the user over LDAPS
    LoginHelper openDS = connected(url("odsbind@ldaps", trusted, "ldaps")).getLoginHelper();
    assertEquals(JDOE, openDS.authenticate(credential("secret1")).getResultData("result.AUTH_DN"));
    // A wrong password gives code 49.
    assertEquals(49, assertThrows(AuthenticationException.class,
        () -> openDS.authenticate(credential("wrong"))).getDirectoryResponse().getCode());
  }

  /** The service binds with the client certificate; a user's login still checks the password. */
  private static void certificateBinds(String scheme, String listener) throws Exception {
    // Cleared so the assertion below sees only the binds made by this call.
    external.bound.clear();
    DirectoryService service = connected(url(scheme, trusted, listener));
    assertEquals(0, service.lookup(JDOE).getCode());
    // Exactly one external bind was made, as the DN from the client certificate.
    assertEquals(List.of(new DN(SERVICE)), external.bound);

    LoginHelper login = service.getLoginHelper();
    assertEquals(JDOE, login.authenticate(credential("secret1")).getResultData("result.AUTH_DN"));
    assertThrows(AuthenticationException.class, () -> login.authenticate(credential("wrong")));
  }

  @Test
  void clientCertificateOverStartTls() throws Exception {
    certificateBinds("cert@ldap", "ldap");
    // Over StartTLS the untrusted server fails with a ConnectionException with code 116, unlike
    // LDAPS, where it gives NoServerFoundException.
    ConnectionException failed = assertThrows(ConnectionException.class,
        () -> connected(url("cert@ldap", untrusted, "ldap")));
    assertEquals(116, failed.getDirectoryResponse().getCode());
  }

  @Test
  void clientCertificateOverLdaps() throws Exception {
    certificateBinds("cert@ldaps", "ldaps");
  }
}
