package org.opends.sdk;

import java.io.IOException;

import org.opends.sdk.responses.Result;

/** Stand-in for the OpenDS LDAP SDK: an operation that the server answered with an error. */
public class ErrorResultException extends IOException {

  private final Result result;

  public ErrorResultException(Result result) {
    super(result.getDiagnosticMessage());
    this.result = result;
  }

  /** An AuthenticationException for the result codes of a rejected bind, else this class. */
  public static ErrorResultException wrap(Result result) {
    switch (result.getResultCode().intValue()) {
      case 7: case 8: case 48: case 49:
        return new AuthenticationException(result);
      default:
        return new ErrorResultException(result);
    }
  }

  public Result getResult() {
    return result;
  }
}
