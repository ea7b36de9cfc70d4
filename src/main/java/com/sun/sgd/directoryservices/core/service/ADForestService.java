package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.directoryservices.service.ServiceURLFactory;
import com.sun.sgd.directoryservices.core.util.DNSAgent;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * AD forest service. AD forests are accessed by using the global catalog.
 * If a forest base is used, service will be scoped to that domain. An empty
 * base will discover the domains of this forest with the
 * <em>DOMAIN_ID_FILTER</em> control. Operations with <em>DOMAIN_SCOPE</em>
 * set are sent to a service for the domain of the object name.
 */
public class ADForestService extends ADService {

    /**
     * Operations performed are relative to the domain of the object name.
     */
    public static final String DOMAIN_SCOPE = "service.ad.forest.DOMAIN_SCOPE";
    /**
     * List of domains to initialize on start-up.
     */
    public static final String DOMAIN_INIT_LIST = "service.ad.forest.DOMAIN_INIT_LIST";
    /**
     * LDAP filter referring to attributes of naming context objects
     * that can be used with a base of "".
     */
    public static final String DOMAIN_ID_FILTER = "service.ad.forest.DOMAIN_ID_FILTER";
    /**
     * Skip domain detection operations, only default domain will be available
     */
    public final static String SKIP_DOMAIN_DETECTION = "service.ad.forest.SKIP_DOMAIN_DETECTION";
    // Map of domainName with service objects
    protected ConcurrentHashMap<String, ADDomainService> domains =
        new ConcurrentHashMap<String, ADDomainService>();
    /**
     * These are lowercased names built by domainFromObjName. While the list is empty, authenticate
     * and getDomainService accept any domain.
     */
    protected ArrayList<String> supportedDomains = new ArrayList();

    /**
     * Creates an AD forest service.
     * @param serviceId the id of this directory service.
     * @param controls <em>ControlSet</em> for this directory service.
     * @param serviceURI Service URI.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    public ADForestService(String serviceId, DirectoryControls controls, ServiceURI serviceURI)
        throws DirectoryServiceException
    {
        super(serviceId, controls, serviceURI);
    }

    /**
     * After connection from parent class/whitelist/DNS <code>initBaseDNs</code>
     * will initialize the valid base DNs for this service.
     * @throws javax.naming.NamingException
     */
    @Override
    protected void initBaseDNs() throws NamingException {

        // There are three outcomes: an explicit base scopes the forest to one domain, a
        // DOMAIN_ID_FILTER search discovers domains, or detection is skipped and no bases are
        // added.
        Logger.FINE.log(this, "Getting forest bases for {0}", this);
        String discoveryFilter = null;
        // If a base was provided, add it to list of contexts
        String baseDN = serviceUri.getBaseDN();
        if (baseDN.length() > 0) {
            addBaseDN(baseDN);
            supportedDomains.add(domainFromObjName(baseDN));
        } else if (!getControls().isSet(SKIP_DOMAIN_DETECTION)) {
            // Only the first value of DOMAIN_ID_FILTER is used.
            discoveryFilter = getControls().getStringValue(DOMAIN_ID_FILTER, 0);
            if (discoveryFilter != null) {
                // This calls this class's search with a new, empty control set, so DOMAIN_SCOPE is
                // not set and the empty base adds IGNORE_NAMING_CONTEXTS.
                Logger.FINER.log(this, "Search for domains with {0}", discoveryFilter);
                // Perform a subtree search
                for (SearchResult sres : this.search("",
                    SearchControls.SUBTREE_SCOPE,
                    discoveryFilter,
                    new String[]{"dn"},
                    new DirectoryControls()))
                {
                    Attributes attrs = sres.getAttributes();
                    // Get dn
                    String domainBase = (String) attrs.get("dn").
                        get();
                    Logger.FINE.log(this, "Adding {0} as base for {1}",
                        new Object[]{domainBase, this});

                    // Add base DN
                    addBaseDN(domainBase);
                    // Base DNs and domain names are added together, one pair per search result.
                    supportedDomains.add(domainFromObjName(domainBase));
                }
                if (supportedDomains.isEmpty()) {
                    Logger.FINE.log(this, "No supported domains found for {0}", this);
                }
                if (baseDNs.size() == 0) {
                    Logger.FINE.log(this, "No result from base lookup for {0}", this);
                }

            } else {
                Logger.FINE.log(this, "No domain id filter for {0}", this);
            }
        } else {
            Logger.FINE.log(this, "Domain detection disabled for {0}", this);
            // Leave naming contexts empty
        }
    }

