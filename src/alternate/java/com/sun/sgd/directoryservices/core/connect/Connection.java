package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.MissingControlException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.ServiceNotConnectedException;
import com.sun.sgd.directoryservices.core.auth.AuthAgent;
import com.sun.sgd.directoryservices.core.service.ServiceURI;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.spi.InitialContextFactory;

/**
 * Generic connection to a directory server.
 * <p/>
 * This class should be extended to describe the various authentication
 * schemes.
 */
public abstract class Connection {

    /**
     * Subclasses own the connect step and must set ctx there. send fails until it is set, and
     * disconnect clears it again.
     */
    public static final String PROTOCOL_LDAP = "ldap";

    public static final String PROTOCOL_LDAPS = "ldaps";

    /**
     * Controls the amount of time the LDAP provider waits to
     * establish a connection before a <code>NamingException</code> is thrown.
     * The value specifies the time interval in milliseconds.
     */
    public static final String CONNECT_TIMEOUT =
            "com.sun.jndi.ldap.connect.timeout";

    /**
     * Controls the amount of time the LDAP provider waits for a reply
     * to an LDAP request.  If it does not receive a reply within the
     * timeout interval, it throws a <code>NamingException</code>.
     * The value is specified in milliseconds.
     */
    public static final String READ_TIMEOUT =
            "com.sun.jndi.ldap.read.timeout";

    /**
     * Environment property holding a space separated list of attributes
     * that should be treated as binary data.
     */
    public static final String BINARY_ATTRIBUTES = 
            "java.naming.ldap.attributes.binary";

    public static final String PROTOCOL = "PROTOCOL";

    public static final String SCHEME_PREFIX = "scheme";

    /**
     * A <code>LdapControl[]</code> value of the ldap controls to use
     * upon connection.
     */
    public static final String CONNECT_LDAP_CONTROLS = "connection.ldap.controls";

    protected DirectoryControls controls;

    protected final String serverUri;

    protected String protocol = "";

    protected String authMode = "";

    /**
     * A subclass have access to the context so the implementation
     * of the InitialContext or LdapContext can be
     * overidden to do what you want.
     */
    protected LdapContext ctx;

    /**
     * The array of <code>LdapControl[]</code> values for use while establishing a connection
     */
    protected Control[] ldapControls = null;

    /**
     * Loaded once, when the class is initialised, from the resources for DirectoryConnector with
     * the "scheme" prefix. All connections share this instance.
     */
    private static final DirectoryControls DEFAULT_SCHEMES =
            ResourceManager.getManager(DirectoryConnector.class).
                    loadAll(SCHEME_PREFIX);


    /**
     * Constructs new <code>Connection</code> with specified
     * <code>DirectoryControls</code> and server URI
     *
     * @param controls  DirectoryControls specifying service connection controls
     * @param serverUri The server URI to connect to.
     */
    public Connection(DirectoryControls controls, String serverUri) {
        this.serverUri = serverUri;

        this.controls = controls;

    }

    /**
     * A generic connect.  When subclassing this you'll most likely
     * need to override this but it will provide a template to follow
     * when creating your own.
     *
     * @param controls <code>DirectoryControls</code> specifying environment
     *                 parameters for this connection
     *
     * @return a <code>DirectoryResponse</code> indicating response
     *
     * @throws NamingException on error
     */
    abstract public DirectoryResponse connect(DirectoryControls controls)
            throws NamingException;

    /**
     * Disconnects from the LDAP server.
     *
     * @return a <code>DirectoryResponse</code> indicating response
     */
    public DirectoryResponse disconnect()  throws NamingException {

        Logger.FINEST.log(this, "Disconnecting from {0}", serverUri);

        DirectoryResponse response = null;

        try {
            // Closing when no context exists is not an error to the caller. It yields a response
            // with code 101 instead.
            if (ctx != null) {
                ctx.close();
                response = new DirectoryResponse(this.controls);
            } else {
                response = new DirectoryResponse(101,
                        this.controls);
            }
        } catch (Exception e) {
            // Close failures are logged and returned as code 101 rather than thrown.
            Logger.FINER.log(this,
                    "Failed to close connection to {0} : {1}",
                    new Object[]{serverUri, e.toString()});

            response =
                new DirectoryResponse(101,
                    this.controls);

            Logger.FINE.log(this, "Failed to disconnect from {0} : {1}",
                    new Object[]{serverUri, e.toString()});
        }

        // The context is always cleared, even after a failed close, so a later send reports "not
        // connected".
        ctx = null;

        return response;

    }

