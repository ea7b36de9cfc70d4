package org.opends.sdk;

import javax.net.ssl.SSLContext;

/** Stand-in for the OpenDS LDAP SDK: connection options; an SSL context makes connections LDAPS. */
public final class LDAPOptions {

  private SSLContext sslContext;

  public LDAPOptions setSSLContext(SSLContext sslContext) {
    this.sslContext = sslContext;
    return this;
  }

  public SSLContext getSSLContext() {
    return sslContext;
  }
}
