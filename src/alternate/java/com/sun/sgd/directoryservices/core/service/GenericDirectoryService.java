/*
 * Holds the shared machinery for one directory server connection reached through JNDI: layered
 * controls, a connector, a lookup cache, a user manager and the set of base DNs. The constructor
 * finds or registers this service's controls under its URI in the global controls, sets up the
 * handler, capabilities agent and a default user manager, then builds the lookup cache. connect
 * must succeed before search, lookup, add, delete, modify or authenticate, which otherwise throw a
 * not-connected error; it creates the connector, primes a base lookup, picks a user manager for
 * the server version and loads the base DNs. disconnect flushes the cache, resets the handler and
 * drops the connector. Names are turned into DNs against the base DNs, and responses passed
 * through createResponse are tagged with the external service id.
 */
package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.directoryservices.service.ServiceNotConnectedException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.auth.managers.UserManagerType;
import com.sun.sgd.directoryservices.core.cache.LookupCache;
import com.sun.sgd.directoryservices.core.connect.AddRequest;
import com.sun.sgd.directoryservices.core.connect.DeleteRequest;
import com.sun.sgd.directoryservices.core.connect.DirectoryConnector;
import com.sun.sgd.directoryservices.core.connect.ModifyRequest;
import com.sun.sgd.directoryservices.core.connect.SearchRequest;
import com.sun.sgd.directoryservices.core.jmx.ManagedBean;
import com.sun.sgd.directoryservices.core.jmx.ServiceManager;
import com.sun.sgd.directoryservices.core.util.CapabilitiesAgent;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.management.NotCompliantMBeanException;
import javax.naming.AuthenticationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapName;

/**
 * Subclasses supply the protocol-specific parts; this class also acts as a managed bean through
 * getBeanType, getBeanName and getBean.
 */
