/*
 * Wraps a GenericDirectoryService to reach Oracle directory utility objects: a RootOracleContext
 * and the default Subscriber are built from a context taken from the service's connector. The
 * constructor tries this once and only logs a failure. getSubscriber retries on demand and throws
 * ServiceNotConnectedException if setup still fails. getContext asks the connector for a context
 * on each call and returns null while the service is not connected, and getUser and
 * getPasswordPolicy each use a fresh one.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.service.ServiceNotConnectedException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import oracle.ldap.util.PasswordPolicy;
import oracle.ldap.util.RootOracleContext;
import oracle.ldap.util.Subscriber;
import oracle.ldap.util.User;
import oracle.ldap.util.Util;
import oracle.ldap.util.UtilException;

public class OracleLDAPClient {
    private GenericDirectoryService service;
    private RootOracleContext roc = null;
    private Subscriber sub = null;

    public OracleLDAPClient(GenericDirectoryService service) throws NamingException {
        this.service = service;

        if (!initOracleContext()) {
            Logger.FINE.log(OracleLDAPClient.class, "Oracle context not initialised");
        }
    }

    /**
     * Returns false when the service is unconnected or the Oracle utilities throw UtilException,
     * while a NamingException from getContext propagates. The setup context is closed in finally
     * on both paths, and a close failure is only logged.
     */
    private boolean initOracleContext() throws NamingException {
        LdapContext ldapCtx = getContext();

        if (ldapCtx == null) {
            Logger.FINE.log(
                OracleLDAPClient.class,
                "Cannot initialize OLDAPC connection on unconnected service");
            return false;
        }

        try {
            roc = new RootOracleContext(ldapCtx);
            sub = roc.getSubscriber(ldapCtx, Util.IDTYPE_DEFAULT, null, null);
        } catch (UtilException e) {
            Logger.FINE.log(OracleLDAPClient.class, "Failed to initialize OLDAPC connection: {0}", e);
            return false;
        }
        finally {
            try {
                ldapCtx.close();
            }
            catch (NamingException e) {
                Logger.FINE.log(this, "Failed to close context after init", e);
            }
        }

        return true;
    }

    public final LdapContext getContext() throws NamingException {
        if (!service.isConnected()) {
            Logger.FINE.log(
                OracleLDAPClient.class,
                "Cannot initialize OLDAPC connection on unconnected service");
            return null;
        }

        return service.getConnector().getContext();
    }

    /**
     * sub stays null after a failed setup, so each call retries until setup succeeds.
     */
    public Subscriber getSubscriber() throws NamingException {
        if (sub == null) {
            if (!initOracleContext()) {
                throw new ServiceNotConnectedException("Oracle context not initialised", null);
            }
        }

        return sub;
    }

    public User getUser(String distName) throws NamingException, UtilException {
        return getSubscriber().getUser(getContext(), Util.IDTYPE_DN, distName, null);
    }

    public PasswordPolicy getPasswordPolicy(String distName) throws NamingException, UtilException {
        return PasswordPolicy.getPasswordPolicy(getContext(), distName);
    }
}
