/*
 * Keeps one process-wide cache from service id to ServiceState, reached only through getInstance.
 * Lookups and inserts turn any failure into a DirectoryServiceException with response code 52, and
 * putIfAbsent lets the first state stored for an id win.
 */
package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.util.CacheMap;

import java.util.Hashtable;

/**
 * Singleton class marshalls access to the service state for each service.
 */
public class ServiceMap extends CacheMap<String, ServiceState> {

    private static final long serialVersionUID = 8347552958777070951L;

    /**
     * The private constructor keeps this eager instance the only one.
     */
    private static final ServiceMap instance = new ServiceMap();

    private ServiceMap() {
    }

    @Override
    protected void initEnvironment(Hashtable<String, Object> props) {
        super.initEnvironment(props);
        // Put after the parent's setup, so these values replace any the parent set under the same
        // keys.
        environment.put("cache.CACHE_ID", "DS:GlobalServiceMap");
        environment.put("cache.CACHE_TIMEOUT", -1);
    }

    public static ServiceMap getInstance() {
        return instance;
    }

    public ServiceState getState(String serviceId) throws DirectoryServiceException {
        try {
            // Any exception from the cache, checked or not, is rethrown with its cause kept.
            return get(serviceId);
        } catch (Exception e) {
            DirectoryResponse response = new DirectoryResponse(52, new DirectoryControls());
            throw new DirectoryServiceException("Failed to get state for " + serviceId, e, response);
        }
    }
    
    /**
     *
     * @param serviceId
     * @param state
     */
    public ServiceState putIfAbsent(String serviceId,ServiceState state) throws DirectoryServiceException {
        // Note: the cache is used as a map of String -> State
        try {

            // The check and the put share one lock, so two putIfAbsent calls for the same id
            // cannot both store a state. If the id is already present, the lock is released, the
            // stored state is read and returned, and the argument is dropped.
            synchronized (this) {
                if (!containsKey(serviceId)) {
                    put(serviceId,state);
                    return state;
                }
            }
            // value exists for map key so get state
            return get(serviceId);
        } catch (Exception e) {
            DirectoryResponse response = new DirectoryResponse(52, new DirectoryControls());
            throw new DirectoryServiceException("Setting " + state + " for " + serviceId + " failed", e, response);
        }
    }
}
