package com.sun.sgd.testsupport;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.ResultCode;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Secure test servers: self-signed certificates for 127.0.0.1 made with the JDK's keytool, SSL
 * contexts on them, and in-memory LDAP servers with an LDAPS listener and a StartTLS listener,
 * both asking for the client's certificate. SASL EXTERNAL binds as the entry that the client
 * certificate's subject names.
 */
public final class TlsDirectory {

  /**
   * Used as the store password given to keytool and as the key password given to
   * KeyManagerFactory.init. Both work because keytool gives a PKCS12 key the store's password.
   */
  public static final char[] PASSWORD = "changeit".toCharArray();

  private TlsDirectory() {
  }

  /** A new key pair with a self-signed certificate for subject, in a PKCS12 store in dir. */
  public static KeyStore keyStore(Path dir, String name, String subject) throws Exception {
    Path file = dir.resolve(name + ".p12");
    Process keytool = new ProcessBuilder(
        Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", subject,
        "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", file.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed for " + subject);
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(file)) {
      store.load(in, PASSWORD);
    }
    return store;
  }

  /** A context presenting the key of own (none when null) and trusting the certificates of trusted. */
  public static SSLContext context(KeyStore own, KeyStore... trusted) throws Exception {
    KeyManager[] keys = null;
    if (own != null) {
      KeyManagerFactory keyFactory =
          KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyFactory.init(own, PASSWORD);
      keys = keyFactory.getKeyManagers();
    }
    KeyStore trust = KeyStore.getInstance("PKCS12");
    // Loading with null creates an empty store. It is filled with the certificate of every alias
    // of each trusted store, so only those certificates are trusted, not the JDK's default CAs.
    // Aliases are copied as they are, so two stores that use the same alias leave only the later
    // certificate.
    trust.load(null, null);
    for (KeyStore store : trusted) {
      for (String alias : Collections.list(store.aliases())) {
        trust.setCertificateEntry(alias, store.getCertificate(alias));
      }
    }
    TrustManagerFactory trustFactory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustFactory.init(trust);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys, trustFactory.getTrustManagers(), null);
    return context;
  }

  /** A server on 127.0.0.1 with listeners "ldaps" and "ldap" (StartTLS) using the context. */
  public static InMemoryDirectoryServer start(SSLContext context, ExternalBind external)
      throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(TestDirectory.BASE);
    InetAddress local = InetAddress.getByName("127.0.0.1");
    // Both listeners take port 0. The final true, false on each asks for a client certificate
    // without requiring one, so a client without a certificate still connects, but its SASL
    // EXTERNAL bind then fails.
    config.setListenerConfigs(
        InMemoryListenerConfig.createLDAPSConfig("ldaps", local, 0,
            context.getServerSocketFactory(), context.getSocketFactory(), true, false),
        InMemoryListenerConfig.createLDAPConfig("ldap", local, 0, context.getSocketFactory(),
            true, false));
    config.addSASLBindHandler(external);
    // TestDirectory.start imports the LDIF and starts listening, so an entry named by a
    // certificate subject must be in that LDIF or added afterwards.
    return TestDirectory.start(config);
  }

  /** SASL EXTERNAL: binds as the entry named by the subject of the client's certificate. */
  public static class ExternalBind extends InMemorySASLBindHandler {

    /** The DNs bound so far. */
    public final List<DN> bound = new CopyOnWriteArrayList<DN>();

    public String getSASLMechanismName() {
      return "EXTERNAL";
    }

    /**
     * bindDN and credentials are ignored; the identity comes only from the TLS session. The first
     * peer certificate is the client's own. Its subject in RFC 2253 form, such as
     * CN=alice,OU=People,DC=example,DC=com, must name an existing entry, otherwise the result is
     * INVALID_CREDENTIALS. Any exception becomes INAPPROPRIATE_AUTHENTICATION carrying the
     * exception text: for example, the cast fails on a connection without TLS, and
     * getPeerCertificates throws when the client sent no certificate.
     */
    public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
        ASN1OctetString credentials, List<Control> controls) {
      try {
        SSLSocket socket = (SSLSocket) handler.getClientConnection().getSocket();
        X509Certificate peer =
            (X509Certificate) socket.getSession().getPeerCertificates()[0];
        DN subject = new DN(peer.getSubjectX500Principal().getName());
        if (handler.getEntry(subject) == null) {
          return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, "no entry " + subject,
              null, null, null);
        }
        // Setting the authenticated DN makes later operations on this connection run as that
        // entry. The DN goes into bound only after this succeeds.
        handler.setAuthenticatedDN(subject);
        bound.add(subject);
        return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null);
      } catch (Exception e) {
        return new BindResult(messageID, ResultCode.INAPPROPRIATE_AUTHENTICATION, e.toString(),
            null, null, null);
      }
    }
  }
}
