package org.opends.sdk.responses;

import com.unboundid.ldap.sdk.LDAPResult;

/** Stand-in for the OpenDS LDAP SDK: the result of a bind. */
public class BindResult extends Result {

  public BindResult(LDAPResult result) {
    super(result);
  }
}