public abstract class GenericDirectoryService
    implements ManagedBean 
{
    /**
     * Suffix for per-protocol port keys built by getDefaultPort, e.g. protocol "ldap" gives
     * "service.ldap.PORT".
     */
    public static final String PORT = "PORT";
    
    /**
     * Read by connect for the attribute names fetched from the directory root right after
     * connecting.
     */
    public static final String BASE_LOOKUP_ATTRIBUTES = "service.BASE_LOOKUP_ATTRIBUTES";
    
    /**
     * When set, search neither splits an empty name across several bases nor rewrites the name
     * into a DN.
     */
    public static final String IGNORE_NAMING_CONTEXTS = "service.IGNORE_NAMING_CONTEXTS";
    
    /**
     * Prefix used both to load the built-in defaults from the resource file and to build port
     * keys.
     */
    public static final String CONTROL_PREFIX = "service";
    
    /**
     * Loaded once at class initialisation; it is the lowest-priority layer in every getControls
     * merge.
     */
    protected static final DirectoryControls DEFAULT_CONTROLS = getDefaultControls();
    
    /**
     * Shared across services; this service's own controls are stored inside it under externalId.
     */
    protected final DirectoryControls globalControls;
    
    /**
     * Middle layer of the merge; it also carries the current user manager under
     * "core.auth.USER_MANAGER" and receives the values added by loadDefaultsFor.
     */
    protected DirectoryControls controls;
    
    /**
     * Null until connect succeeds, and set back to null by disconnect or by a failed connect.
     */
    protected DirectoryConnector connector;
    
    /**
     * The service URI as a string, fixed at construction and used as the key into globalControls.
     */
    protected final String externalId;
    
    /**
     * Filled by initGenericService when empty; with a host whitelist it gets a unique numeric
     * suffix.
     */
    protected String serviceId;
    
    protected ServiceURI serviceUri;
    
    protected ServiceHandler handler;
    
    protected UserManager userManager;
    
    protected CapabilitiesAgent capAgent;

    /**
     * Insertion-ordered string form of the bases, used for multi-base searches and for picking the
     * single base when resolving names.
     */
    protected LinkedHashSet<String> baseDNs = new LinkedHashSet<String>();
    
    /**
     * Parsed form of the same bases, used for containment checks; addBaseDN keeps both sets in
     * step.
     */
    protected LinkedHashSet<LdapName> baseNames = new LinkedHashSet<LdapName>();
    
    protected LookupCache lookupCache;
    
    /**
     * Set only by connect and cleared by disconnect or a failed base lookup; every directory
     * operation except extendedOperation checks it first.
     */
    protected boolean connected;
    
    public GenericDirectoryService( DirectoryControls globalControls, 
        ServiceURI serviceUri )
        throws DirectoryServiceException
    {
        // Order matters here: serviceUri must be set before externalId, and initControls must run
        // before initGenericService writes the user manager into the service controls.
        this.globalControls = globalControls;
        this.serviceUri = serviceUri;
        externalId = this.serviceUri.toString();
        
        initControls();
        initGenericService();
        
        connected = false;
        
        // Cache settings are built from the fully merged controls and then given their own id and
        // timeout.
        DirectoryControls cacheControls = 
            new DirectoryControls( getControls( null ) );
        
        // An explicit id such as "main" becomes "DS:Lookup(main)"; without one the id is
        // "DS:Lookup(" plus the service URI + ")".
        if ( cacheControls.contains( "cache.CACHE_ID" ) ) {
            String cacheId = 
                cacheControls.getStringValue( "cache.CACHE_ID", 0 );
            cacheControls.add( "cache.CACHE_ID", 
                "DS:Lookup(" + cacheId + ")" );
        }
        else {
            cacheControls.add( "cache.CACHE_ID", 
                "DS:Lookup(" + externalId + ")" );
        }
        
        // The lookup timeout, taken as the first value from the merged controls, is handed to the
        // cache as its own timeout key.
        if ( cacheControls.contains( "search.LOOKUP_CACHE_TIMEOUT" ) ) {
            cacheControls.add( "cache.CACHE_TIMEOUT", getControls( null ).getNumberValue( 
                "search.LOOKUP_CACHE_TIMEOUT", 0 ) );
        }
        
        lookupCache = new LookupCache( this, cacheControls );
    }
    
    /**
     * Derives serviceId if absent, then creates the handler, the capabilities agent and a default
     * user manager; a failure to create that manager is raised with a response code of 52, so
     * construction fails.
     */
    protected void initGenericService()
        throws DirectoryServiceException
    {
        if ( serviceId == null || serviceId.length() == 0 ) {
            if ( hasWhitelist() ) {
                serviceId = serviceUri.toString() + "_" + 
                    getUniqueServiceID();
            } else {
                serviceId = serviceUri.toString();
            }
            
        }
        
        handler = new ServiceHandler( this );
        
        capAgent = new CapabilitiesAgent( this );
        
        // Load default UserManager class in case connect fails
        //
        try {
            // An empty version string is used here; connect later swaps in the manager for the
            // server's reported version.
            userManager = UserManagerType.create( "", this );
            getServiceControls().add( "core.auth.USER_MANAGER", userManager );
        }
        catch ( Exception exc ) {
            Logger.throwing( this, "Failed to load default user manager for {0} : {1}", new Object[]{ this, exc } );
            DirectoryResponse response = new DirectoryResponse( 
                52, globalControls );
            throw new DirectoryServiceException( "Failed to load the default user manager",response);  
        }    
    }
    
    /**
     * Fills the base DN sets either from the URI alone or, when the URI has no base, from every
     * namingContexts value of the directory root entry.
     */
    protected void initBaseDNs()
        throws NamingException
    {
        Logger.FINE.log( this, "Getting baseDNs for {0}", this );
        
        String baseDN = serviceUri.getBaseDN();
        if ( baseDN.length() > 0 ) {
            addBaseDN( baseDN );
        } else {
            // The empty name stays empty through getAbsoluteDN while no bases are known, so this
            // reads the root entry; it relies on connect having already set connected.
            DirectoryResponse response = lookup( "", new String[]{ "namingContexts" }, 
                new DirectoryControls() );
            
            Attributes rootAttrs = (Attributes) response.getResultData( "result.LOOKUP" );
            
            if ( rootAttrs == null ) {
                Logger.FINE.log( this, "No result from base lookup for {0}", this );
            } else {
                Attribute contexts = rootAttrs.get( "namingContexts" );
                if ( contexts != null ) {
                    NamingEnumeration values = contexts.getAll();
                    while ( values.hasMoreElements() ) {
                        String value = (String) values.next();
                        Logger.FINE.log( this, "Adding {0} as base for {1}", new Object[]{ value, this } );
                        // An unparseable value makes addBaseDN throw, which stops the loop and
                        // fails connect; repeated values are dropped by the sets.
                        addBaseDN( value );
                    }
                } else {
                    Logger.FINE.log( this, "No namingContexts for {0}", this );
                }
            }
        }
    }
    
    /**
     * Reuses the controls object already registered for this URI, so two services with the same
     * URI share one controls object.
     */
    protected void initControls()
        throws DirectoryServiceException
    {
        if ( globalControls.contains( externalId ) ) {
            controls = (DirectoryControls) globalControls.getValue( externalId, 0 );
        } else {
            // Create a new set of controls for this service and add
            // to the global controls for config
            //
            controls = new DirectoryControls();
            globalControls.add( externalId, controls );
        }
    }
    
    /**
     * Returns a 401 response instead of failing when already connected; a connect error is
     * converted to the API exception after the half-made connector is closed.
     */
    public DirectoryResponse connect( DirectoryControls controls )
        throws DirectoryServiceException
    {
        DirectoryControls callingControls = getControls( controls );
        
        if ( connected ) {
            // Trying to connect on a connected service.
            return new DirectoryResponse( 401, callingControls );
        }
        
        connector = new DirectoryConnector( this );
        
        DirectoryResponse response = null;
        try {
            // The caller's raw controls go to the connector, not the merged set.
            response = connector.connect( controls );
            // The flag is set only after the connector succeeds, so the finally block below can
            // tell a failed connect from a good one.
            connected = true;
        }
        catch ( NamingException exc ) {
            Logger.throwing( this, "Connect to {0} failed : {1}", new Object[]{ getServiceUri(), exc } );
            throw DirectoryServiceUtils.getAPIException( exc );
        }
        finally {
            // Clean up if there was an error
            //
            if ( !connected ) {
                try {
                    connector.disconnect();
                }
                catch ( NamingException e ) {
                    Logger.FINE.log( this, 
                        "Failed to disconnect connector after connect error : {1}", e.toString() );
                }
                connector = null;
            }
        }
        
        // Perform a base object lookup for the default attributes if defined
        //
        try {
            // Failures of this priming lookup are only logged and do not fail the connect.
            String[] attributes = getControls().getStringValues( BASE_LOOKUP_ATTRIBUTES );
            // Do the lookup in a way that doesn't interfere with the cache values
            //
            DirectoryControls lookupControls = new DirectoryControls();
            lookupControls.add( "dir-cache.SKIP_CACHE", Boolean.TRUE );
            lookupCache.get( "", attributes, lookupControls );
        }
        catch ( NamingException e ) {
            Logger.FINE.log( this, "Failed to get attributes at base of directory : {0}", e.toString() );
        }
        
        // Replace the default user manager with one for the directory version
        String userManagerVersion = capAgent.getVersion();
        try {
            userManager = UserManagerType.create( userManagerVersion, this );    
            getServiceControls().add( "core.auth.USER_MANAGER", userManager );
            Logger.FINEST.log( this, "Using user manager {0}", userManager );
        }
        catch ( Exception exc ) {
            Logger.FINE.log( this, "Failed to initialize UserManager {0} for {1}. Using default.",
                new Object[]{ userManagerVersion, this } );
        }
        
        response.addResultData( "response.SERVICE_VERSION", userManagerVersion );
        
        try {
            // Bases are loaded last because the root lookup they may need goes through lookup,
            // which requires the connected flag.
            initBaseDNs();
        } catch ( NamingException exc ) {
            Logger.throwing( this, "Failed to initialize service bases for {0} : {1}", new Object[]{ this, exc } );
            // A service without its bases is not connected, so that connect can be retried.
            connected = false;
            throw DirectoryServiceUtils.getAPIException( exc );
        }
        
        return createResponse( response );
    }
    
    /**
     * Returns a 402 response when not connected; otherwise flushes cached lookups and handler
     * state before closing the connection.
     */
    public DirectoryResponse disconnect()
        throws DirectoryServiceException
    {
        if ( !connected ) {
            // Not connected. Cannot disconnect    
            return new DirectoryResponse( 402, getControls( null ) );
        }
        
        try {
            lookupCache.flush();
            handler.resetState();
            return createResponse( connector.disconnect() );
        }
        catch ( NamingException exc ) {
            Logger.throwing( this, "Failed disconnect from {0} : {1}", new Object[]{ this, exc } );
            throw DirectoryServiceUtils.getAPIException( exc );
        }
        finally {
            // Ensure that the connector is removed
            //
            connected = false;
            // Cleared in finally so the service is left disconnected even when closing the
            // connection throws.
            connector = null;
        }
    }
    
    /**
     * Delegates to the user manager; a JNDI authentication failure becomes the API authentication
     * exception with a 403 response and the credential, and any other naming failure is converted.
     */
    public DirectoryResponse authenticate( Credential credential, DirectoryControls controls )
        throws DirectoryServiceException
    {
        if ( !connected ) {
            throw notConnected( "authenticate", credential );
        }
        
        DirectoryResponse response = null;
        try {
            response = userManager.authenticate( credential, controls );
        }
        catch ( AuthenticationException e ) {
            DirectoryResponse authResponse = new DirectoryResponse( 403, controls );
            Logger.throwing( this, "Authentication of {0} failed : {1}", new Object[]{ credential, e } );
            throw new com.sun.directoryservices.auth.AuthenticationException( e.getMessage(), e, authResponse, credential );
        }
        catch ( NamingException e ) {
            Logger.throwing( this, "Failed auth of {0} to {1}: {2}", new Object[]{ credential, this, e } );
            throw DirectoryServiceUtils.getAPIException( e );
        }
        return createResponse( response );
    }

    /**
     * Runs one search, or one search per base when the name is empty and several bases exist; a
     * request timeout above the service's own uses a temporary dedicated connection.
     */
    public DirectorySearchResults search( String filter, int scope, String searchFilter, String[] attributes, 
        DirectoryControls controls )
        throws NamingException
    {
        if ( !connected ) {
            throw notConnected( "search", filter );
        }
        
        DirectoryControls callingControls = getControls( controls );
        
        // If there are multiple baseDNs and we don't have a filter then turn this
        // search into a multi-base search
        //
        if ( ( filter == null || filter.length() == 0 ) && baseDNs.size() > 1 && 
             !callingControls.isSet( IGNORE_NAMING_CONTEXTS ) )
        {
            DirectorySearchResults results = new DirectorySearchResults();
            DirectoryResponse response = results.getDirectoryResponse();
            
            for( String base : baseDNs ) {
                try {
                    // execute a search on the baseDN
                    //
                    DirectorySearchResults baseResults = search( base, scope, searchFilter,
                        attributes, controls );
                    results.addResultEnumeration( baseResults );
                    response.addResponse( base, new DirectoryResponse( callingControls ) );
                } 
                catch ( DirectoryServiceException e ) {
                    response.addResponse( base, e.getDirectoryResponse() );                    
                }
            }

            // createResponse tags the aggregate response in place, so its return value is not
            // needed.
            createResponse( response );

            return results;
        }
        
        // Convert the filter name to a dn depending on if we're using the service
        // uri or the directory controls
        //
        String dn = null;
        if ( callingControls.isSet( IGNORE_NAMING_CONTEXTS ) ) {
            // Used verbatim: no base is appended and slashes are not escaped.
            dn = filter;
        } else {
            dn = getDNFromName( filter, callingControls );
        }
        
        SearchRequest sRequest = new SearchRequest( dn, scope, searchFilter, attributes, controls );
        
        Number requestTimeoutValue = null;
        if ( controls != null ) {
            requestTimeoutValue = controls.getNumberValue( "service.OPERATION_TIMEOUT", 0 );
        }
        
        Number currentTimeoutValue = getControls().getNumberValue( "service.OPERATION_TIMEOUT", 0 );
        
        DirectoryConnector connectorToUse = null;
        // Compared only when both values are present, e.g. a request timeout of 60000 against a
        // service value of 30000 opens a new connection; equal or lower values use the shared
        // connector.
        if ( requestTimeoutValue != null && currentTimeoutValue != null && 
            requestTimeoutValue.intValue() > currentTimeoutValue.intValue() )
        {
            // Establish a new connection to perform the search with the time limit as the 
            // read timeout
            //
            Logger.FINEST.log( this, "Search time limit ({0}ms) > current read timeout ({1}ms). "
                + "Searching using a new connection.", new Object[]{ requestTimeoutValue, currentTimeoutValue } );
            connectorToUse = new DirectoryConnector( this );
            try {
                // Opened with the caller's raw controls, which carry the longer timeout.
                connectorToUse.connect( controls );
            }
            catch ( NamingException exc ) {
                // A half-made connection is closed before the failure goes up
                connectorToUse.disconnect();
                throw exc;
            }
        }
        
        DirectoryResponse response = null;
        try {
            if ( connectorToUse == null ) {
                response = connector.processRequest( sRequest, controls );
            } else {
                response = connectorToUse.processRequest( sRequest, controls );
            }
        }
        catch ( NamingException exc ) {
            Logger.throwing( this, "Failed to process request {0} : {1}", new Object[]{ sRequest, exc } );
            throw DirectoryServiceUtils.getAPIException( exc );
        }
        finally {
            // Ensure that we remove any temporary connector
            //
            if ( connectorToUse != null ) {
                try {
                    connectorToUse.disconnect();
                }
                catch ( NamingException e ) {
                    Logger.FINE.log( this, "Failed to close search connection {0} : {1}",
                        new Object[]{ connectorToUse, e } );
                }
            }
        }
        
        NamingEnumeration enumeration = (NamingEnumeration) response.getResultData( "result.SEARCH" );
        if ( enumeration == null ) {
            // A response lacking "result.SEARCH" is reported as a failure that carries that
            // response.
            throw new DirectoryServiceException( "No search result in response", response );
        }
        
        DirectorySearchResults results = new DirectorySearchResults();
        
        // With several bases, or when asked, the results get the searched DN as base name and are
        // set to force absolute names.
        if ( baseDNs.size() > 1 || callingControls.isSet( "search.FORCE_ABSOLUTE_DN" ) ) {
            results.setBaseName( dn );
            results.setForceAbsoluteName( true );
        }
        
        results.addResultEnumeration( enumeration );

        createResponse( results.getDirectoryResponse() );

        return results;
    }
    
    /**
     * Answers from the lookup cache using the resolved DN; a null result is raised as a
     * name-not-found error, which the catch below logs and converts like any other naming failure.
     */
    public DirectoryResponse lookup( String name, String[] attributes, 
        DirectoryControls controls )
        throws DirectoryServiceException
    {
        if ( !connected ) {
            throw notConnected( "lookup", name );
        }
        
        DirectoryControls callingControls = getControls( controls );
        
        String dn = getDNFromName( name, callingControls );
        
        // Check to see if the controls say to skip the cache
        //
        if ( callingControls.isSet( "search.IGNORE_LOOKUPS_CACHE" ) ) {
            Logger.FINEST.log( this, 
                "Ignoring lookups cache for \"{0}\"",name );
            // The skip flag is written into the caller's own controls object, not the merged copy,
            // because the cache receives the caller's controls; one is made if there is none.
            if ( controls == null ) {
                controls = new DirectoryControls();
            }
            controls.add( "dir-cache.SKIP_CACHE", Boolean.TRUE );
        }
        
        DirectoryResponse response = null;
        try {
            // The caller's controls, possibly with the skip flag added above, are what the cache
            // receives.
            Attributes attributeValues = lookupCache.get( dn, attributes, controls );
            if ( attributeValues != null ) {
                response = new DirectoryResponse( callingControls );
                response.addResultData( "result.LOOKUP", attributeValues );
            } else {
                NameNotFoundException e = new NameNotFoundException( 
                    "Lookup failed as name does not exist", null, dn );
                Logger.throwing( this, "Not found {0}", new Object[]{ dn, e } );
                throw e;
            }
        }
        catch ( NamingException exc ) {
            Logger.throwing( this, "Failed lookup of {0} : {1}", new Object[]{ name, exc } );
            throw DirectoryServiceUtils.getAPIException( exc );
        }
        
        return createResponse( response );
    }
    
    /**
     * The DN is resolved with merged controls outside the try, so errors from that step propagate
     * unconverted; the raw controls go to the connector.
     */
    public DirectoryResponse delete( String name, DirectoryControls controls )
        throws DirectoryServiceException
    {
        if ( !connected ) {
            throw notConnected( "delete", name );
        }
        
        DeleteRequest request = new DeleteRequest( 
            getDNFromName( name, getControls( controls ) ) );

        DirectoryResponse response = null;
        try {
            response = connector.processRequest( request, controls );
        }
        catch ( NamingException exc ) {
            Logger.throwing( this, "Failed delete of {0} : {1}", new Object[]{ name, exc } );
            throw DirectoryServiceUtils.getAPIException( exc );
        }
        
        return createResponse( response );
    }

    /**
     * Same pattern as delete: resolve the DN with merged controls, send an add request with the
     * caller's controls, convert naming failures.
     */
    public DirectoryResponse add( String name, Attributes attributes, 
        DirectoryControls controls )
        throws DirectoryServiceException
    {
        if ( !connected ) {
            throw notConnected( "add", name );
        }
        
        AddRequest request = new AddRequest( 
            getDNFromName( name, getControls( controls ) ), attributes );
        
        DirectoryResponse response = null;
        try {
            response = connector.processRequest( request, controls );
        }
        catch ( NamingException exc ) {
            Logger.throwing( this, "Failed add of {0} : {1}", new Object[]{ name, exc } );
            throw DirectoryServiceUtils.getAPIException( exc );
        }
        
        return createResponse( response );
    }

    /**
     * Single-operation form: the one operation code is applied to all the given attributes.
     */
    public DirectoryResponse modify( String name, int operation, 
        Attributes attributes, DirectoryControls controls )
        throws DirectoryServiceException
    {
        if ( !connected ) {
            throw notConnected( "modify", name );
        }
        
        DirectoryResponse response = null;
        try {
            ModifyRequest request = new ModifyRequest( 
                getDNFromName( name, getControls( controls ) ), operation, attributes );
            
            response = connector.processRequest( request, controls );
        }
        catch ( NamingException exc ) {
            Logger.throwing( this, "Failed modify of {0} : {1}", new Object[]{ name, exc } );
            throw DirectoryServiceUtils.getAPIException( exc );
        }
        
        return createResponse( response );
    }

    /**
     * List form: each ModificationItem carries its own operation and attribute.
     */
    public DirectoryResponse modify( String name, ModificationItem[] modList, 
        DirectoryControls controls )
        throws DirectoryServiceException
    {
        if ( !connected ) {
            throw notConnected( "modify", name );
        }
        
        DirectoryResponse response = null;
        try {
            ModifyRequest request = new ModifyRequest( 
                getDNFromName( name, getControls( controls ) ), modList );
            
            response = connector.processRequest( request, controls );
        }
        catch ( NamingException exc ) {
            Logger.throwing( this, "Failed modify of {0} : {1}", new Object[]{ name, exc } );
            throw DirectoryServiceUtils.getAPIException( exc );
        }
        
        return createResponse( response );
    }
    
    /**
     * Does not check the connected flag; the operation finds this service under
     * "extended.OP_OBJECT" in the merged controls.
     */
    public DirectoryResponse extendedOperation( ExtendedOp operation, 
        DirectoryControls controls )
    throws DirectoryServiceException
    {
        DirectoryControls callingControls = getControls( controls );
        callingControls.add( "extended.OP_OBJECT", this );
        return createResponse( operation.execute( callingControls ) );
    }
    
    public String getUrl()
    {
        return serviceUri.toString();
    }
    
    public ServiceURI getServiceUri()
    {
        return serviceUri;
    }
    
    public String getServiceId()
    {
        return serviceId;
    }
    
    public String getExternalId()
    {
        return externalId;
    }
    
    /**
     * Returns the live internal set, so caller changes affect name resolution and can leave it out
     * of step with baseNames.
     */
    public Set<String> getBaseDNs()
    {
        return baseDNs;
    }
    
    public ServiceHandler getServiceHandler()
    {
        return handler;
    }
    
    public DirectoryControls getServiceControls()
    {
        return controls;
    }
    
    public UserManager getUserManager()
    {
        return userManager;
    }
    
    /**
     * Null while disconnected.
     */
    public DirectoryConnector getConnector()
    {
        return connector;
    }
    
    public LookupCache getLookupCache()
    {
        return lookupCache;
    }
    
    public boolean isConnected()
    {
        return connected;
    }
    
    public CapabilitiesAgent getCapabilitiesAgent()
    {
        return capAgent;
    }

    /**
     * Every base goes into both sets; the string set keeps order while the parsed set is used for
     * containment.
     */
    protected void addBaseDN( String newBase )
        throws InvalidNameException
    {
        baseDNs.add( newBase );
        baseNames.add( new LdapName( newBase ) );
    }
    
    /**
     * Checks whether the name lies under one of the service's base DNs.
     *
     * @param name name to check
     * @return true if name is acceptable
     */
    public boolean isValidBase( String name )
    {
        // With no bases known every name is accepted; otherwise the first base that contains the
        // name decides.
        if ( baseNames.size() == 0 ) {
            Logger.FINEST.log( this, "No baseDNs for {0}, {1} is valid.", new Object[]{ this, name } );
            return true;
        }
        else {
            for ( LdapName base : baseNames ) {
                if ( DirectoryServiceUtils.containsBaseDN( name, base ) ) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Loads default control values from the properties resource file
     * associated with the given object and adds them to the service controls.
     *
     * @param customizer object whose resource file is read
     * @exception DirectoryServiceException if loading the default values fails
     */
    public void loadDefaultsFor( Object customizer, String filename, String prefix )
        throws DirectoryServiceException
    {
        ResourceManager manager = ResourceManager.getManager( customizer, filename );
        controls.addDefaults( manager.loadAll( prefix ) );
    }
    
    /**
     * Loads default control values from the properties resource file
     * associated with the given class and adds them to the service controls.
     *
     * @param customizer class whose resource file is read
     * @exception DirectoryServiceException if loading the default values fails
     */
    public void loadDefaultsFor( Class customizer, String filename, String prefix )
        throws DirectoryServiceException
    {
        ResourceManager manager = ResourceManager.getManager( customizer, filename );
        controls.addDefaults( manager.loadAll( prefix ) );
    }
    
    
    /**
     * Returns the service's control values merged with the request controls.
     *
     * @param requestControls Request controls that take priority
     * @return merged DirectoryControls for this service
     */
    public DirectoryControls getControls( DirectoryControls requestControls ) 
        throws DirectoryServiceException
    {            
        // Create a copy of the controls and merge in the 
        // values, priority to the right (i.e. the object calling merge 
        // has the lowest priority
        //
        // 1. DEFAULT_CONTROLS - built-in defaults
        // 2. globalControls - system (i.e. property settings)
        // 3. this.controls - service specific controls
        // 4. requestControls - overridden by the passed in controls
        //
        DirectoryControls callerControls = DEFAULT_CONTROLS.merge( globalControls  ).merge( controls );
        return callerControls.merge( requestControls );
    }

    public DirectoryControls getControls() 
        throws DirectoryServiceException
    {            
        DirectoryControls callerControls = DEFAULT_CONTROLS.merge( globalControls ).merge( controls );
        return callerControls;
    }
    
    /**
     * Called from the static initializer, so the resource file is read when the class is first
     * loaded.
     */
    public static DirectoryControls getDefaultControls()
    {
        ResourceManager mgr = ResourceManager.getManager( GenericDirectoryService.class );
        return mgr.loadAll( GenericDirectoryService.CONTROL_PREFIX );
    }
    
    /**
     * Unless "service.IGNORE_URL_BASE" is set the name is first made absolute; then every "/"
     * becomes "\/", e.g. "cn=a/b" gives "cn=a\/b", so JNDI does not read it as a composite-name
     * separator.
     */
    public String getDNFromName( String name, DirectoryControls controls )
        throws DirectoryServiceException
    {
        String dn = name;
        if ( !controls.isSet( "service.IGNORE_URL_BASE" ) ) {
            dn = getAbsoluteDN( name );
        }
        
        return dn.replaceAll("/", "\\\\/" );
    }
    
    public String getAbsoluteDN( String name )
    {
        // With one base "dc=ex,dc=com", null or "" resolve to that base; with no bases this gives
        // "", and with several bases null gives the first one inserted.
        if ( name == null || ( name.length() == 0 && baseDNs.size() == 1 ) ) {
            // Base object search; without any base it is the empty name
            //
            return baseDNs.isEmpty() ? "" : baseDNs.iterator().next();
        }
        
        if ( baseNames.size() == 1 ) {
            LdapName base = baseNames.iterator().next();
            // E.g. "cn=u" becomes "cn=u,dc=ex,dc=com", while a name already under the base is
            // returned unchanged.
            if ( !DirectoryServiceUtils.containsBaseDN( name, base ) ) {
                // Add the baseDN after the name
                //
                return name + "," + base;
            }
        }
        // The name contains the baseDN or there's multiple baseDNs so leave the 
        // name as it is
        //
        return name;
    }
    
    /**
     * Looks only in this service's own controls, not the merged set; if the value cannot be read,
     * the URI-based externalId is used.
     */
    public String getExternalServiceId()
    {
        if ( getServiceControls().contains( "service.SERVICE_ID" ) ) {
            try {
                return getServiceControls().
                    getStringValue( "service.SERVICE_ID", 0 );
            }
            catch ( DirectoryServiceException exc ) {
                Logger.FINEST.log( this, "No custom service id for {0}", this );
            }
        }
        return externalId;        
    }
    
    /**
     * This returns a list of remote machines the service is talking to.
     */
    protected ArrayList<String> getServerList()
        throws DirectoryServiceException
    {
        ArrayList<String> control = new ArrayList<String>();
        control.add( serviceUri.getHostname() );
        return control;
    }
    
    /**
     * Adds the service id to the given response and returns the same object.
     */
    protected DirectoryResponse createResponse( DirectoryResponse response )
    {
        response.addResultData( "response.SERVICE_ID", getExternalServiceId() );
        return response;
    }
    
    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "#" + getUrl();
    }
    
    /**
     * E.g. protocol "ldap" reads the first number under "service.ldap.PORT" from the merged
     * controls.
     */
    protected int getDefaultPort( String protocol )
        throws DirectoryServiceException
    {
        String name = CONTROL_PREFIX + "." + protocol + "." + PORT;
        return getControls( null ).getNumberValue( name, 0 ).intValue();
    }
    
    /**
     * The whitelist's presence also decides whether serviceId gets a unique suffix.
     */
    protected boolean hasWhitelist()
        throws DirectoryServiceException
    {
        return getControls( null ).contains( "service.HOST_WHITE_LIST" );
    }
    
    protected String[] getWhitelist()
        throws DirectoryServiceException
    {
        return getControls( null ).getStringValues( "service.HOST_WHITE_LIST" );
    }
    
    protected boolean hasBlacklist()
        throws DirectoryServiceException
    {
        return getControls( null ).contains( "service.HOST_BLACK_LIST" );
    }
    
    protected String[] getBlacklist()
        throws DirectoryServiceException
    {
        return getControls( null ).getStringValues( "service.HOST_BLACK_LIST" );
    }

    private static long lastServiceID = 0;
    private static final Object SERVICE_ID_LOCK = new Object();
    /**
     * Strictly increasing per loaded class: if the clock gives 1000 and the last id was 1000, this
     * returns 1001, and another call within that millisecond returns 1002.
     */
    protected static long getUniqueServiceID()
    {
        long id = System.currentTimeMillis();
        // The compare and update run under one lock so concurrent callers cannot receive the same
        // id.
        synchronized ( SERVICE_ID_LOCK )
        {
            if ( id <= lastServiceID ) {
                id = lastServiceID + 1;
            }
            lastServiceID = id;
        }
        return id;
    }
    
    /**
     * Builds rather than throws the exception so callers can write "throw notConnected(...)"; it
     * carries a 402 response without controls, the same code disconnect returns when not
     * connected.
     */
    protected DirectoryServiceException notConnected( String message, Object param )
    {
        DirectoryResponse response = new DirectoryResponse( 402 );
        ServiceNotConnectedException e = 
            new ServiceNotConnectedException( message + " failed. Service not connected", null );
        e.setDirectoryResponse( response );
        Logger.throwing( this, "{0}({1}) failed. Service not connected : {2}", new Object[]{ message,
            param, e } );
        return e;
    }
    
    public String getBeanType()
    {
        return "Service";
    }
    
    public String getBeanName()
    {
        // Services that point at the same host get the same bean name.
        return getServiceUri().getHostname();
    }
    
    public Object getBean()
        throws NotCompliantMBeanException
    {
        // A new manager object is created on each call.
        return new ServiceManager( this );
    }
}
