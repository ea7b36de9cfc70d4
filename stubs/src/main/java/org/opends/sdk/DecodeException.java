package org.opends.sdk;

/** Stand-in for the OpenDS LDAP SDK: a control value that cannot be decoded. */
public class DecodeException extends Exception {

  public DecodeException(String message, Throwable cause) {
    super(message, cause);
  }
}
