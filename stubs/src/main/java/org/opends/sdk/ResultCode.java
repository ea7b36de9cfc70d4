package org.opends.sdk;

/** Stand-in for the OpenDS LDAP SDK: an LDAP result code. */
public final class ResultCode {

  private final int code;
  private final String name;

  public ResultCode(int code, String name) {
    this.code = code;
    this.name = name;
  }

  public int intValue() {
    return code;
  }

  public String toString() {
    return name;
  }
}