    /**
     * Sends a request over connection and add all the (sync)
     * results to DirectoryResponse
     *
     * @param request <code>Request</code> to send over this connection
     *
     * @return <code>DirectoryResponse</code> from send request
     *
     * @throws NamingException if connection isn't made or the request fails
     */
    public DirectoryResponse send(Request request)
        throws NamingException {

        // Sending before connecting throws ServiceNotConnectedException, carrying a response with
        // code 102.
        if (ctx == null) {
            DirectoryResponse response =
                    new DirectoryResponse(
                            102,
                            controls);

            ServiceNotConnectedException ce =
                    new ServiceNotConnectedException("Failed to send " +
                                                     request +
                                                     ". Not Connected.", null);
            ce.setDirectoryResponse(response);

            throw ce;
        }

        Request.Type type = request.getType();

        DirectoryResponse dirResponse = null;

        long start = System.currentTimeMillis();

        // Each case casts the request, so its type must match its class or a ClassCastException
        // follows. Types not listed throw UnsupportedOperationException.
        switch (type) {
            case SEARCH:
                dirResponse = search((SearchRequest)request);
                break;
            case LOOKUP:
                dirResponse = lookup((LookupRequest)request);
                break;
            case DELETE:
                dirResponse = delete((DeleteRequest)request);
                break;
            case ADD:
                dirResponse = add((AddRequest)request);
                break;
            case MODIFY:
                dirResponse = modify((ModifyRequest)request);
                break;
            default:
                throw new UnsupportedOperationException();
        }

        long end = System.currentTimeMillis();

        Logger.FINEST.log(this, "{0} of {1} took {2}ms",
                new Object[]{type, request, Long.valueOf(end - start)});

        return dirResponse;
    }

    protected DirectoryResponse search(SearchRequest searchReq)
            throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setReturningAttributes(searchReq.getAttrs());
        sc.setSearchScope(searchReq.getScope());

        // Zero means no limit on the number of entries returned.
        sc.setCountLimit(0);

        //The time limit is set per search from the service operation
        //timeout, given in seconds.
        if (controls.contains("service.OPERATION_TIMEOUT")) {
            // The control is in seconds and the search limit in milliseconds, so 30 becomes 30000.
            // Without the control the limit stays 0, which means wait indefinitely.
            sc.setTimeLimit(controls.getNumberValue("service.OPERATION_TIMEOUT",
                    0).intValue() *
                    1000);
        }

        NamingEnumeration ne = ctx.search(searchReq.getBaseDN(),
                                          searchReq.getFilter(),
                                          sc);

        DirectoryResponse response = new DirectoryResponse(controls);
        // The enumeration is stored unread, and whoever takes "result.SEARCH" iterates it.
        response.addResultData("result.SEARCH", ne);

