package org.opends.sdk.requests;

/** Stand-in for the OpenDS LDAP SDK: a bind request. */
public abstract class BindRequest extends Request {

  public abstract String getName();

  public abstract byte[] getPassword();
}