    /**
     * The domain is read only after prepareCredential has run. It is compared lowercased, and only
     * when a supported domain list exists.
     */
    @Override
    public DirectoryResponse authenticate(Credential cred,
        DirectoryControls controls)
        throws DirectoryServiceException
    {
        if (!connected) {
            throw notConnected("authenticate", cred);
        }
        userManager.prepareCredential(cred, controls);

        String domain = cred.getDomain();
        if (supportedDomains.size() > 0 &&
            !supportedDomains.contains(domain.toLowerCase()))
        {
            AuthenticationException ae = new AuthenticationException(
                "Invalid user domain", null, new DirectoryResponse(
                215), cred);
            Logger.throwing(this, "Domain {0} not found in {1} : {2}",
                new Object[]{domain, this, ae});
            throw ae;
        }
        return super.authenticate(cred, controls);
    }

    /**
     * Connects to AD domains in <code>DOMAIN_INIT_LIST</code>. The response
     * of each domain connection is added under the name of the domain.
     * @param controls <em>DirectoryControls</em> for this domain operation.
     * @return DirectoryResponse of the forest with responses for each
     * initialized domain.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    @Override
    public DirectoryResponse connect(DirectoryControls controls) throws DirectoryServiceException {

        // Connect self, which sets auth data and returns attributes
        DirectoryResponse dirResponse = super.connect(controls);

        // Get list of domains
        for (String domain : getControls(controls).getStringValues(DOMAIN_INIT_LIST)) {
            // Init domain
            ADDomainService domainService = getDomainService(domain, controls);
            // Domains already connected, for example by an earlier DOMAIN_SCOPE operation, are
            // skipped and add no response. Each new response is stored under its domain name.
            if (!domainService.isConnected()) {
                dirResponse.addResponse(domain, domainService.connect(controls));
            }
        }
        return dirResponse;
    }

    /**
     * Disconnect from all resources connected through this forest.
     * @return <em>DirectoryResponse</em> of the success/error of
     * each distinct resource within this AD forest.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    @Override
    public DirectoryResponse disconnect() throws DirectoryServiceException {

        // Return disconnect information for the domain plus forest
        DirectoryResponse domainResponses = new DirectoryResponse(getControls());

        // Disconnect all domains
        if (!domains.isEmpty()) {
            DirectoryResponse response = null;
            // Each domain is disconnected on its own. A failure is recorded as that domain's
            // response and does not stop the remaining domains.
            for (Map.Entry<String, ADDomainService> entry : domains.entrySet()) {
                Logger.FINEST.log(this,
                    "Forest {0} disconnecting domain {1}", new Object[]{this, entry.getKey()});
                try {
                    response = entry.getValue().disconnect();
                } catch (DirectoryServiceException ex) {
                    Logger.FINER.log(this, "Forest {0} failed to disconnect from {1}",
                        new Object[]{this, entry.getKey()});
                    response = ex.getDirectoryResponse();
                }
                domainResponses.addResponse(entry.getKey(), response);

            }
        }
        // Disconnect self
        DirectoryResponse dirRes = super.disconnect();
        // Domain responses are nested under "response.DISCONNECT" only when at least one domain
        // service was created.
        if (!domains.isEmpty()) {
            // Add DISCONNECT response
            dirRes.addResponse(
                "response.DISCONNECT", domainResponses);
        }

        return dirRes;
    }

    /**
     * With DOMAIN_SCOPE set, the lookup goes to the domain of the name, and that domain is
     * connected lazily. "response.CONNECT" is attached only on the call that made the connection.
     * controls must be non-null.
     */
    @Override
    public DirectoryResponse lookup(String name, String[] attrIDs,
        DirectoryControls controls)
        throws DirectoryServiceException
    {
        // perform referral based on domain
        if (controls.isSet(DOMAIN_SCOPE)) {
            // Get domain service
            ADDomainService domainService = getDomainService(domainFromObjName(name), controls);
            // Init if not connected
            DirectoryResponse dirResponse = null;
            if (!domainService.isConnected()) {
                // Get start-up information
                dirResponse = domainService.connect(controls);
            }
            // Perform Lookup
            DirectoryResponse dirRes = domainService.lookup(name, attrIDs, controls);
            // Include connection information
            if (dirResponse != null) {
                dirRes.addResponse("response.CONNECT", dirResponse);
            }
            return dirRes;
        }
        // Default - uses forest connection
        return super.lookup(name, attrIDs, controls);
    }

