package com.tarantella.tta.webservices.vsbim;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host product's virtual server broker plug-in interface: the methods the host
 * calls on a broker it has loaded. Written from the plug-in's use of it.
 */
public interface IVirtualServerBroker {

  /** How long the host keeps one broker instance. */
  enum Scope {
    SESSION
  }

  void initialise(Map<String, String> configuration)
      throws VirtualServerBrokerAuthException, VirtualServerBrokerException;

  boolean isAuthenticationRequired();

  Map<String, List<ICandidateServer>> getCandidateServers(Map<String, String> localParameters)
      throws VirtualServerBrokerException;

  ICandidateServer prepareCandidate(String serverToken, ICandidateServer requestedCandidate)
      throws VirtualServerBrokerException;

  void destroy() throws VirtualServerBrokerException;

  Scope getScope();
}
