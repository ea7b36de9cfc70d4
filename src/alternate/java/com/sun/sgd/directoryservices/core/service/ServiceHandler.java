package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NoServerFoundException;
import com.sun.sgd.directoryservices.core.loadbalance.LoadBalancer;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import javax.naming.NamingException;

/**
 * This class handles generic requests pertaining to a services. Services can
 * be DNS/LDAP mainly
 */
public class ServiceHandler {

    private GenericDirectoryService service;

    private LoadBalancer serverLoadBalancer;

    /**
     * Constructor
     * @param service
     */
    public ServiceHandler(GenericDirectoryService service) throws DirectoryServiceException {
        this.service = service;
        // There is one load balancer per handler, and its iterator is bound to the shared
        // ServiceState on first use.
        this.serverLoadBalancer = createLoadBalancer();
    }

    /**
     * Returns a servername from the hosted service
     * @return valid server
     * @throws DirectoryServiceException
     */
    public String getServer() throws DirectoryServiceException {
        return serverLoadBalancer.nextServer();
    }

    /**
     *
     * @return serviceId
     */
    public String getServiceId() {
        return service.getServiceId();
    }

    /**
     *
     * @param server
     * @return ServerState for server at this service
     */
    public ServerState getServerState(String server) throws DirectoryServiceException {
        ServiceState state = ServiceMap.getInstance().getState(getServiceId());
        return state.getServerState(server);
    }

    /**
     * Reset available server list
     * @throws DirectoryServiceException
     */
    public void resetState() throws DirectoryServiceException {
        ServiceState state = getServiceState();
        if (state != null) {
            // Only the per-service unavailable marks are cleared. Servers marked UNCONTACTABLE
            // stay down until ServiceState.resetDownServerCache is called.
            state.resetState();
        }
        serverLoadBalancer.reset();
    }

    /**
     *
     * @param serviceId
     * @return all servers hosted by this service from ServiceMap
     */
    public static ArrayList<String> getServersForService(String serviceId) throws DirectoryServiceException {
        return ServiceMap.getInstance().getState(serviceId).getAllServers();
    }

    /**
     *
     * @param server
     * @return true if the serverState == AVAILABLE for this server
     */
    public boolean isServerAvailable(String server) throws DirectoryServiceException {

        ServerState serverState = getServerState(server);

        // UNAVAILABLE and UNCONTACTABLE both count as not available.
        if (serverState == ServerState.AVAILABLE) {
            return true;
        }

        return false;
    }

    /**
     * Returns the HostedServiceConfig for the given server
     * @param server
     * @return HostedServiceConfig from ServiceState
     */
    public HostedServiceConfig getServerConfig(String server) throws DirectoryServiceException {
        return getServiceState().getServerConfig(server);
    }

    /**
     * Returns the ServiceState as stored in the ServiceMap for this service
     * @return ServiceState
     */
    private ServiceState getServiceState() throws DirectoryServiceException {
        return ServiceMap.getInstance().getState(getServiceId());
    }

    private LoadBalancer createLoadBalancer() throws DirectoryServiceException {
        return new IterationLoadBalancer();
    }

    /**
     * Returns next servers from servers list using iteration.
     * Note: if a server is marked as available later (like after reset) then this
     * will still do an iteration cycle.
     */
    private class IterationLoadBalancer implements LoadBalancer {

        /**
         * The position survives between calls, so consecutive calls keep returning the same server
         * until it becomes unavailable or blacklisted.
         */
        private ServiceState.ServerIterator iterator;

        /**
         * Synchronized with a second null check so that concurrent first calls create only one
         * iterator.
         */
        protected synchronized void initIterator() throws DirectoryServiceException {

            if (iterator == null) {
                iterator = getServiceState().getIterator();
            }
        }

        /**
         * Blacklist entries are compared as bare host names, so callers strip ":port" from server
         * URIs before asking.
         */
        public boolean isBlacklisted(String server) throws DirectoryServiceException {
            if (service.hasBlacklist()) {

                try {
                    // Check if server is blacklisted
                    if (Arrays.asList(service.getBlacklist()).contains(server)) {
                        Logger.FINEST.log(this, "Host {0} is blacklisted", server);
                        return true;
                    }
                } catch (NamingException e) {
                    DirectoryResponse response = new DirectoryResponse(405, service.getControls(null));
                    Logger.FINE.log(this, "Error while reading blacklist", e);
                    throw new DirectoryServiceException("Error while reading blacklist", e, response);
                }
            }
            return false;
        }

        public String nextServer() throws DirectoryServiceException {

            if (iterator == null) {
                initIterator();
            }

            // Check to see if the current server is contactable
            String serverUrl = iterator.current();

            // getServerAt returns null both for an unavailable server and for an index outside the
            // list, so either case falls through to the search below.
            if (serverUrl != null && !(isBlacklisted(ServiceHandler.stripPortFromServerUri(serverUrl)))) {
                return serverUrl;
            }

            // look through the iteration
            while (iterator.hasNext()) {
                // next() may wrap around to an earlier index, and it returns null when no server
                // in the list is available.
                String currentServer = iterator.next();
                if (currentServer != null && !(isBlacklisted(ServiceHandler.stripPortFromServerUri(currentServer)))) {
                    return currentServer;
                }
            }

            DirectoryResponse response = new DirectoryResponse(406, service.getControls(null));
            Logger.FINE.log(this, "No servers available for service {0}", getServiceId());
            throw new NoServerFoundException("No servers available for service " + getServiceId(), response);
        }

        public void reset() {
            // the iterator is created on the first nextServer() call
            if (iterator != null) {
                iterator.reset();
            }
        }
    }

    /**
     * For example "ds1:389" gives "ds1". Everything from the first ':' on is dropped, and a string
     * without ':' is returned unchanged.
     */
    public static String stripPortFromServerUri(String uri) {
        if (uri.contains(":")) {
            // Split uri based on occurances of ':' and return first element
            return uri.split(":")[0];
        } else {
            return uri;
        }
    }
}
