/*
 * Hands out servers for one directory service from the state that ServiceMap keeps for its service
 * id, skipping hosts on the service's blacklist. Every server, state or config query goes through
 * getServiceState. That method puts back a flushed state after resetting it, and builds a fresh
 * IterationLoadBalancer whenever the state object changes. The balancer fetches its iterator
 * lazily on the first nextServer call, and resetState rewinds both the state and that iterator.
 */
package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NoServerFoundException;
import com.sun.sgd.directoryservices.core.loadbalance.LoadBalancer;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;

import javax.naming.NamingException;

public class ServiceHandler {

    private GenericDirectoryService service;
    private LoadBalancer serverLoadBalancer;
    /** The state this handler last read. */
    private ServiceState lastState;

    public ServiceHandler(GenericDirectoryService service)
            throws DirectoryServiceException {
        this.service = service;
        // Only the balancer is created here; its iterator comes from the state on the first
        // getServer call.
        serverLoadBalancer = createLoadBalancer();
    }

    public String getServer() throws DirectoryServiceException {
        return serverLoadBalancer.nextServer();
    }

    public String getServiceId() {
        return service.getServiceId();
    }

    public ServerState getServerState(String server)
            throws DirectoryServiceException{
        return getServiceState().getServerState(server);
    }

    public void resetState() throws DirectoryServiceException {
        ServiceState state = getServiceState();
        if (state != null) {
            // The state object comes from the ServiceMap singleton, so other holders of the same
            // object see this reset too.
            state.resetState();
        }
        serverLoadBalancer.reset();
    }

    public static ArrayList<String> getServersForService(String serviceId)
            throws DirectoryServiceException {
        // Reads the map directly, without the re-insert step of getServiceState.
        return ServiceMap.getInstance().getState(serviceId).getAllServers();
    }

    public boolean isServerAvailable(String host)
            throws DirectoryServiceException {
        return getServerState(host) == ServerState.AVAILABLE;
    }

    public HostedServiceConfig getServerConfig(String server)
            throws DirectoryServiceException {
        return getServiceState().getServerConfig(server);
    }

    /**
     * A global reset flushes the state of every service: this service's is put back reset. When
     * the state has been built again, servers are taken from the new state, from the first.
     */
    private ServiceState getServiceState() throws DirectoryServiceException {
        ServiceState state = ServiceMap.getInstance().getState(getServiceId());
        // The map has no state for this id but one was read before, so the old state is reset and
        // offered back to the map.
        if (state == null && lastState != null) {
            lastState.resetState();
            state = ServiceMap.getInstance().putIfAbsent(getServiceId(), lastState);
        }
        // On the first lookup lastState is null and the constructor's balancer is kept; after
        // that, any change of state object discards the old iterator.
        if (lastState != null && state != lastState) {
            serverLoadBalancer = createLoadBalancer();
        }
        lastState = state;
        return state;
    }

    private LoadBalancer createLoadBalancer() throws DirectoryServiceException {
        return new IterationLoadBalancer();
    }

    private class IterationLoadBalancer implements LoadBalancer {
        private ServiceState.ServerIterator iterator;

        protected synchronized void initIterator()
                throws DirectoryServiceException {
            if (iterator == null) {
                iterator = getServiceState().getIterator();
            }
        }

        public boolean isBlacklisted(String host)
                throws DirectoryServiceException {
            if (service.hasBlacklist()) {
                try {
                    // The host is lower-cased before lookup, so blacklist entries match only if
                    // they are stored in lower case.
                    if (service.getBlacklist().contains(host.toLowerCase())) {
                        Logger.FINEST.log(this,
                                "Host {0} is blacklisted", host);
                        return true;
                    }
                } catch (NamingException e) {
                    // A failure reading the blacklist becomes a DirectoryServiceException carrying
                    // a response with code 405 and the service's controls.
                    DirectoryResponse resp = new DirectoryResponse(
                            405,
                            service.getControls(null));
                    Logger.FINE.log(this,
                            "Error while reading blacklist", e);
                    throw new DirectoryServiceException(
                            "Error while reading blacklist", e, resp);
                }
            }
            return false;
        }

        public String nextServer() throws DirectoryServiceException {
            if (iterator == null)
                initIterator();
            // The current server keeps being returned while it is non-null and not blacklisted;
            // the iterator advances only once it is not.
            String current = iterator.current();
            if ((current != null) &&
                    (!isBlacklisted(stripPortFromServerUri(current)))) {
                return current;
            } else {
                // Walks the remaining servers; if all are null or blacklisted, a 406 response is
                // thrown as NoServerFoundException.
                while (iterator.hasNext()) {
                    String server = iterator.next();
                    if ((server != null) &&
                            (!isBlacklisted(stripPortFromServerUri(server)))) {
                        return server;
                    }
                }
            }
            DirectoryResponse resp = new DirectoryResponse(
                    406,
                    service.getControls(null));
            Logger.FINE.log(this, "No servers available for service {0}",
                                        getServiceId());
            throw new NoServerFoundException(
                    "No servers available for service " + getServiceId(), resp);
        }

        public void reset() {
            // the iterator is created lazily on the first nextServer() call
            if (iterator != null) {
                iterator.reset();
            }
        }
    }

    public static String stripPortFromServerUri(String serverUri) {
        // Keeps the part before the first colon, e.g. "dir1:389" gives "dir1"; a value without a
        // colon is returned unchanged.
        if (serverUri.contains(":")) {
            String [] sp = serverUri.split(":");
            return sp[0];
        }
        return serverUri;
    }

}
