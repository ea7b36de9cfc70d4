package com.tarantella.tta.webservices.vsbim;

/** Stand-in for the host product's broker failure caused by bad user credentials. */
public class VirtualServerBrokerAuthException extends VirtualServerBrokerException {

  public VirtualServerBrokerAuthException(String message, Throwable cause) {
    super(message, cause);
  }
}
