package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.SiteAgent;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Base class for Active Directory services.
 */
public abstract class ADService extends GenericDirectoryService {

    /**
     * Use port from DNS SRV record, overrides port in URL.
     */
    public static final String USE_PORT_FROM_DNS = "service.ad.USE_DNS_PORT";
    /**
     * If set, attempts to detect site of client and use DNS srv records appropriate for that 
     * site.
     */
    public final static String IS_SITE_AWARE = "service.ad.IS_SITE_AWARE";
    /**
     * Name of site of host running service. Setting this property avoids the
     * detection of the site.
     */
    public final static String LOCAL_SITE_NAME = "service.ad.LOCAL_SITE_NAME";
    // Port to connect to, from URI or default port of the scheme
    protected int port;
    // Scheme on URI
    protected String scheme;
    // Map server data..
    protected HashMap<String, HostedServiceConfig> hostedServiceConfig;
    /**
     * Server host names are kept in insertion order. hostedServiceConfig is keyed by the same
     * names.
     */
    protected ArrayList<String> serverList;
    protected SiteAgent siteAgent;

    public ADService(String serviceId, DirectoryControls controls, ServiceURI serviceURI)
        throws DirectoryServiceException
    {
        // The superclass constructor runs before these collections exist. They are created before
        // initADService.
        super(serviceId, controls, serviceURI);
        try {
            hostedServiceConfig = new HashMap();
            serverList = new ArrayList();
            this.initADService();
        } catch (NamingException ex) {
            Logger.throwing(ADService.class, "AD Service creation failed for {0} : {1}",
                new Object[]{serviceURI, ex});
            throw DirectoryServiceUtils.getAPIException(ex);
        }
    }

    /**
     * Initialize myriad of AD service data.
     */
    private void initADService() throws DirectoryServiceException {
        try {
            // Default port for protocol of URI, not AD, since URI may not be same as discovered
            port = serviceUri.getPort();
            // A port of zero or less means the URI gave none, so the default port of the URI's
            // scheme is used.
            if (port <= 0) {
                port = this.getDefaultPort(serviceUri.getScheme());
            }

            // The URI host becomes the default user domain only when none was supplied.
            if (!this.getControls().contains("auth.USER_DEFAULT_DOMAIN")) {
                // Default user domain is that of what we are connected to if not 
                // supplied
                this.controls.add("auth.USER_DEFAULT_DOMAIN", serviceUri.getHostname());
            }

            // Create agent to return site specific records and site names
            siteAgent = new SiteAgent(this);

        } catch (NamingException ex) {
            Logger.throwing(this, "Failed to init AD service {0} : {1}",
                new Object[]{serviceUri, ex});
            throw DirectoryServiceUtils.getAPIException(ex);
        }
    }

    /**
     * The credential is prepared before any bind. Its system attributes are flushed on every exit,
     * including exceptions.
     */
    @Override
    public DirectoryResponse connect(DirectoryControls controls)
        throws DirectoryServiceException
    {
        ServiceMap sm = ServiceMap.getInstance();
        Credential auth = (Credential) getControls().getValue(
            "service.AUTHENTICATION_CREDENTIALS", 0);
        if (auth != null) {
            this.getUserManager().prepareCredential(auth, controls);
        }
        try {
            // A whitelist takes precedence over site awareness. Without either, DNS is queried
            // only when ServiceMap has no state for serviceId.
            if (this.hasWhitelist()) {
                // White-list hosts are contacted directly (bypassing DNS resolution)
                this.populateWhitelistServerData();
            } else if (this.isSiteAware()) {
                // Site specific DNS SRV records may be returned by site based DNS agents.
                boolean addedSiteData = false;
                // Site name may be supplied in the controls
                String siteName = this.getControls().
                    getStringValue(LOCAL_SITE_NAME, 0);

                try {
                    // With no configured site, domain-wide records are loaded and one bind is made
                    // to detect the site. The finally block disconnects before the final connect.
                    if (siteName == null) {
                        // Add records for entire domain (not site specific)
                        this.populateDNSServerData(this.getServiceRecords(null));
                        addedSiteData = true;
                        // Somewhat of a hack to bind to server to detect site name
                        super.connect(controls);
                        try {
                            // Detect site name of client
                            siteName = this.siteAgent.detectClientSiteName(getControls(controls));
                        } finally {
                            // Always disconnect, since we'll be rebinding with final set
                            super.disconnect();
                        }
                    } else {
                        // Site specified, no detection needed
                        siteAgent.setClientSiteName(siteName);
                    }

                    // If site was determined
                    if (siteName != null && siteName.length() > 0) {

                        // This will toggle the id with site name
                        String newServiceId = serviceUri.toString() + "-" + siteName;

                        // SiteAware, check if we have already done this step 
                        if (sm.containsKey(newServiceId)) {

                            // Clear lists, they should be empty anyways
                            this.serverList.clear();
                            // Existing state for the site-specific id is reused. serviceId changes
                            // to "<uri>-<site>" and initGenericService reattaches to it.
                            this.hostedServiceConfig.clear();
                            // Set server info
                            serviceId = newServiceId;
                            // Reattach to the map
                            this.initGenericService();
                            addedSiteData = true;

                        } else {
                            // Get records of the site
                            NamingEnumeration recordEnum = this.getServiceRecords(siteName);
                            // Site records replace the domain-wide ones only when the site returns
                            // at least one record.
                            if (recordEnum.hasMore()) {
                                // Clear lists, they should be empty anyways
                                this.serverList.clear();
                                this.hostedServiceConfig.clear();
                                // Set server info
                                serviceId = newServiceId;
                                this.populateDNSServerData(recordEnum);
                                // Reattach to the map with new key
                                this.initGenericService();
                                addedSiteData = true;

                            } else {
                                Logger.FINE.log(this, "No DNS records for site {0}. " +
                                    "Site awareness disabled.", siteName);
                            }
                        }
                    } else {
                        Logger.FINE.log(this, "No site found. Site awareness disabled.");
                    }
                } catch (NamingException ex) {
                    // Site discovery failures are logged, not rethrown, and the service falls back
                    // to domain-wide records below.
                    Logger.throwing(this, "Failed site discovery. " +
                        "Site awareness disabled : {0}", new Object[]{ex});
                }

                // If no site specific records were found, default to DC server data
                if (!addedSiteData) {
                    // This runs only when nothing was loaded earlier, so domain-wide records are
                    // never added twice.
                    this.populateDNSServerData(this.getServiceRecords(null));
                }
            } else if (!sm.containsKey(serviceId)) {
                // Non-site aware service, and not yet initialized map
                // Get all servers from DNS
                this.populateDNSServerData(this.getServiceRecords(null));
            }
            return super.connect(controls);
        } finally {
            // Clear system attributes of the credential
            if (auth != null) {
                auth.flushSystemAttributes();
            }
        }
    }