    /**
     * This follows the same DOMAIN_SCOPE routing as lookup, with the connect response stored
     * inside the search results' response.
     */
    @Override
    public DirectorySearchResults search(String base, int scope, String filter,
        String[] attrIDs,
        DirectoryControls controls)
        throws NamingException
    {
        // perform referral based on domain
        if (controls.isSet(DOMAIN_SCOPE)) {

            // Get domain service
            ADDomainService domainService = getDomainService(domainFromObjName(base), controls);
            // Init if not connected
            DirectoryResponse dirResponse = null;
            if (!domainService.isConnected()) {
                // Get start-up information
                dirResponse = domainService.connect(controls);
            }
            // Perform search
            DirectorySearchResults dirRes = domainService.search(base, scope, filter, attrIDs, controls);
            // Include connection information
            if (dirResponse != null) {
                dirRes.getDirectoryResponse().
                    addResponse("response.CONNECT", dirResponse);
            }
            return dirRes;
        }
        
        // Default - uses forest connection
        // Naming contexts are ignored for searches with an empty base
        if (base == null || base.length() == 0) {
            // The flag is added to the supplied controls before they are passed to the superclass.
            controls.add("service.IGNORE_NAMING_CONTEXTS", Boolean.TRUE);
        }        
        return super.search(base, scope, filter, attrIDs, controls);
    }

    /**
     * This is the same DOMAIN_SCOPE routing as lookup, applied to delete.
     */
    @Override
    public DirectoryResponse delete(String name, DirectoryControls controls)
        throws DirectoryServiceException
    {
        // perform referral based on domain
        if (controls.isSet(DOMAIN_SCOPE)) {
            // Get domain service
            ADDomainService domainService = getDomainService(domainFromObjName(name), controls);
            // Init if not connected
            DirectoryResponse dirResponse = null;
            if (!domainService.isConnected()) {
                // Get start-up information
                dirResponse = domainService.connect(controls);
            }
            // Perform delete
            DirectoryResponse dirRes = domainService.delete(name, controls);
            // Add connection information
            if (dirResponse != null) {
                dirRes.addResponse("response.CONNECT", dirResponse);
            }
            return dirRes;
        }
        // Default - uses forest connection
        return super.delete(name, controls);
    }

    /**
     * This is the same DOMAIN_SCOPE routing as lookup, applied to add.
     */
    @Override
    public DirectoryResponse add(String name, Attributes attrs,
        DirectoryControls controls)
        throws DirectoryServiceException
    {
        // perform referral based on domain
        if (controls.isSet(DOMAIN_SCOPE)) {

            // Get domain service
            ADDomainService domainService = getDomainService(domainFromObjName(name), controls);
            // Init if not connected
            DirectoryResponse dirResponse = null;
            if (!domainService.isConnected()) {
                // Get start-up information
                dirResponse = domainService.connect(controls);
            }
            // Perform add
            DirectoryResponse dirRes = domainService.add(name, attrs, controls);
            // Add connection information
            if (dirResponse != null) {
                dirRes.addResponse("response.CONNECT", dirResponse);
            }
            return dirRes;

        }
        // Default - uses forest connection
        return super.add(name, attrs, controls);
    }

