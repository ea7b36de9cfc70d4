package com.sun.sgd.vsbim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tarantella.tta.webservices.vsbim.CandidateServer;
import com.tarantella.tta.webservices.vsbim.ICandidateServer;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerAuthException;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SunVDIVirtualServerBroker32Test {

  /**
   * Every test logs in to vdi.example.com in domain corp; only the user and the password change.
   */
  private static Map<String, String> config(String user, String password) {
    Map<String, String> config = new HashMap<String, String>();
    config.put("params", "vdi.example.com");
    config.put("vsbUsername", user);
    config.put("vsbPassword", password);
    config.put("vsbDomain", "corp");
    return config;
  }

  @Test
  void wrongPasswordIsRefused() {
    assertThrows(VirtualServerBrokerAuthException.class,
        () -> new SunVDIVirtualServerBroker32().initialise(config("alice", "wrong")));
  }

  @Test
  void candidatesByPoolArePrepared() throws Exception {
    SunVDIVirtualServerBroker32 broker = new SunVDIVirtualServerBroker32();
    broker.initialise(config("alice", "s3cret"));
    Map<String, List<ICandidateServer>> candidates =
        broker.getCandidateServers(new HashMap<String, String>());
    assertEquals(2, candidates.size());
    ICandidateServer desktop = candidates.get("Finance").get(0);
    assertEquals("fin-07", desktop.getName());
    assertEquals("Engineering", candidates.get("Engineering").get(0).getName());

    ICandidateServer ready = broker.prepareCandidate("token", desktop);
    assertEquals("fin-07.vdi.example.com", ready.getHostname());
    assertEquals("3390", ready.getPort());
    assertEquals("fin-07.vdi.example.com\\alice", ready.getUsername());
    assertNotNull(ready.getPassword());

    // A new CandidateServer with the same name is refused, so candidates are not matched by name
    // alone.
    assertThrows(VirtualServerBrokerException.class,
        () -> broker.prepareCandidate("token", new CandidateServer("fin-07")));
    broker.destroy();

    // a destroyed broker's candidates are gone from the cache the brokers share
    SunVDIVirtualServerBroker32 next = new SunVDIVirtualServerBroker32();
    next.initialise(config("alice", "s3cret"));
    assertThrows(VirtualServerBrokerException.class, () -> next.prepareCandidate("token", desktop));
    next.destroy();
  }
}
