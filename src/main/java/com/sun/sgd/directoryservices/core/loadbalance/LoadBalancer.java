package com.sun.sgd.directoryservices.core.loadbalance;

import com.sun.directoryservices.service.DirectoryServiceException;

/**
 * Chooses the server of a service that the next connection goes to.
 */
public interface LoadBalancer {

    /**
     * The "host:port" of an available server that is not blacklisted, else a NoServerFoundException.
     */
    String nextServer() throws DirectoryServiceException;

    /**
     * Starts again from the first server, after the service's state was reset.
     */
    void reset();
}
