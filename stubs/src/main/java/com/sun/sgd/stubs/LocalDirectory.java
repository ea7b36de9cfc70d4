package com.sun.sgd.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

/**
 * Stand-in for a directory server: an UnboundID in-memory LDAP server on 127.0.0.1, loaded from an
 * LDIF file, for the library's example to run against.
 *
 * <p>Arguments: port (default 10389), LDIF file (default stubs/directory.ldif).
 */
public final class LocalDirectory {

  public static final String BASE_DN = "dc=example,dc=com";

  private LocalDirectory() {
  }

  /** Starts a server holding the LDIF's entries; port 0 takes a free port. */
  public static InMemoryDirectoryServer start(int port, String ldif) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getByName("127.0.0.1"), port, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.importFromLDIF(true, ldif);
    server.startListening();
    return server;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
    String ldif = args.length > 1 ? args[1] : "stubs/directory.ldif";
    InMemoryDirectoryServer server = start(port, ldif);
    System.out.println("Directory at ldap://127.0.0.1:" + server.getListenPort() + "/" + BASE_DN
        + " with " + server.countEntries() + " entries; stop it with Ctrl-C");
    Thread.currentThread().join();
  }
}