    // Servers of this service
    @Override
    protected ArrayList<String> getServerList()
        throws DirectoryServiceException
    {
        return serverList;
    }

    // Whitelist treated as Domain Controller
    protected void populateWhitelistServerData()
        throws DirectoryServiceException
    {
        try {
            Logger.FINER.log(this,
                "Populating service {0} with white list server data", serviceId);

            for (String hostName : this.getWhitelist()) {
                // Whitelist hosts get priority 0, weight 0 and port -1. The -1 matches the DNS
                // path when no port is taken from the record.
                HostedServiceConfig srvConfig = new HostedServiceConfig(
                    hostName, 0, 0, -1);
                Logger.FINER.log(this, "Adding server {0} to server list",
                    hostName);
                // Map server config by host
                this.hostedServiceConfig.put(hostName, srvConfig);
                // Each connect populates the list again, so a host is added only once.
                if (!this.serverList.contains(hostName)) {
                    this.serverList.add(hostName);
                }
            }
            // putIfAbsent keeps any state already stored for serviceId, so the lists built here
            // are then not used by the map.
            ServiceState sc = new ServiceState(serviceId, port, this.getServerList(),
                this.hostedServiceConfig);
            // Add whitelist of servers to this connection pool
            ServiceMap.getInstance().putIfAbsent(serviceId, sc);
        } catch (NamingException ex) {
            Logger.throwing(this, "Failed to populate service whitelist for {0} : {1}",
                new Object[]{serviceId, ex});
            throw DirectoryServiceUtils.getAPIException(ex);
        }
    }

    protected void populateDNSServerData(NamingEnumeration recordEnum)
        throws DirectoryServiceException
    {
        try {
            Logger.FINER.log(this,
                "Populating service {0} with DNS server data", serviceId);

            while (recordEnum.hasMore()) {
                // Each record reads "priority weight port host.". For example, "0 100 389
                // dc1.example.com." gives priority 0, weight 100, port 389 and host
                // "dc1.example.com".
                String rec = (String) recordEnum.next();

                // Format is priority weight port record
                // Remove trailing dot of the host name
                String[] dnsRec = rec.substring(0, rec.lastIndexOf(".")).
                    split(" ");

                int prio = Integer.parseInt(dnsRec[0]);
                int weight = Integer.parseInt(dnsRec[1]);
                // Take port from DNS record only if requested
                int srvPort = -1;
                // Without USE_PORT_FROM_DNS the port stays -1, like whitelist entries.
                if (this.getControls().isSet(USE_PORT_FROM_DNS)) {
                    srvPort = Integer.parseInt(dnsRec[2]);
                }
                String hostname = dnsRec[3];

                Logger.FINER.log(this, "Adding server {0} to server list",
                    hostname);
                HostedServiceConfig srvConfig = new HostedServiceConfig(
                    hostname, prio, weight, srvPort);
                this.hostedServiceConfig.put(hostname, srvConfig);
                this.serverList.add(hostname);
            }
            // host -> priority weight port
            ServiceState sc = new ServiceState(serviceId, port, this.
                getServerList(), this.hostedServiceConfig);
            ServiceMap.getInstance().putIfAbsent(serviceId, sc);
        } catch (NamingException ex) {
            Logger.throwing(this, "Failed to populate server data from DNS for {0} : {1}",
                new Object[]{serviceId, ex});
            throw DirectoryServiceUtils.getAPIException(ex);
        }
    }

    /**
     * A null site name requests records for the whole domain or forest.
     */
    protected abstract NamingEnumeration getServiceRecords(String siteName)
        throws DirectoryServiceException;

    protected boolean isSiteAware() throws DirectoryServiceException {
        return this.getControls().isSet(IS_SITE_AWARE);
    }

    protected void setSiteAgent(SiteAgent agent) {
        siteAgent = agent;
    }
}
