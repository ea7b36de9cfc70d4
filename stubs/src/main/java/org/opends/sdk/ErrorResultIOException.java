package org.opends.sdk;

import java.io.IOException;

/** Stand-in for the OpenDS LDAP SDK: an error result met while reading search results. */
public class ErrorResultIOException extends IOException {

  public ErrorResultIOException(ErrorResultException cause) {
    super(cause.getMessage(), cause);
  }
}
