package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.util.CacheMap;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds the server list and server availability of a service.
 */
public class ServiceState {

    /** cache of uncontactable servers shared by all services **/
    private final static CacheMap<String, CachedServer> downServerCache;

    static {
        // Static, so a server marked UNCONTACTABLE by one service counts as down for every service
        // that lists the same host name.
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("cache.CACHE_ID", "DS:GlobalUncontSrvCache");
        downServerCache = new CacheMap<String, CachedServer>(props);
    }

    /** the serviceId that this State has **/
    private String serviceId;

    /** the port that is used by this service **/
    private int servicePort;

    /** servers hosting this service **/
    private ArrayList<String> servers;

    /** servers that are unavailable for this service **/
    private final CacheMap<String, CachedServer> unavailableServerCache;

    /** configuration map **/
    private HashMap<String, HostedServiceConfig> configMap;

    /** lock used to lock the server list **/
    private ReentrantReadWriteLock serverListLock;

    /**
     * Constructor
     * 
     * @param serviceId
     * @param port
     * @param servers
     * @param configMap
     */
    public ServiceState(String serviceId,
            int port,
            ArrayList<String> servers,
            HashMap<String, HostedServiceConfig> configMap) {

        this.serviceId = serviceId;
        this.servicePort = port;
        // Copies are taken so that later changes to the caller's map or list do not alter this
        // state.
        this.configMap = new HashMap<String, HostedServiceConfig>(configMap);
        this.servers = new ArrayList<String>(servers);

        Hashtable<String, Object> props = new Hashtable<String, Object>();
        // Including the serviceId in the cache id keeps each service's unavailable cache separate.
        props.put("cache.CACHE_ID", "DS:UnavailSrvCache-" + serviceId);
        unavailableServerCache = new CacheMap<String, CachedServer>(props);
        // Methods that already hold the read lock take it again through isServerAvailable, which
        // relies on the lock being reentrant.
        serverListLock = new ReentrantReadWriteLock();
    }

    public static void resetDownServerCache() {
        Logger.FINEST.log(ServiceState.class, "Flushing down server cache");
        downServerCache.flush();
        Logger.FINEST.log(ServiceState.class, "Down server cache cleared");
    }

    /**
     * Returns the next available server, starting at the given index
     * 
     * @param start
     *            - the index of the server to start looking
     * @return ServerIndex with the server and index used to find it
     */
    public ServerIndex getNextServerFrom(int start) {
        // When the list is not empty, start must lie within 0..size-1, since it is read directly.
        // An empty list, or no available server, gives index -1 and a null URL.
        takeReadLock();
        try {
        if (servers.isEmpty()) {
            Logger.FINE.log(this, "No servers in server list for service {0}", serviceId);
            return new ServerIndex(-1, null);
        }

        // Check if start is available
        String startServer = servers.get(start);

        if (isServerAvailable(startServer)) {
            return new ServerIndex(start, getServerUri(startServer));
        }

        boolean hasCycled = false;
        // Walks forward and wraps to 0, stopping on its return to start. With three servers and
        // start 1 it checks 2, then 0, then stops.
        int next = start + 1;

        while (!hasCycled) {
            if (next == servers.size()) {
                next = 0;
            } else {
                String toCheck = servers.get(next);
                if (isServerAvailable(toCheck)) {
                    return new ServerIndex(next, getServerUri(toCheck));
                } else {
                    next++;
                }
            }
            if (next == start) {
                hasCycled = true;
            }
        }

        } finally {
            releaseReadLock();
        }

        Logger.FINE.log(this, "No servers available for service {0}", serviceId);
        return new ServerIndex(-1, null);
    }

