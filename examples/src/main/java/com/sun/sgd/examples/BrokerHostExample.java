/*
 * Drives one broker session from the command line. It loads the class named by BROKER reflectively
 * and passes the four arguments to initialise as its configuration. It then prints the scope and
 * every candidate by pool, prepares the first candidate for launch and prints its connection
 * details. destroy ends the session.
 */
package com.sun.sgd.examples;

import com.tarantella.tta.webservices.vsbim.ICandidateServer;
import com.tarantella.tta.webservices.vsbim.IVirtualServerBroker;
import com.tarantella.tta.webservices.vsbim.VirtualServerBrokerAuthException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host program's part for the desktop-broker plug-in: loads it by class name, initialises
 * it with a user's credentials, lists the user's candidates, prepares the first one and destroys
 * the broker, printing each answer.
 *
 * <p>Arguments: VDI server host, user name, password, domain.
 */
public class BrokerHostExample {

  private static final String BROKER = "com.sun.sgd.vsbim.SunVDIVirtualServerBroker32";

  public static void main(String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println("usage: BrokerHostExample host user password domain");
      // Fewer than four arguments exit with status 2 before any broker is made.
      System.exit(2);
    }
    // The broker class needs a public no-argument constructor; a missing class or a failing
    // constructor throws out of main.
    IVirtualServerBroker broker =
        (IVirtualServerBroker) Class.forName(BROKER).getDeclaredConstructor().newInstance();
    Map<String, String> config = new HashMap<String, String>();
    config.put("params", args[0]);
    config.put("vsbUsername", args[1]);
    config.put("vsbPassword", args[2]);
    config.put("vsbDomain", args[3]);
    try {
      broker.initialise(config);
    } catch (VirtualServerBrokerAuthException e) {
      System.out.println("refused: " + e.getMessage());
      return;
    }
    System.out.println("scope: " + broker.getScope());
    Map<String, List<ICandidateServer>> candidates =
        broker.getCandidateServers(new HashMap<String, String>());
    ICandidateServer first = null;
    for (Map.Entry<String, List<ICandidateServer>> pool : candidates.entrySet()) {
      for (ICandidateServer candidate : pool.getValue()) {
        System.out.println("pool " + pool.getKey() + ": candidate " + candidate.getName());
        // Keeps the first candidate in the map's iteration order while the loop still prints every
        // one.
        first = first == null ? candidate : first;
      }
    }
    if (first != null) {
      ICandidateServer ready = broker.prepareCandidate("launch", first);
      // Only whether a password came back is printed, as "set" or "none", never its value.
      System.out.println("prepared " + first.getName() + ": host " + ready.getHostname()
          + " port " + ready.getPort() + " user " + ready.getUsername()
          + " password " + (ready.getPassword() == null ? "none" : "set"));
    }
    broker.destroy();
    System.out.println("destroyed");
  }
}
