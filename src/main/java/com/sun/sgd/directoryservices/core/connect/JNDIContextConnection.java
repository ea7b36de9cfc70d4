/*
 * Base for LDAP connections made through JNDI. connect builds a JNDI environment from the
 * connection controls merged with the call's controls, then hands over to the subclass's
 * createConnectionContext, which is expected to set the shared ctx field. send needs that ctx: it
 * runs each request against ctx, or against a derived context that carries the request's own
 * controls, and picks the operation from the request type. Response controls returned by the
 * server are matched back to the request controls that asked for them, both after a successful
 * call and from a failing NamingException. disconnect closes and clears ctx, so a later send fails
 * as not connected until connect runs again.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.MissingControlException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.ServiceNotConnectedException;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.core.util.LdapExtendedOperation;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.spi.InitialContextFactory;

/**
 * Subclasses set protocol and authMode before connect is called, because createEnvironment reads
 * both to build the provider URL and the authentication mode.
 */
public abstract class JNDIContextConnection
        implements Connection {
            
    /**
     * Control for specifying the time out to use when connecting to the 
     * server.
     */
    public static final String CONNECT_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
    
    /**
     * Control for specifying the time out to use when reading responses from 
     * the server.
     */
    public static final String READ_TIMEOUT = "com.sun.jndi.ldap.read.timeout";
    
    /**
     * JNDI environment property naming the attributes to return as byte arrays; createEnvironment
     * fills it from the search.BINARY_ATTRIBUTES control.
     */
    public static final String BINARY_ATTRIBUTES = "java.naming.ldap.attributes.binary";
    
    public static final String PROTOCOL_LDAP = "ldap";
    
    public static final String PROTOCOL_LDAPS = "ldaps";
    
    /**
     * Connection-level controls given at construction; search and createEnvironment merge per-call
     * controls over them, and most responses are built from them.
     */
    protected DirectoryControls controls;
    
    /**
     * The URI that this connection connects to.
     */
    protected final String serverUri;
    
    /**
     * The protocol used by this connection.
     */
    protected  String protocol = "";
    
    /**
     * The authentication mode used by this connection.
     */
    protected  String authMode = "";
    
    /**
     * The context for this connection.
     */
    protected  LdapContext ctx;
    
    /**
     * Request controls taken from "conn.ldaprequest.controls" by createEnvironment and matched
     * against the response controls after connect; while it stays null, response control
     * processing is skipped.
     */
    protected LdapControl[] connControls = null;
    
    /**
     * The environment used to connect.
     */
    protected Hashtable<String, Object> environment = null;
        
    /**
     * Only stores the arguments: protocol and authMode start empty and no connection is made until
     * connect.
     */
    public JNDIContextConnection(final DirectoryControls controls, final String serverUri) {
        this.serverUri = serverUri;
        this.controls = controls;
    }
    
    @Override
    public DirectoryResponse connect(DirectoryControls controls) throws Exception {
        // The environment is stored on the field before createConnectionContext runs so the
        // subclass can read it; configuration errors thrown here happen before any contact with
        // the server.
        environment = createEnvironment(controls);
       
        try {            
            DirectoryResponse response = createConnectionContext(controls);            
            // Response controls are read only when the subclass set a context, because the
            // instance overload calls ctx.getResponseControls() and would fail on a null ctx.
            if(ctx != null) {
                processControlResponses(response, connControls, controls);
            }            
            return response;
            
        } catch(NamingException e) {            
            // On failure the response controls are taken from the exception's resolved object,
            // then the original exception is still thrown to the caller.
            processControlResponses(e, connControls, controls);
            throw e;
        }
    }
    
    /**
     * Implementations must assign ctx when they connect; send and disconnect rely on it.
     */
    protected abstract DirectoryResponse createConnectionContext(DirectoryControls controls) throws NamingException;
    
    @Override
    public DirectoryResponse disconnect() throws Exception {
        DirectoryResponse response;
        
        Logger.FINEST.log(this, "Disconnecting from {0}", serverUri);
        
        try {
            // Without a context there is nothing to close, and the response carries code 101
            // instead of success.
            if(ctx != null) {
                ctx.close();
                response = new DirectoryResponse(controls);
                
            } else {
                response = new DirectoryResponse(101, controls);
            }
            
        } catch(Exception e) {
            // A failing close is logged and reported as code 101 rather than thrown, so disconnect
            // always returns a response.
            Logger.FINER.log(this, "Failed to close connection to {0} : {1}", new Object[] {
                serverUri, e.toString()});
            
            response = new DirectoryResponse(101, controls);           
            Logger.FINE.log(this, "Failed to disconnect from {0} : {1}", new Object[] {
                serverUri, e.toString()});
        }
        
        // Cleared in every case, including a failed close, so the connection counts as
        // disconnected afterwards.
        ctx = null;
        return response;
    }
    
    @Override
    public DirectoryResponse send(final Request request) throws NamingException {        
        // Sending before connect or after disconnect throws ServiceNotConnectedException carrying
        // a response with code 102.
        if(ctx == null) {
            DirectoryResponse response = new DirectoryResponse(
                    102, controls);
            
            ServiceNotConnectedException exception = new ServiceNotConnectedException("Failed to send " +
                    request + ". Not Connected.", null);
            
            exception.setDirectoryResponse(response);
            throw exception;
        }
        
        LdapControl[] requestControls = request.getControls();
        // A request with controls gets its own context from newInstance, so the shared ctx keeps
        // its own request controls; an empty array reuses ctx directly. getControls must not
        // return null, since its length is read.
        LdapContext requestCtx = (requestControls.length == 0) ? ctx : ctx.newInstance(requestControls);       
        
        try {
            Request.Type type = request.getType();
            Object result = null;
            
            long start = System.currentTimeMillis();
            switch(type) {
                case SEARCH:
                    result = search(requestCtx, (SearchRequest)request);
                    break;
                    
                    case COMPARE:
                        result = compare(requestCtx, (CompareRequest)request);
                        break;
                        
                        case LOOKUP:
                            result = lookup(requestCtx, (LookupRequest)request);
                            break;
                            
                            case DELETE:
                                result = delete(requestCtx, (DeleteRequest)request);
                                break;
                                
                                case ADD:
                                    result = add(requestCtx, (AddRequest)request);
                                    break;
                                    
                                    case MODIFY:
                                        result =  modify(requestCtx, (ModifyRequest)request);
                                        break;
                                        
                                        case EXTENDED:
                                            result =  extendedOperation(requestCtx, (LdapExtendedOperation)request);
                                            break;
                                            
                                            default:
                                                // Any request type other than these seven is
                                                // rejected before a call is made.
                                                throw new UnsupportedOperationException();
            }
            
            long end = System.currentTimeMillis();
            Logger.FINEST.log(this, "{0} of {1} took {2}ms", new Object[] {
                type, request, (end-start)});
            
            // Every branch above returns a DirectoryResponse, so this cast holds for all handled
            // types.
            DirectoryResponse response = (DirectoryResponse) result;
            
            // Only requests that carried controls have their response controls matched.
            // NamingException propagates to the caller; any other handler failure is logged and
            // the operation's response is still returned.
            if(requestControls.length > 0) {
                try {
                    processControlResponses(response, requestCtx.getResponseControls(), requestControls, controls);
                } catch(NamingException e) {
                    // Propagate naming errors to the caller
                    throw e;
                } catch(Exception e) {
                    Logger.FINE.log(this, "Failed to handle control responses for {0} : {1}",
                            new Object[] {request, e});
                }
            }
            return response;
            
        } finally {
            // Only a derived context is closed, and this happens even when the operation threw;
            // the shared ctx stays open for later requests.
            if(requestCtx != ctx) {
                requestCtx.close();
            }
        }
    }
    
    /**
     * Builds SearchControls from the request and the merged controls and returns the unread result
     * enumeration under result.SEARCH; consuming and closing it happens outside this method.
     */
    private DirectoryResponse search(LdapContext ctx, SearchRequest request) throws NamingException {
        // Request controls are merged over the connection controls, and the merged set is what the
        // response carries.
        final DirectoryControls controls = this.controls.merge(request.getDirectoryControls());
        SearchControls nativeControls = new SearchControls();
        nativeControls.setReturningAttributes(request.getAttrs());
        nativeControls.setSearchScope(request.getScope());
        // A count limit of 0 means no limit in SearchControls; search.COUNT_LIMIT replaces it when
        // present.
        nativeControls.setCountLimit(0);
        
        if(controls.contains("service.OPERATION_TIMEOUT")) {
            // The timeout control is in seconds and SearchControls wants milliseconds, so 15
            // becomes a time limit of 15000.
            int timeLimit = controls.getNumberValue("service.OPERATION_TIMEOUT", 0)
                    .intValue();
            
            nativeControls.setTimeLimit(timeLimit * 1000); 
            Logger.FINEST.log(this, "Time Limit: {0}", timeLimit);
        }
        
        if(controls.contains("search.COUNT_LIMIT")) {
            int countLimit = controls.getNumberValue("search.COUNT_LIMIT", 0)
                    .intValue();

            nativeControls.setCountLimit(countLimit);
            Logger.FINEST.log(this, "Count Limit: {0}", countLimit);
        }
        
        NamingEnumeration<SearchResult> results = ctx.search(request.getBaseDN(), request.getFilter(), nativeControls);        
        DirectoryResponse response = new DirectoryResponse(controls);
        
        response.addResultData("result.SEARCH", results);
        return response;
    }
    
    private DirectoryResponse compare(LdapContext ctx, CompareRequest request) throws NamingException {
        // Compare uses the connection controls only; the request's directory controls are not
        // merged in.
        final DirectoryControls controls = this.controls;
        
        SearchControls nativeControls = new SearchControls();
        // No attributes are fetched and the scope is the named entry alone, so the search only
        // tests whether that entry matches the filter; JNDI escapes the {0} and {1} filter
        // arguments before substituting them.
        nativeControls.setReturningAttributes(new String[]{});
        nativeControls.setSearchScope(SearchControls.OBJECT_SCOPE);
        
        NamingEnumeration<SearchResult> results = ctx.search(request.getDN(), "({0}={1})", new Object[] {
            request.getAttributeName(), request.getAttributeValue()}, nativeControls);
        
        // Any hit means the entry holds the value. No hit gives response code 110 rather than an
        // exception, and a missing entry still throws. The enumeration is closed either way.
        boolean matched = results.hasMore();
        results.close();
        if(matched) {
            return new DirectoryResponse(controls);
        }
        
        return new DirectoryResponse(110, controls);
    }
    
    private DirectoryResponse lookup(LdapContext ctx, LookupRequest request) throws NamingException {
        // Reads only the requested attributes of the named entry; an empty name reads the
        // context's own entry, which is what testConnection relies on.
        Attributes attrs = ctx.getAttributes(request.getName(), request.getLookupAttrs());        
        DirectoryResponse response = new DirectoryResponse(controls);
        
        response.addResultData("result.LOOKUP", attrs);
        return response;
    }
    
    private DirectoryResponse delete(LdapContext ctx, DeleteRequest request) throws NamingException {
        // Delete, add and modify map straight onto JNDI calls; any failure surfaces as a
        // NamingException and success returns a plain response built from the connection controls.
        ctx.destroySubcontext(request.getName());
        return new DirectoryResponse(controls);
    }
    
    private DirectoryResponse add(LdapContext ctx, AddRequest request) throws NamingException {
        ctx.createSubcontext(request.getName(), request.getAttrs());
        return new DirectoryResponse(controls);
    }
    
    private DirectoryResponse modify(LdapContext ctx, ModifyRequest request) throws NamingException {
        ctx.modifyAttributes(request.getName(), request.getModificationItems());
        return new DirectoryResponse(controls);
    }
    
    private DirectoryResponse extendedOperation(LdapContext ctx, LdapExtendedOperation ldapExtendedOperation)
    throws NamingException {
        // The ExtendedResponse returned by JNDI is not kept; the result comes from the operation
        // object through getDirectoryResponse.
        ctx.extendedOperation(ldapExtendedOperation);
        return ldapExtendedOperation.getDirectoryResponse();
    }
    
    public InitialContextFactory getContextFactory() throws NamingException {
        // The factory class name is the first value of service.CONTEXT_FACTORY; a missing or empty
        // control throws MissingControlException with code 106.
        Attribute contextFactoryName = controls.get("service.CONTEXT_FACTORY");
        
        if((contextFactoryName == null) || (contextFactoryName.size() == 0)) {
            DirectoryResponse directoryResponse = new DirectoryResponse(
                    106, controls);
            
            MissingControlException missingControl = new MissingControlException(
                    "A DirectoryServiceUtils.CONTEXT_FACTORY control must be specified", "service.CONTEXT_FACTORY");
            
            missingControl.setDirectoryResponse(directoryResponse);
            throw missingControl;
        }
        
        
        String contextFactoryClass = (String) contextFactoryName.get();
        
        try {
            // Class lookup, construction and the cast all sit inside the try, so an unknown class,
            // a class without an accessible no-argument constructor, or one that is not an
            // InitialContextFactory all become a ControlConfigException with code 106 that keeps
            // the cause.
            return (InitialContextFactory) Class.forName(contextFactoryClass).newInstance();
            
        } catch(Exception e) {
            DirectoryResponse directoryResponse = new DirectoryResponse(106, controls);
            ControlConfigException configException = new ControlConfigException("Exception " +
                    "occurred whilst attempting to initialise context factory", e, contextFactoryName);
            
            configException.setDirectoryResponse(directoryResponse);
            throw configException;
        }
    }
    
    /**
     * Get the ldapContext associated with this connection
     *
     * @return LdapContext associated with this connection
     */
    public LdapContext getLdapContext() {
        return ctx;
    }
    
    /**
     * Recovers response controls from a failed call. Nothing happens unless the exception's
     * resolved object is an LdapContext and reading its response controls succeeds.
     */
    public static void processControlResponses(NamingException exception, LdapControl[] ldapRequestControls,
            DirectoryControls callControls)
            throws DirectoryServiceException {
        // Attempt to extract the response controls from the exception
        Object resolvedObj = exception.getResolvedObj();
        
        if(!(resolvedObj instanceof LdapContext)) return;
        
        Control[] responseControls;
        try {
            responseControls = ((LdapContext)resolvedObj).getResponseControls();
            
        } catch(NamingException e) {
            // Don't worry if this fails, we did the best we can.
            Logger.FINER.log(JNDIContextConnection.class, "Response controls from resolvedObj " +
                    "error {0} : {1}", new Object[] {resolvedObj, e.toString()});
            return;
        }
        
        // If there's no control responses, get outta here
        if(responseControls == null) return;
        
        // Compile the responses
        DirectoryResponse response = (exception instanceof DirectoryServiceException) ?
            ((DirectoryServiceException)exception).getDirectoryResponse() :
            new DirectoryResponse(-1);
        
        // A DirectoryServiceException reuses its own response, and any other exception gets a new
        // response with code -1; the exception is stored under response.EXCEPTION before the
        // controls are handled.
        response.addResultData("response.EXCEPTION", exception);
        processControlResponses(response, responseControls, ldapRequestControls, callControls);
    }
    
    /**
     * Reads the response controls from the shared ctx, so it may only be called while connected.
     */
    public void processControlResponses(DirectoryResponse response, LdapControl[] ldapRequestControls, DirectoryControls callControls)
    throws Exception {
        processControlResponses(response, ctx.getResponseControls(), ldapRequestControls, callControls);
    }
    
    /**
     * For each response control, the first non-null request control that supports its ID and does
     * not throw UnsupportedOperationException handles it. For example, with request controls A
     * (not supporting the ID), B (supporting it but throwing) and C (supporting it), C's result is
     * stored under C's response ID.
     */
    public static void processControlResponses(DirectoryResponse response, Control[] responseControls,
            LdapControl[] ldapRequestControls, DirectoryControls callControls)
            throws DirectoryServiceException {
        
        // Either array being null skips all processing, for example when no connection request
        // controls were configured.
        if((responseControls == null) || (ldapRequestControls == null)) {
            Logger.FINEST.log(JNDIContextConnection.class, "Skipping process of LDAP control responses");
            return;
        }
        
        // Process the responses
        for(Control responseControl : responseControls) {
            DirectoryResponse controlResponse = null;
            String responseId = null;
            
            // Find a way to handle this response
            Outer:
            for(LdapControl requestControl : ldapRequestControls) {
                if((requestControl == null) || !requestControl.isResponseSupported(responseControl.getID())) continue Outer;
                
                // Handle the response for this control
                try {
                    responseId = requestControl.getResponseID();
                    controlResponse = requestControl.handleResponse(responseControl, callControls);
                    
                } catch(UnsupportedOperationException e) {
                    // Try again. Debug log this.
                    Logger.FINER.log(JNDIContextConnection.class, "Unable to handle response for control {0}",
                            new Object[] {requestControl.getID()});
                    continue Outer;
                }
                
                // The search stops at the first handler that returns, even if it returned null, in
                // which case nothing is added for that response control.
                break;
            }
            
            if(controlResponse != null) {
                response.addResponse(responseId, controlResponse);
            }
        }
    }
    
    /**
     * Sends a lookup of the empty name with no attributes and no controls through send, so it
     * throws ServiceNotConnectedException when not connected.
     */
    public void testConnection(DirectoryControls controls)
            throws NamingException {
        // Lookup the root of the directory
        send(new LookupRequest("", new String[] {}, new LdapControl[] {}));
        Logger.FINEST.log(this, "Completed test lookup on {0} ", serverUri);
    }
    
    protected Hashtable<String, Object> createEnvironment(DirectoryControls controls)
    throws NamingException {
        // Timeouts, binary attributes, custom properties and connection controls are read from the
        // merged controls; the factory, credential, referral and alias settings come from the
        // connection controls alone.
        DirectoryControls callControls = this.controls.merge(controls);
        
        // The connection controls form the base table, and the standard JNDI keys below are
        // written over it.
        Hashtable environment = this.controls.asHashtable();
        
        // Set the context factory class
        String contextFactoryClass = this.controls.getStringValue("service.CONTEXT_FACTORY", 0);
        
        if(contextFactoryClass != null) {
            environment.put(Context.INITIAL_CONTEXT_FACTORY, contextFactoryClass);
        }
        
        environment.put(Context.PROVIDER_URL, protocol + "://" + serverUri);
        
        // Set the authentication mode and authentication details
        Credential credential = (Credential) this.controls.getValue("service.AUTHENTICATION_CREDENTIALS", 0);
        
        // A credential with a null password is rejected with code 105; having no credential at all
        // passes this check.
        if((credential != null) && (credential.getPassword() == null)) {
            DirectoryResponse response = new DirectoryResponse(105,
                    callControls);
            
            ControlConfigException e = new ControlConfigException("Password for Credential cannot be " +
                    "null", null, this.controls.get("service.AUTHENTICATION_CREDENTIALS"));
            
            e.setDirectoryResponse(response);
            throw e;
        }
        
        // The default empty authMode is not null, so it is still written to the environment.
        if(authMode != null) {
            environment.put(Context.SECURITY_AUTHENTICATION, authMode);
        }
        
        // OPERATION_TIMEOUT also serves as the connect timeout unless CONNECT_TIMEOUT overrides
        // it: 30 alone gives read and connect timeouts of "30000", while 30 with CONNECT_TIMEOUT 5
        // gives a connect timeout of "5000".
        long responseTimeout = 0L;
        
        if(callControls.contains("service.OPERATION_TIMEOUT")) {
            responseTimeout = (callControls.getNumberValue("service.OPERATION_TIMEOUT", 0)
            .longValue() * 1000);
            
            environment.put(READ_TIMEOUT, Long.toString(responseTimeout));
        }
        
        if(callControls.contains("service.CONNECT_TIMEOUT")) {
            responseTimeout = (callControls.getNumberValue("service.CONNECT_TIMEOUT", 0)
            .longValue() * 1000);
        }
        
        // A zero or negative result leaves the connect timeout unset, so the provider's default
        // applies.
        if(responseTimeout > 0) {
            environment.put(CONNECT_TIMEOUT, Long.toString(responseTimeout));
        }
        
        // Enable/Disable referrals
        String referral = this.controls.getStringValue("service.REFERRAL_POLICY", 0);
        
        // The policy string is passed through unchanged as the JNDI referral setting.
        if(referral != null) {
            environment.put(Context.REFERRAL, referral);
        }
        
       // Setup de-ref aliases
       environment.put("java.naming.ldap.derefAliases", (this.controls.isSet("search.DEREF_ALIASES")
       ? "always" : "never"));
       
       // Setup the binary attributes
       if(callControls.contains("search.BINARY_ATTRIBUTES")) {
           // Only the first value of the control is used as the binary attribute list.
           environment.put(BINARY_ATTRIBUTES, callControls.getStringValue("search.BINARY_ATTRIBUTES",
                   0));
       }
        
        // Setup custom props
        DirectoryControls customSpecificControls = callControls.getByPrefix(LdapContext.class.getSimpleName());
        
        // Controls under the LdapContext prefix become raw environment entries with "LdapContext."
        // removed, so "LdapContext.java.naming.ldap.version" is set as "java.naming.ldap.version".
        for(Object item : customSpecificControls.asHashtable().entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            environment.put(((String) entry.getKey()).replace(LdapContext.class.getSimpleName() + ".",""), entry.getValue());
        }
        
        // Save connection controls for later
        if(callControls.contains("conn.ldaprequest.controls")) {
            // When this control is absent, connControls keeps whatever an earlier connect stored.
            connControls = callControls.getValues("conn.ldaprequest.controls", new LdapControl[0]);
        }
        
        Logger.FINEST.log(this, "Environment for {0} is : {1}", new Object[] {serverUri, environment});
        // The caller, connect, stores this table in the environment field for the subclass to use.
        return environment;
    }
}
