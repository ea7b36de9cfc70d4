/*
 * Gives access to Oracle directory utility objects through a directory service: the default
 * subscriber, users looked up by DN, and password policies. The constructor tries once to build
 * the root Oracle context and cache the subscriber. If the service is unconnected or the read
 * fails, sub stays null, and getSubscriber retries later, throwing ServiceNotConnectedException if
 * the retry also fails. Each operation takes its own context from the service's connector and
 * closes it in a finally block.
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

public class OLDAPCConnection {

    private GenericDirectoryService service;
    /**
     * Set only by initOracleContext; a null sub means initialisation has not yet succeeded.
     */
    private RootOracleContext roc = null;
    private Subscriber sub = null;

    public OLDAPCConnection(GenericDirectoryService service)
    throws NamingException {
        this.service = service;
        // A failed initialisation is only logged here, while a NamingException from getting the
        // context still propagates.
        if( !initOracleContext() ) Logger.FINE.log(OLDAPCConnection.class, "Oracle context not initialised");
    }

    /**
     * Returns false when the service is not connected or the subscriber cannot be read. The
     * context used here is closed whatever the outcome, and a close failure is only logged.
     */
    private boolean initOracleContext()
    throws NamingException {
        LdapContext ctx = getContext();
        if( ctx == null ) {
            Logger.FINE.log(OLDAPCConnection.class, "Cannot initialize OLDAPC connection on unconnected service");
            return false;
        }
        try {
            roc = new RootOracleContext(ctx);
            sub = roc.getSubscriber( ctx, Util.IDTYPE_DEFAULT, null, null );
            return true;
        } catch (UtilException ex) {
            Logger.FINE.log(OLDAPCConnection.class, "Failed to initialize OLDAPC connection: {0}", ex);
            return false;
        }
        finally {
            close(ctx);
        }

    }

    /**
     * Returns null rather than throwing when the service is not connected.
     */
    public final LdapContext getContext() throws NamingException {
        if( !service.isConnected() ) {
            Logger.FINE.log(OLDAPCConnection.class, "Cannot initialize OLDAPC connection on unconnected service");
            return null;
        }
        return service.getConnector().getContext();
    }

    public Subscriber getSubscriber()
    throws NamingException {
        // Initialisation is retried on each call until a subscriber has been read once; after
        // that, the cached subscriber is returned without touching the service.
        if( sub == null && !initOracleContext() ) {
            throw new ServiceNotConnectedException("Oracle context not initialised", null);
        }
        return sub;
    }

    public User getUser(String distName)
    throws NamingException, UtilException {
        Subscriber s = getSubscriber();
        // The lookup uses a fresh context, not the one the subscriber was read with, which
        // initOracleContext has already closed.
        LdapContext ctx = getContext();
        try {
            // The name is looked up as a DN (IDTYPE_DN).
            return s.getUser(ctx, Util.IDTYPE_DN, distName, null);
        } finally {
            close(ctx);
        }
    }

    public PasswordPolicy getPasswordPolicy(String distName)
    throws NamingException, UtilException {
        LdapContext ctx = getContext();
        try {
            return PasswordPolicy.getPasswordPolicy(ctx, distName);
        } finally {
            close(ctx);
        }
    }

    /**
     * Closes a context taken from the connector; a close failure is only logged.
     */
    private void close(LdapContext ctx) {
        try {
            if( ctx != null ) {
                ctx.close();
            }
        }
        catch(NamingException e) {
            Logger.FINE.log(this, "Failed to close context", e);
        }
    }

    
}
