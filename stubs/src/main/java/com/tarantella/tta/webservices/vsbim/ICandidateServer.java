package com.tarantella.tta.webservices.vsbim;

/** Stand-in for the host product's launch candidate: a server a user may be sent to. */
public interface ICandidateServer {

  String getName();

  String getDescription();

  String getType();

  boolean isPermanent();

  String getHostname();

  String getPort();

  String getUsername();

  String getPassword();
}
