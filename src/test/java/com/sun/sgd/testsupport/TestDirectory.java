package com.sun.sgd.testsupport;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.sgd.stubs.LocalDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

/**
 * Test servers: the local directory stand-in (stubs/directory.ldif) on 127.0.0.1, and services
 * built on it.
 */
public final class TestDirectory {

  public static final String BASE = LocalDirectory.BASE_DN;

  private TestDirectory() {
  }

  public static InMemoryDirectoryServer start() throws Exception {
    return LocalDirectory.start(0, "stubs/directory.ldif");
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
    service.connect();
    return service;
  }
}
