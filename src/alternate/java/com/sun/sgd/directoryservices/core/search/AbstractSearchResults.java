package com.sun.sgd.directoryservices.core.search;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * An Abstract class for supporting Search Results implementations for JNDI and
 * OpenDS API&#39;s.
 * 
 */
public abstract class AbstractSearchResults<T> implements DirectorySearchResults {

    protected String baseName = null;

    protected DirectoryResponse dirResponse;

    protected boolean forceAbsoluteName = false;

    protected boolean isDSLeaf = true;

    /**
     * Holds the count of results handed to callers. Subclasses update it, and the atomic type
     * keeps the count exact across threads.
     */
    protected AtomicInteger resultsRead = new AtomicInteger(0);

    /**
     * The queue is unbounded, so add never blocks. Results come out in the order they were added.
     */
    protected BlockingQueue<T> results = new LinkedBlockingQueue<T>();

    /**
     * Add a result to be iterated. Results are queued and iterated in the
     * order they were added.
     * 
     * @param newResult
     *            the result to add
     */
    public void add(T newResult) {
        // Adding one nested DirectorySearchResults marks the whole set as non-leaf. Nothing here
        // sets the flag back to true.
        if (newResult instanceof DirectorySearchResults) {
            isDSLeaf = false;
        }
        results.add(newResult);
    }

    public String getBaseName() {
        // Never returns null. An unset base name reads as an empty string.
        return (baseName == null) ? "" : baseName.toString();
    }

    /**
     * {@inheritDoc}
     */
    public DirectoryResponse getDirectoryResponse()
            throws DirectoryServiceException {
        // When no response is set, each call builds a new empty one that is not stored, so changes
        // made to it are not kept.
        return (dirResponse == null) ? new DirectoryResponse(
                new DirectoryControls()) : dirResponse;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isForceAbsoluteName() {
        return forceAbsoluteName;
    }

    /**
     * {@inheritDoc}
     */
    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    /**
     * {@inheritDoc}
     */
    public void setDirectoryResponse(DirectoryResponse dr) {
        this.dirResponse = dr;
    }

    /**
     * {@inheritDoc}
     */
    public void setForceAbsoluteName(boolean forceAbsoluteName) {
        this.forceAbsoluteName = forceAbsoluteName;
    }

}
