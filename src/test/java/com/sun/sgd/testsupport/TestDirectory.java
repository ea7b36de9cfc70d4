package com.sun.sgd.testsupport;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.sgd.stubs.LocalDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

import java.net.InetAddress;

/**
 * Test servers: the local directory stand-in (stubs/directory.ldif) on 127.0.0.1, and services
 * built on it.
 */
public final class TestDirectory {

  public static final String BASE = LocalDirectory.BASE_DN;

  private TestDirectory() {
  }

  /** A server configuration on 127.0.0.1 with the given interceptors. */
  public static InMemoryDirectoryServerConfig config(InMemoryOperationInterceptor... interceptors)
      throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    // Port 0 lets the server take a free port when it starts listening; url reads the real port
    // back through getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getByName("127.0.0.1"), 0, null));
    for (InMemoryOperationInterceptor interceptor : interceptors) {
      config.addInMemoryOperationInterceptor(interceptor);
    }
    return config;
  }

  /** A server with the entries of stubs/directory.ldif. */
  public static InMemoryDirectoryServer start(InMemoryDirectoryServerConfig config)
      throws Exception {
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    // true clears existing entries before the import. The path is relative, so it resolves against
    // the working directory of the test run.
    server.importFromLDIF(true, "stubs/directory.ldif");
    server.startListening();
    return server;
  }

  public static InMemoryDirectoryServer start(InMemoryOperationInterceptor... interceptors)
      throws Exception {
    return start(config(interceptors));
  }

  /** Adds a person under ou=People with the given uid and password. */
  public static void addUser(InMemoryDirectoryServer server, String uid, String password)
      throws Exception {
    // Fails with an LDAPException when an entry with that uid already exists under ou=People. The
    // password is stored as given.
    server.add("dn: uid=" + uid + ",ou=People," + BASE, "objectClass: inetOrgPerson",
        "uid: " + uid, "cn: " + uid, "sn: " + uid, "userPassword: " + password);
  }

  public static String url(InMemoryDirectoryServer server) {
    return "ldap://127.0.0.1:" + server.getListenPort() + "/" + BASE;
  }

  public static DirectoryControls controls(String... urls) {
    DirectoryControls controls = new DirectoryControls();
    controls.add("service.SERVICE_URLS", urls);
    return controls;
  }

  public static DirectoryService service(String... urls) throws Exception {
    return new DirectoryService(controls(urls));
  }

  public static DirectoryService connected(String... urls) throws Exception {
    DirectoryService service = service(urls);
    // connect runs before the service is returned, so a failure to reach the servers shows up here
    // rather than in the test's first operation.
    service.connect();
    return service;
  }
}
