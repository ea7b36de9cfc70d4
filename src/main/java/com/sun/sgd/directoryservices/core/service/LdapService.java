package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.Attribute;

/**
 * Directory service plugin for LDAP services.
 */
public class LdapService extends GenericDirectoryService {

    /**
     * Matches a host with its own port in brackets. For example "ds2[1389]" gives host "ds2" and
     * port "1389"; a host without brackets does not match.
     */
    private static final Pattern MULTISERVER_PORT_REGEX = Pattern.compile("(.+)\\[(.+)\\]");
    private static final int REGEX_HOST_GROUP = 1;
    private static final int REGEX_PORT_GROUP = 2;
    
    private ArrayList<String> servers = new ArrayList<String>();

    /**
     * Constructor
     * @param serviceId
     * @param env
     * @param uri
     * @throws DirectoryServiceException
     */
    public LdapService(String serviceId, DirectoryControls env, ServiceURI uri) throws DirectoryServiceException {
        super(serviceId, env, uri);
        initLdapService();
    }

    /**
     * Instead of retrieving a list of hosted services we initialize the ServiceMap
     * with the hosts specified in the ldap URI.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    protected void initLdapService() throws DirectoryServiceException {

        String hosts = serviceUri.getHostname();
        // State is shared per serviceId through the ServiceMap singleton. When it already exists,
        // this instance reuses it and leaves its own server list empty.
        if (ServiceMap.getInstance().getState(serviceId) != null) {
            return;
        }

        int port = serviceUri.getPort();
        if (port <= 0) {
            // Fall back to the default port of the scheme
            port = getDefaultPort(serviceUri.getScheme());
        }

        HashMap<String, HostedServiceConfig> configMap = new HashMap<String, HostedServiceConfig>();

        // The hostname part is a comma separated list, so "ds1,ds2[1389]" gives two servers. A
        // repeated host keeps only its last config but appears twice in the server list.
        for (String serverName : hosts.split(",")) {

            // -1 means the server uses the service port
            int serverPort = -1;
            Matcher urlMatcher = MULTISERVER_PORT_REGEX.matcher(serverName);
            if (urlMatcher.matches()) {
                String portVal = urlMatcher.group(REGEX_PORT_GROUP);
                try {
                    serverPort = Integer.parseInt(portVal);
                } catch (NumberFormatException e) {
                    Attribute entry = getControls().get("service.SERVICE_URLS");
                    DirectoryResponse response = new DirectoryResponse(404, getControls());
                    ControlConfigException ce = new ControlConfigException("Server URL ports must be a numeric value", e, entry);
                    ce.setDirectoryResponse(response);
                    Logger.throwing(this, "None numeric server url port {0} : {1}", new Object[] { portVal, ce });
                    throw ce;
                }
                // Keys are bare host names, which is also the form checked against the blacklist.
                serverName = urlMatcher.group(REGEX_HOST_GROUP);
            }

            // Give all server configs the same priority and weight.
            configMap.put(serverName, new HostedServiceConfig(serverName, 0, 0, serverPort));
            servers.add(serverName);
        }

        ServiceState state = new ServiceState(serviceId, port, getServerList(), configMap);
        // If another thread registered state for this serviceId first, that state is kept and this
        // one is dropped.
        ServiceMap.getInstance().putIfAbsent(serviceId, state);
    }

    /**
     * A global state reset flushes the ServiceMap, so the state is built again from the URI before
     * connecting; the handler takes its servers from the new state.
     */
    @Override
    public DirectoryResponse connect(DirectoryControls controls) throws DirectoryServiceException {
        if (ServiceMap.getInstance().getState(serviceId) == null) {
            servers.clear();
            initLdapService();
        }
        return super.connect(controls);
    }

    /**
     * Gets the list of LDAP servers to be used for this LDAP service.
     * @return the list of servers set during LDAP service initialisation.
     * @throws DirectoryServiceException
     */
    @Override
    protected ArrayList<String> getServerList() throws DirectoryServiceException {
        return servers;
    }
}
