package com.tarantella.tta.webservices.vsbim;

/** Stand-in for the host product's broker failure. */
public class VirtualServerBrokerException extends Exception {

  public VirtualServerBrokerException(String message) {
    super(message);
  }

  public VirtualServerBrokerException(String message, Throwable cause) {
    super(message, cause);
  }
}
