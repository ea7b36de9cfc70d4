package org.opends.sdk;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import org.opends.sdk.responses.Result;

/** Stand-in for the OpenDS LDAP SDK: opens connections to one server, on UnboundID's SDK. */
public final class LDAPConnectionFactory {

  private final String host;
  private final int port;
  private final LDAPOptions options;

  public LDAPConnectionFactory(String host, int port) {
    this(host, port, new LDAPOptions());
  }

  public LDAPConnectionFactory(String host, int port, LDAPOptions options) {
    this.host = host;
    this.port = port;
    this.options = options;
  }

  public Connection getConnection() throws ErrorResultException {
    try {
      // Opens the connection through UnboundID's SDK rather than the OpenDS SDK's own transport,
      // and reads only the options' SSL context.
      LDAPConnection connection = options.getSSLContext() == null
          ? new LDAPConnection(host, port)
          : new LDAPConnection(options.getSSLContext().getSocketFactory(), host, port);
      return new Connection(connection);
    } catch (LDAPException e) {
      throw ErrorResultException.wrap(new Result(e.toLDAPResult()));
    }
  }
}