    /**
     * Returns the server at the given index
     * 
     * @param index
     *            - index of the server
     * @return the server URI, or null if the server is not available
     */
    public String getServerAt(int index) {
        takeReadLock();
        try {
        // An index outside the list, including -1, gives null just like an unavailable server.
        if (index < 0 || index >= servers.size()) {
            return null;
        }

        String server = servers.get(index);

        if (isServerAvailable(server)) {
            return getServerUri(server);
        }

        return null;
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Returns a collection of all the servers
     * 
     * @return all servers in a collection
     */
    public ArrayList<String> getAllServers() {
        // URIs are returned for every server, whatever its availability.
        ArrayList<String> allServers = new ArrayList<String>();
        takeReadLock();
        for (String server : this.servers) {
            allServers.add(getServerUri(server));
        }
        releaseReadLock();
        return allServers;
    }

    /**
     * Returns the configuration for the requested server
     * 
     * @param server
     * @return
     */
    public HostedServiceConfig getServerConfig(String server) {
        // Keyed by bare host name, and an unknown server gives null. No lock is taken; configMap
        // is only assigned in the constructor.
        return this.configMap.get(server);
    }

    /**
     * Determines if a server is available or not
     * 
     * @param server
     * @return true if server is available
     */
    private boolean isServerAvailable(String server) {

        takeReadLock();
        try {

        // Being in either cache is enough to make the server unavailable.
        if (downServerCache.containsKey(server) || unavailableServerCache.containsKey(server)) {
            return false;
        }

        return true;
        } finally {
            releaseReadLock();
        }

    }

    /**
     * Resets the server list by flushing the unavailable server cache
     */
    private void resetServerList() {

        Logger.FINER.log(this, "Resetting server list for service {0}", serviceId);

        takeWriteLock();
        try {
            unavailableServerCache.flush();
        } finally {
            releaseWriteLock();
        }

    }

    /**
     * Returns the serverURI for a given server
     * 
     * @param server
     *            - server to construct URI
     * @return server in URI format
     */
    private String getServerUri(String server) {
        // Every listed server needs a config entry. For "ds1" with port -1 and service port 389
        // this gives "ds1:389"; with port 1389 it gives "ds1:1389".
        int port = configMap.get(server).getPort();
        if (port == -1) {
            return server + ":" + servicePort;
        }
        return server + ":" + port;
    }

    /**
     * Sets the state for the given server
     * 
     * @param server
     *            - server whose state we want to set
     * @param state
     *            - state to be set
     */
    public void setServerState(String server, ServerState state) throws DirectoryServiceException {

        takeWriteLock();
        try {
            // AVAILABLE clears only the per-service mark. An entry in the shared downServerCache
            // is left in place, so an UNCONTACTABLE server stays down.
            switch (state) {
                case AVAILABLE:
                    unavailableServerCache.remove(server);
                    break;
                case UNAVAILABLE:
                    unavailableServerCache.put(server, new CachedServer());
                    break;
                case UNCONTACTABLE:
                    downServerCache.put(server, new CachedServer());
                    break;
                default:
                    Logger.FINE.log(this, "Unable to set server start to {0)", state);
                    break;
            }
        } catch (Exception e) {
            Logger.throwing(this, "Failed to set state of {0} to {1} : {2}", new Object[] { server, state, e });
            throw DirectoryServiceUtils.getAPIException(e);
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Resets the state of this object
     */
    public void resetState() {
        resetServerList();
    }

    /**
     * Returns the servers state
     * 
     * @param server
     *            the server
     * @return the server state
     */
    public ServerState getServerState(String server) {
        takeReadLock();
        try {
            // UNCONTACTABLE takes precedence when a server is in both caches.
            if (downServerCache.containsKey(server)) {
                return ServerState.UNCONTACTABLE;
            } else if (unavailableServerCache.containsKey(server)) {
                return ServerState.UNAVAILABLE;
            } else {
                return ServerState.AVAILABLE;
            }
        } finally {
            releaseReadLock();
        }
    }

    /**
     * Returns the Server Iterator for this service
     * 
     * @return iterator for this state
     */
    public ServerIterator getIterator() {
        // Each call returns a fresh iterator starting at index 0.
        return new ServerIterator();
    }

    private void takeReadLock() {
        this.serverListLock.readLock().lock();
    }

    private void takeWriteLock() {
        this.serverListLock.writeLock().lock();
    }

    private void releaseReadLock() {
        this.serverListLock.readLock().unlock();
    }

    private void releaseWriteLock() {
        this.serverListLock.writeLock().unlock();
    }

    /**
     * 
     * <p>
     * Inner class models the index of the server.
     * </p>
     */
    protected static class ServerIndex {
        /**
         * An index of -1 together with a null URL means no server was found.
         */
        int index;

        String serverUrl;

        public ServerIndex(int index, String serverUrl) {
            this.index = index;
            this.serverUrl = serverUrl;
        }
    }

    /**
     * 
     * <p>
     * This is the servers iterator for a State.
     * </p>
     */
    public class ServerIterator implements Iterator {

        boolean initialized = false;

        /**
         * Index into servers. It becomes -1 after a search that found nothing, and hasNext then
         * stays false until reset.
         */
        int current = 0;

        public boolean hasNext() {
            takeReadLock();
            try {
                // True only while some index lies after current. This check does not wrap,
                // although getNextServerFrom does.
                if (current >= 0 && (current + 1) < servers.size()) {

                    return true;
                }
            } finally {
                releaseReadLock();
            }

            return false;
        }

        public String next() {

            if (initialized && !hasNext()) {
                return null;
            }

            // The first call examines current itself; later calls start one past it.
            int startFrom = !initialized ? current : (current + 1);

            ServerIndex in = getNextServerFrom(startFrom);
            current = in.index;
            initialized = true;
            return in.serverUrl;
        }

        public void remove() {
            throw new UnsupportedOperationException("ServerIterator.remove() is not supported.");
        }

        public void reset() {
            current = 0;
            initialized = false;
        }

        public String current() throws DirectoryServiceException {

            // Marking the iterator initialized here makes the following next() move past the
            // current server instead of returning it again.
            if (!initialized) {
                initialized = true;
            }
            
            return getServerAt(current);
        }
    }
}
