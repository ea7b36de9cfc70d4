package org.opends.sdk.controls;

import org.opends.sdk.ByteString;

/** Stand-in for the OpenDS LDAP SDK: an LDAP request or response control. */
public interface Control {

  String getOID();

  ByteString getValue();

  boolean hasValue();

  boolean isCritical();
}
