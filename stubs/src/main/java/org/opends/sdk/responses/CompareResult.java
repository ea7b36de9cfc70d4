package org.opends.sdk.responses;

import com.unboundid.ldap.sdk.LDAPResult;

/** Stand-in for the OpenDS LDAP SDK: the result of a compare. */
public class CompareResult extends Result {

  public CompareResult(LDAPResult result) {
    super(result);
  }

  /** compareFalse and compareTrue are successful answers. */
  public boolean isSuccess() {
    int code = getResultCode().intValue();
    return code == 0 || code == 5 || code == 6;
  }

  public boolean matched() {
    return getResultCode().intValue() == 6;
  }
}
