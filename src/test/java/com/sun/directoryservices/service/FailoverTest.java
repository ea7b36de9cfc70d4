/*
 * Checks failover between two in-memory directory servers named together in one service URL. Each
 * server holds a marker entry whose description names the server that answered a lookup. The start
 * method attaches an access-log handler to server one only, so the connections list records each
 * CONNECT and DISCONNECT there; the black-list and idle tests compare against that list. Each test
 * builds its own service, and stop shuts both servers down afterwards. Lookups go through
 * answering, which skips the lookup cache so every call reaches a server.
 */
package com.sun.directoryservices.service;

import static com.sun.sgd.testsupport.TestDirectory.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ResetStateOp;
import com.sun.sgd.testsupport.TestDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FailoverTest {

  private InMemoryDirectoryServer one;
  private InMemoryDirectoryServer two;
  /** Connections opened and closed on server one. */
  private final List<String> connections = new CopyOnWriteArrayList<String>();

  @BeforeEach
  void start() throws Exception {
    InMemoryDirectoryServerConfig config = TestDirectory.config();
    config.setAccessLogHandler(new Handler() {
      public void publish(LogRecord record) {
        // Only connection lines count. The pattern matches a bracketed prefix followed by CONNECT
        // or DISCONNECT, and the replacement keeps just that word, so every entry is exactly
        // "CONNECT" or "DISCONNECT".
        if (record.getMessage().matches(".*\\] (DIS)?CONNECT .*")) {
          connections.add(record.getMessage().replaceAll(".*\\] (\\w+) .*", "$1"));
        }
      }

      public void flush() {
      }

      public void close() {
      }
    });
    // Only server one gets the logging config; server two starts with defaults, so its connections
    // are never recorded.
    one = TestDirectory.start(config);
    two = TestDirectory.start();
    // The same DN on both servers with different descriptions, so the description read back tells
    // which server answered.
    one.add("dn: cn=marker," + BASE, "objectClass: device", "cn: marker", "description: one");
    two.add("dn: cn=marker," + BASE, "objectClass: device", "cn: marker", "description: two");
  }

  @AfterEach
  void stop() {
    one.shutDown(true);
    two.shutDown(true);
  }

  /** Both servers in one URL; localhost is 127.0.0.1 under another name. */
  private String url() {
    // Bracketed ports list two hosts in one URL, and the first host, server one, is preferred
    // while it answers.
    return "ldap://127.0.0.1[" + one.getListenPort() + "],localhost[" + two.getListenPort() + "]/"
        + BASE;
  }

  /** The server that answers a lookup. */
  private static Object answering(DirectoryService service) throws Exception {
    // IGNORE_LOOKUPS_CACHE forces a fresh read; without it a cached marker from the previous
    // server could hide a failover.
    DirectoryControls fresh = new DirectoryControls();
    fresh.add("search.IGNORE_LOOKUPS_CACHE", Boolean.TRUE);
    // The LOOKUP result data is the entry's Attributes, and the first description value is "one"
    // or "two".
    return ((Attributes) service.lookup("cn=marker," + BASE, null, fresh)
        .getResultData("result.LOOKUP")).get("description").get();
  }

  @Test
  void failsOverAndResets() throws Exception {
    DirectoryService service = TestDirectory.connected(url());
    assertEquals("one", answering(service));
    one.shutDown(true);
    assertEquals("two", answering(service));

    // After server one restarts the service stays on two, because it does not go back to one on
    // its own.
    one.startListening();
    assertEquals("two", answering(service));
    // A ResetStateOp that returns code 0 makes the service try the servers in URL order again, so
    // the next lookup reaches one.
    assertEquals(0, service.extendedOperation(new ResetStateOp()).getCode());
    assertEquals("one", answering(service));

    DirectoryControls global = new DirectoryControls();
    global.add(ResetStateOp.GLOBAL_RESET, Boolean.TRUE);
    assertEquals(0, service.extendedOperation(new ResetStateOp(), global).getCode());
    assertEquals("one", answering(service));

    // With both servers down the lookup fails with NoServerFoundException, which carries code 109.
    one.shutDown(true);
    two.shutDown(true);
    assertEquals(109, assertThrows(NoServerFoundException.class, () -> answering(service))
        .getDirectoryResponse().getCode());
  }

  @Test
  void globalResetLeavesEveryServiceServing() throws Exception {
    // The service both lists each server's URL separately, while other names both servers in one
    // URL and is a separate service, so a global reset through both must not stop other.
    DirectoryService both = TestDirectory.connected(TestDirectory.url(one), TestDirectory.url(two));
    DirectoryService other = TestDirectory.connected(url());
    DirectoryControls global = new DirectoryControls();
    global.add(ResetStateOp.GLOBAL_RESET, Boolean.TRUE);
    assertEquals(0, both.extendedOperation(new ResetStateOp(), global).getCode());
    List<Object> answers = new ArrayList<Object>();
    // An object-scope search on the marker through both gives one result per server, in the order
    // the URLs were given.
    for (SearchResult result : both.search("cn=marker," + BASE, SearchControls.OBJECT_SCOPE,
        "(objectClass=*)", new String[] {"description"})) {
      answers.add(result.getAttributes().get("description").get());
    }
    assertEquals(List.of("one", "two"), answers);
    assertEquals("one", answering(other));
  }

  @Test
  void failsOverFromAServerThatStopsAnswering() throws Exception {
    // A listening socket that never speaks LDAP: connections wait in its backlog of 5 and get no
    // reply.
    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
      DirectoryControls controls = TestDirectory.controls("ldap://127.0.0.1,localhost["
          + two.getListenPort() + "]:" + silent.getLocalPort() + "/" + BASE);
      // OPERATION_TIMEOUT of 2 bounds the wait on the silent socket so the service can move on to
      // two.
      controls.add("service.OPERATION_TIMEOUT", 2);
      DirectoryService service = new DirectoryService(controls);
      assertEquals(0, service.connect().getCode());
      assertEquals("two", answering(service));
    }
    // a server that answers, then stops answering searches
    AtomicBoolean mute = new AtomicBoolean();
    // While mute is set, each search parks in a 10 ms loop, so the server keeps its connections
    // open but stops answering searches.
    InMemoryDirectoryServer stalling = TestDirectory.start(new InMemoryOperationInterceptor() {
      public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
        while (mute.get()) {
          LockSupport.parkNanos(10_000_000);
        }
      }
    });
    try {
      DirectoryControls controls = TestDirectory.controls("ldap://127.0.0.1["
          + stalling.getListenPort() + "],localhost[" + two.getListenPort() + "]/" + BASE);
      controls.add("service.OPERATION_TIMEOUT", 2);
      DirectoryService service = new DirectoryService(controls);
      // connect runs before muting, so the service first reaches the stalling server and has to
      // fail over mid-use.
      service.connect();
      mute.set(true);
      assertEquals("two", answering(service));
    } finally {
      // Unmuting before shutDown lets parked search threads leave their loop so the server can
      // stop.
      mute.set(false);
      stalling.shutDown(true);
    }
  }

  @Test
  void blackListAndCheckOfAllHosts() throws Exception {
    DirectoryControls controls = TestDirectory.controls(url());
    controls.add("service.HOST_BLACK_LIST", "127.0.0.1");
    DirectoryService service = new DirectoryService(controls);
    service.connect();
    assertEquals("two", answering(service));

    // With two down, CHECK_ALL_HOSTS still connects through one with code 0, and attaches a
    // CONNCHECK response with code 112.
    two.shutDown(true);
    DirectoryControls checked = TestDirectory.controls(url());
    checked.add("service.CHECK_ALL_HOSTS", Boolean.TRUE);
    // Cleared here so that only the checked service's connections to server one are counted.
    connections.clear();
    DirectoryResponse connected = new DirectoryService(checked).connect();
    assertEquals(0, connected.getCode());
    assertEquals(112, connected.getResponse("response.CONNCHECK").getCode());
    // the check's own connection is closed, the service's stays open
    for (int i = 0; i < 40 && !connections.contains("DISCONNECT"); i++) {
      Thread.sleep(50);
    }
    // Sorted because the order of the log lines is not fixed: two CONNECTs, for the check and the
    // service, and one DISCONNECT.
    assertEquals(List.of("CONNECT", "CONNECT", "DISCONNECT"), connections.stream().sorted().toList());
  }

  @Test
  void idleConnectionsClose() throws Exception {
    DirectoryControls controls = TestDirectory.controls(TestDirectory.url(one));
    // CONN_IDLE_TIMEOUT of 1, against the 2000 ms sleep below, lets the idle connection close
    // before the next assertion.
    controls.add("connector.CONN_IDLE_TIMEOUT", 1);
    DirectoryService service = new DirectoryService(controls);
    service.connect();
    assertEquals(List.of("CONNECT"), connections);
    Thread.sleep(2000);
    assertEquals(List.of("CONNECT", "DISCONNECT"), connections);
    // The lookup after the idle close opens a new connection, which adds the third entry.
    assertEquals("one", answering(service));
    assertEquals(List.of("CONNECT", "DISCONNECT", "CONNECT"), connections);
  }
}