    /**
     * This is the same DOMAIN_SCOPE routing as lookup, applied to attribute-level modify.
     */
    @Override
    public DirectoryResponse modify(String name, int op,
        Attributes attrs,
        DirectoryControls controls)
        throws DirectoryServiceException
    {

        // perform referral based on domain
        if (controls.isSet(DOMAIN_SCOPE)) {

            // Get domain service
            ADDomainService domainService = getDomainService(domainFromObjName(name), controls);
            // Init if not connected
            DirectoryResponse dirResponse = null;
            if (!domainService.isConnected()) {
                // Get start-up information
                dirResponse = domainService.connect(controls);
            }
            // Perform modify
            DirectoryResponse dirRes = domainService.modify(name, op, attrs, controls);
            // Add connection information
            if (dirResponse != null) {
                dirRes.addResponse("response.CONNECT", dirResponse);
            }
            return dirRes;
        }
        // Default - uses forest connection
        return super.modify(name, op, attrs, controls);
    }

    /**
     * This is the same DOMAIN_SCOPE routing as lookup, applied to ModificationItem modify.
     */
    @Override
    public DirectoryResponse modify(String name,
        ModificationItem[] mods,
        DirectoryControls controls)
        throws DirectoryServiceException
    {

        // perform referral based on domain
        if (controls.isSet(DOMAIN_SCOPE)) {

            // Get domain service
            ADDomainService domainService = getDomainService(domainFromObjName(name), controls);
            // Init if not connected
            DirectoryResponse dirResponse = null;
            if (!domainService.isConnected()) {
                // Get start-up information
                dirResponse = domainService.connect(controls);
            }
            // Perform modify
            DirectoryResponse dirRes = domainService.modify(name, mods, controls);
            // Add connection information
            if (dirResponse != null) {
                dirRes.addResponse("response.CONNECT", dirResponse);
            }
            return dirRes;
        }
        // Default - uses forest connection
        return super.modify(name, mods, controls);
    }

    /**
     * The forest runs first, then every domain service created so far, whether connected or not.
     * Domain responses are keyed by domain name, and an exception from one domain stops the rest.
     */
    @Override
    public DirectoryResponse extendedOperation(ExtendedOp op,
        DirectoryControls controls)
        throws DirectoryServiceException
    {
        // Send to forest
        DirectoryResponse dirRes = super.extendedOperation(op, controls);
        // Send to all domains
        for (String name : domains.keySet()) {
            ADDomainService domainService = domains.get(name);
            // Perform operation
            dirRes.addResponse(name, domainService.extendedOperation(op, controls));
        }
        return dirRes;
    }

    /**
     * Derive the name of an AD domain within this forest from the DC
     * components of the distinguished name (DN) of the supplied object name.
     * If the name has no DC components, the host name of the service is used.
     * @param name Object DN, which may fully qualifed or relative to the
     * current base DN.
     * @return FQDN for domain derived from <code>name</code> in the context
     * of this service.
     */
    public String domainFromObjName(String name) {

        // A relative name is made absolute first, so the DC components of the service base count
        // towards the domain.
        name = getAbsoluteDN(name);

        // Build DNS name from DC entries
        StringBuilder domainId = new StringBuilder();

        // Parse into object-name-value pairs
        String[] objNameValPairs = name.split(",");

        // Find those that are domain components holding a value
        for (String pair : objNameValPairs) {
            // For example, "CN=user,OU=Users,DC=Corp,DC=Example,DC=com" gives "corp.example.com".
            // DC values are lowercased and kept in the order they appear.
            String[] objName = pair.split("=");
            if (objName[0].equalsIgnoreCase("dc")) {
                domainId.append(objName[1].toLowerCase());
                domainId.append(".");
            }
        }
        // With no DC components, the service host name is returned as is, without lowercasing.
        if(domainId.length()==0) {
            return serviceUri.getHostname();
        }
        // This drops the trailing dot left by the last append.
        return domainId.deleteCharAt(domainId.length() - 1).toString();
    }