        return response;
    }

    protected DirectoryResponse lookup(LookupRequest lookupReq)
            throws NamingException {
        // Null lookup attributes return every attribute. An empty array returns none.
        Attributes attrs = ctx.getAttributes(lookupReq.getName(),
                                             lookupReq.getLookupAttrs());

        DirectoryResponse response = new DirectoryResponse(controls);
        response.addResultData("result.LOOKUP", attrs);

        return response;
    }

    protected DirectoryResponse delete(DeleteRequest deleteReq)
            throws NamingException {
        ctx.destroySubcontext(deleteReq.getName());

        return new DirectoryResponse(controls);
    }

    protected DirectoryResponse add(AddRequest addReq)
            throws NamingException {
        ctx.createSubcontext(addReq.getName(), addReq.getAttrs());

        return new DirectoryResponse(controls);
    }

    protected DirectoryResponse modify(ModifyRequest modifyReq)
            throws NamingException {

        // Request controls set on an LdapContext stay in effect for later operations on it until
        // they are set again.
        if(modifyReq.getControls() != null) {
           ctx.setRequestControls(modifyReq.getControls());
        }

        ctx.modifyAttributes(modifyReq.getName(),
                             modifyReq.getModificationItems());

        return new DirectoryResponse(controls);
    }

    public InitialContextFactory getContextFactory()
            throws NamingException {
        //Get the context factory
        Attribute attr = controls.get("service.CONTEXT_FACTORY");

        // The factory comes only from the stored controls, never from per-call ones. A missing or
        // empty value, or any failure to instantiate it, throws with response code 106.
        if (attr == null || attr.size() == 0) {
            DirectoryResponse response =
                    new DirectoryResponse(
                            106,
                            controls);

            MissingControlException mce =
                new MissingControlException("A DirectoryServiceUtils.CONTEXT_FACTORY" +
                " control must be specified", null,
                        "service.CONTEXT_FACTORY");

            mce.setDirectoryResponse(response);

            throw mce;
        }

        InitialContextFactory factory = null;

        String factoryClass = (String)attr.get();

        try {
            factory = (InitialContextFactory)Class.
                    forName(factoryClass).newInstance();
        } catch (Exception e) {
            DirectoryResponse response =
                    new DirectoryResponse(
                            106,
                            controls);

            ControlConfigException ce =
                new ControlConfigException("Exception occurred whilst " +
                        "attempting to initialise context factory", e, attr);

            ce.setDirectoryResponse(response);

            throw ce;
        }

        return factory;
    }

    /**
     * A convenience method for returning an array of response
     * controls.
     *
     * @return array of the response controls sent by the server
     *
     * @throws NamingException If an error occurs while getting the response controls
     *                         or if no context has yet been established
     */
    public Control[] getControlResponses() throws NamingException {

        Control[] results = ctx.getResponseControls();
        // A null from the server is turned into an empty array, so callers can always iterate.
        if (results == null) {
            return new Control[0];
        }

        return results;
    }

    /**
     * Gets the response controls from the context resolved by the
     * exception, if any, and processes them according to the Control ID.
     *
     * @param e    The NamingException thrown by JNDI that was the result of the
     *             error.
     * @param lcon The array of LdapControls ID that were sent along with this
     *             error
     *
     * @throws DirectoryServiceException if handling a response fails
     */
    public static void processControlResponses(NamingException e,
                                         LdapControl[] lcon,
                                         DirectoryControls controls)
            throws DirectoryServiceException {

        Object resolvedObj = e.getResolvedObj();

        // Only a resolved LdapContext can supply response controls. A failure reading them is
        // logged and the exception is otherwise ignored.
        if (resolvedObj instanceof LdapContext) {
            Control[] ctls = null;
            try {
                ctls = ((LdapContext)resolvedObj).getResponseControls();
            } catch (NamingException ex) {
                Logger.FINER.log(Connection.class,
                        "Response controls from resolvedObj error" +
                        " {0} : {1}", new Object[]{resolvedObj,
                                                   ex.toString()});

                return;
            }

            if (ctls == null) {
                return;
            }

            DirectoryResponse response = null;

            // The response stays null unless the exception carries one. Handlers still run, but
            // their results are then dropped below.
            if (e instanceof DirectoryServiceException) {
                response = ((DirectoryServiceException)e).getDirectoryResponse();
            }

            //Ok now lets try and handle any response
            processControlResponses(response, ctls, lcon, controls);
        }
    }

    public static void processControlResponses(DirectoryResponse response,
                                        Control[] ctls,
                                        LdapControl[] lcon,
                                        DirectoryControls controls)
            throws DirectoryServiceException {
        //Match each response control to the LdapControl sent with the same ID
        for (Control ctl : ctls) {
            DirectoryResponse r = null;
            String respID = null;
            // Every sent control with a matching ID handles the response. If several match, the
            // last handled result is the one kept.
            for (LdapControl ldapControl : lcon) {

                if (ctl.getID().equals(ldapControl.getID())) {
                    try {
                        respID = ldapControl.getResponseID();

                        r = ldapControl.
                                     handleResponse(ctl.getEncodedValue(),
                                                    controls);
                    } catch (UnsupportedOperationException ex) {
                        // A control that cannot handle responses is logged and skipped, and the
                        // remaining controls are still processed.
                        Logger.FINER.log(Connection.class,
                                "Unable to handle response for control {0}",
                                new Object[]{ldapControl.getID()});
                    }
                }
            }

            if (r != null && response != null) {
                response.addResponse(respID, r);
            }
        }
    }

    /**
     * Tests the connection with a lookup of the root entry.
     */
    void testConnection(DirectoryControls controls)
        throws NamingException {
        // An empty name addresses the entry the provider URL points at. The empty attribute list
        // means only reachability is checked.
        LookupRequest request = new LookupRequest("", new String[0]);

        lookup(request);

        Logger.FINEST.log(this, "Completed test lookup on {0} ", serverUri);
    }

    /**
     * Creates the default environment and adds the credential controls
     * if existing.  Subclasses can override this to adjust the
     * environment.
     */
    protected Hashtable<String, Object> createEnvironment(DirectoryControls controls)
           throws NamingException {
        // Factory, credential, referral and alias settings are read from the stored controls only.
        // Timeouts, binary attributes, prefixed entries and connect controls come from the merged
        // session controls.
        DirectoryControls sessionControls = this.controls.merge(controls);

        Hashtable<String, Object> env = this.controls.asHashtable();

        //Add our custom not quite JNDI controls
        String factoryClass =
                this.controls.getStringValue("service.CONTEXT_FACTORY",0);

        if (factoryClass != null) {
            env.put(Context.INITIAL_CONTEXT_FACTORY, factoryClass);
        }

        env.put(Context.PROVIDER_URL, protocol + "://" + serverUri);

        Credential credential =
                (Credential)this.controls.getValue("service.AUTHENTICATION_CREDENTIALS",
                        0);

        if (credential != null) {
            String principal = credential.getDistinguishedName();

            char[] credentials = credential.getPassword();

            // A credential must supply both a DN and a password. Having only one of them throws
            // with response code 105.
            if (principal == null || credentials == null) {
                DirectoryResponse response =
                        new DirectoryResponse(105, sessionControls);

                ControlConfigException ce =
                    new ControlConfigException("User and Password for " +
                            "Credential cannot be null",
                            null,
                            this.controls.get("service.AUTHENTICATION_CREDENTIALS"));

                ce.setDirectoryResponse(response);

                throw ce;
            }

            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, credentials);
        }

        // A subclass that sets authMode to null leaves the authentication type unset.
        if (authMode != null) {
            env.put(Context.SECURITY_AUTHENTICATION, authMode);
        }

        if (sessionControls.contains(
                "service.OPERATION_TIMEOUT")) {
            // The seconds value is converted to milliseconds and used for both the connect and the
            // read timeout. For example, 30 becomes "30000".
            long connectTimeout =
                    sessionControls.getNumberValue(
                        "service.OPERATION_TIMEOUT", 0).longValue() * 1000;

            env.put(CONNECT_TIMEOUT, Long.toString(connectTimeout));
            env.put(READ_TIMEOUT, Long.toString(connectTimeout));
        }

        //Set the JNDI referral policy
        String referrals = this.controls.getStringValue("service.REFERRAL_POLICY",0);

        if (referrals != null) {
            env.put(Context.REFERRAL , referrals);
        }

        //Always set alias dereferencing explicitly to "always" or "never"
        env.put("java.naming.ldap.derefAliases",
                this.controls.isSet("search.DEREF_ALIASES") ? "always" :
                "never");


        //Attributes to be treated as binary
        if (sessionControls.contains("search.BINARY_ATTRIBUTES")) {
            String attrs =
                    sessionControls.getStringValue("search.BINARY_ATTRIBUTES",
                      0);

            env.put(BINARY_ATTRIBUTES,  attrs);
        }


        //Pass any LdapContext prefixed controls on as environment properties
        DirectoryControls jndiEnv =
                sessionControls.getByPrefix("LdapContext");

        // Every "LdapContext." occurrence is stripped, so
        // "LdapContext.java.naming.security.protocol" becomes "java.naming.security.protocol".
        // This runs after the entries above, so a prefixed control overrides an earlier value for
        // the same key.
        for (Map.Entry entry : jndiEnv.asHashtable().entrySet()) {
            env.put(((String) entry.getKey()).replace("LdapContext.", ""),
                    entry.getValue());
        }

        if (sessionControls.contains(CONNECT_LDAP_CONTROLS)) {
              // Set as a side effect of building the environment. When the control is absent, the
              // array from an earlier call is kept.
              ldapControls = sessionControls.getValues(CONNECT_LDAP_CONTROLS,
                      new LdapControl[0]);
        }

        Logger.FINEST.log(this, "Environment for {0} is : {1}",
                new Object[]{serverUri, env});

        return env;
    }


    /**
     * Extracts the authentication mode and protocol type from the service URI.
     *
     * @param suri     ServiceURI indicating service to connect to
     * @param controls DirectoryControls specifying service and search controls
     *
     * @return authentication mode and protocol delimited by '@'
     *
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     *          if the authentication mode cannot be found for the scheme
     */
    public static String getProtocolForScheme(ServiceURI suri,
                                       DirectoryControls controls)
            throws DirectoryServiceException {
        // The auth mode is resolved from the passed controls, while the protocol comes from the
        // defaults merged with them.
        DirectoryControls schemes =
                getDefaultSchemes().merge(controls);

        String scheme = suri.getScheme();
        String authMode = AuthAgent.getAuthModeForScheme(suri, controls);
        // The key has the form "scheme.<scheme>.PROTOCOL", so scheme "ldaps" is looked up as
        // "scheme.ldaps.PROTOCOL".
        String protocol = schemes.
                getStringValue(SCHEME_PREFIX + "." + scheme + "." + PROTOCOL, 0);

        // The two parts are joined with '@', so auth mode "X" with protocol "ldap" gives "X@ldap".
        return authMode + "@" + protocol;
    }

    public static DirectoryControls getDefaultSchemes() {
        return DEFAULT_SCHEMES;
    }

}
