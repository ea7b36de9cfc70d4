package org.opends.sdk;

import org.opends.sdk.responses.Result;

/** Stand-in for the OpenDS LDAP SDK: a bind that the server rejected. */
public class AuthenticationException extends ErrorResultException {

  public AuthenticationException(Result result) {
    super(result);
  }
}
