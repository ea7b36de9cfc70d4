/*
 * Serves SASL GSSAPI binds for the in-memory LDAP server using the JDK's SASL GSSAPI server. The
 * constructor logs the service principal in from a keytab once. Each bind round trip creates or
 * resumes a per-connection SaslServer under the state key gssapi, running it inside that login's
 * Subject so it can use the service keys. A finished exchange sets the connection's DN from the
 * user principal; any failure clears the state and reports invalid credentials.
 */
package com.sun.sgd.testsupport;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.ResultCode;

import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

/**
 * SASL GSSAPI binds for the in-memory LDAP server, done by the JDK's GSSAPI SASL server with the
 * keys of the service principal ldap/127.0.0.1. The user principal's name gives the bound DN
 * (uid=name,ou=People), and the server offers the quality of protection "auth" only.
 */
public class GssapiBindHandler extends InMemorySASLBindHandler {

  private final Subject service;
  private final String base;

  public GssapiBindHandler(Path keytab, String base) throws Exception {
    this.base = base;
    // Accept-only login from the keytab without prompting; storeKey keeps the service keys in the
    // Subject, where the acceptor looks for them.
    final Map<String, String> options = new HashMap<String, String>();
    options.put("useKeyTab", "true");
    options.put("keyTab", keytab.toString());
    options.put("principal", "ldap/127.0.0.1@" + KerberosRealm.REALM);
    options.put("storeKey", "true");
    options.put("isInitiator", "false");
    options.put("doNotPrompt", "true");
    options.put("refreshKrb5Config", "true");
    // An inline configuration supplies the Kerberos module for any name, so no JAAS file is
    // needed.
    LoginContext login = new LoginContext("ldap", new Subject(), null, new Configuration() {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {new AppConfigurationEntry(
            "com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
      }
    });
    login.login();
    service = login.getSubject();
  }

  public String getSASLMechanismName() {
    return "GSSAPI";
  }

  public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
      ASN1OctetString credentials, List<Control> controls) {
    Map<String, Object> state = handler.getConnectionState();
    try {
      // A multi-step bind spans several requests on one connection, so the server object is kept
      // in the connection state between them.
      SaslServer server = (SaslServer) state.get("gssapi");
      if (server == null) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(Sasl.QOP, "auth");
        server = Subject.doAs(service, (PrivilegedExceptionAction<SaslServer>) () ->
            Sasl.createSaslServer("GSSAPI", "ldap", "127.0.0.1", properties, callbacks -> {
              for (Callback callback : callbacks) {
                if (callback instanceof AuthorizeCallback) {
                  ((AuthorizeCallback) callback).setAuthorized(true);
                }
              }
            }));
        state.put("gssapi", server);
      }
      final SaslServer saslServer = server;
      // The first request may come without credentials, which are then passed as an empty token.
      byte[] challenge = Subject.doAs(service, (PrivilegedExceptionAction<byte[]>) () ->
          saslServer.evaluateResponse(credentials == null ? new byte[0] : credentials.getValue()));
      ASN1OctetString serverCredentials = challenge == null ? null : new ASN1OctetString(challenge);
      // Not finished: the challenge goes back with SASL_BIND_IN_PROGRESS, and the state is kept
      // for the next request.
      if (!server.isComplete()) {
        return new BindResult(messageID, ResultCode.SASL_BIND_IN_PROGRESS, null, null, null, null,
            serverCredentials);
      }
      // Removed so that a later bind on the same connection starts a new exchange.
      state.remove("gssapi");
      String user = server.getAuthorizationID();
      // The realm is cut at the first '@', so name@REALM gives uid=name,ou=People,base. An ID
      // without '@' makes substring throw, which ends in INVALID_CREDENTIALS.
      handler.setAuthenticatedDN(new DN("uid=" + user.substring(0, user.indexOf('@'))
          + ",ou=People," + base));
      return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null,
          serverCredentials);
    } catch (Exception e) {
      // Clearing the state makes a failed exchange start over on the next bind.
      state.remove("gssapi");
      return new BindResult(messageID, ResultCode.INVALID_CREDENTIALS, e.toString(), null, null,
          null);
    }
  }
}