    // Build the URI of a domain, using the domain scheme of the forest scheme
    protected ServiceURI getDomainURI(String domainName) {

        // The forest URI's port, base DN, attributes, scope and filter are copied, and only the
        // host is replaced by the domain name. An empty forest base therefore lets ADDomainService
        // derive the base from that name.
        ServiceURI uri = serviceUri;

        // Attempt to derive AD URL string
        String protocol = uri.getScheme();

        // Forest schemes map to their domain counterparts, and any other scheme is kept unchanged.
        if (protocol.equals(ServiceURLFactory.Protocol.AD_FOREST.getProtocolId())) {
            protocol = ServiceURLFactory.Protocol.AD_DOMAIN.getProtocolId();
        } else if (protocol.equals(ServiceURLFactory.Protocol.ADS_FOREST.getProtocolId())) {
            protocol = ServiceURLFactory.Protocol.ADS_DOMAIN.getProtocolId();
        }

        // The forest's port is that of its global catalogs, so a domain service takes the port
        // of its own scheme.
        return new ServiceURI(uri.getAuthMethod(), protocol, domainName,
            -1,
            uri.getBaseDN(), uri.getAttributes(),
            uri.getScope(), uri.getFilter());
    }

    /**
     * There is one service per domain name, keyed by the name exactly as passed. The
     * supported-domain check compares it lowercased and applies only once the forest is connected
     * and the list is non-empty.
     */
    public ADDomainService getDomainService(String domainName,
        DirectoryControls controls)
        throws DirectoryServiceException
    {

        if (domains.containsKey(domainName)) {
            return domains.get(domainName);
        }

        // Check supported domains, if connected
        if (connected && supportedDomains.size() > 0 &&
            !supportedDomains.contains(domainName.toLowerCase()))
        {
            Logger.FINEST.log(this, "Domain {0} not found in {1}.", new Object[]{domainName, this});
            NameNotFoundException nnfe = new NameNotFoundException(
                domainName + " not found in forest", null, domainName);
            nnfe.getDirectoryResponse().setCode(
                121);
            throw nnfe;
        }

        // Does not exist, lets create
        Logger.FINEST.log(this, "Getting AD domain {0}", domainName);
        ADDomainService domainService = null;
        // The re-check under the lock makes concurrent callers share a single instance for a
        // domain.
        synchronized (this) {
            // Test again if domain service was created in blocking operation
            if (!domains.containsKey(domainName)) {
                // Create domain service
                Logger.FINEST.log(this, "Creating service for AD domain {0}", domainName);
                domainService = new ADDomainService(getDomainControls(controls),
                    getDomainURI(domainName));
                // Domain services share the forest's site agent.
                domainService.setSiteAgent(siteAgent);
                domains.put(domainName, domainService);
            } else {
                domainService = domains.get(domainName);
            }
        }
        // Return service object
        return domainService;
    }

    protected DirectoryControls getDomainControls(DirectoryControls controls)
        throws DirectoryServiceException
    {
        controls = getControls(controls);
        // Do not whitelist domains, it refers to the forest
        controls.remove("service.HOST_WHITE_LIST");
        return controls;
    }

    // Get global catalog records
    @Override
    protected NamingEnumeration getServiceRecords(String siteName)
        throws DirectoryServiceException
    {
        NamingEnumeration recordEnum = null;
        try {
            DNSAgent dnsAgent = new DNSAgent(getControls(null));
            if (siteName != null) {
                // The forest uses global catalog records, where the domain service uses domain
                // controller records.
                recordEnum = dnsAgent.getSiteGlobalCatalogs(siteName,
                    serviceUri.getHostname()).getAll();
            } else {
                recordEnum = dnsAgent.getGlobalCatalogs(serviceUri.
                    getHostname()).getAll();
            }
        } catch (NamingException ex) {
            Logger.throwing(this,
                "Failed lookup of forest service records site={0} : {1}",
                new Object[]{siteName, ex});
            throw DirectoryServiceUtils.getAPIException(ex);
        }
        return recordEnum;
    }
}
