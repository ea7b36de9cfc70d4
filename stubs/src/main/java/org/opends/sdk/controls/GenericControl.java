package org.opends.sdk.controls;

import org.opends.sdk.ByteString;

/** Stand-in for the OpenDS LDAP SDK: a control as it came from the server, not yet decoded. */
public class GenericControl implements Control {

  private final String oid;
  private final boolean critical;
  private final ByteString value;

  public GenericControl(String oid, boolean critical, ByteString value) {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
  }

  public String getOID() {
    return oid;
  }

  public ByteString getValue() {
    return value;
  }

  public boolean hasValue() {
    return value != null;
  }

  public boolean isCritical() {
    return critical;
  }
}
