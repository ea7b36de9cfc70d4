package com.sun.sgd.directoryservices.core.search;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AbstractSearchResults provides some common functionality for classes which
 * implement DirectorySearchResults. It is responsible for handling name
 * formatting rules, tracking the base name (the name to which this result set
 * relates), maintaining the DirectoryResponse (a set of attributes with a
 * repsonse oid). It also handles the type of result set (a result set returned
 * from the underlying JNDI provider or a result set that wraps JNDI SearchResult
 * objects.
 *
 */
public abstract class AbstractSearchResults<T> implements DirectorySearchResults {

    /**
     * The baseName for which this result set is associated
     */
    protected String baseName = null;

    /**
     * The DirectoryResponse oid and controls
     */
    protected DirectoryResponse dirResponse;

    /**
     * If using enforce absolute names returned in the result set
     */
    protected boolean forceAbsoluteName = false;

    /**
     * If true then this is a result set which depends on the supplied JNDI
     * SearchResult's. If false, then this uses the SearchResult's returned
     * from the JNDI result set.
     */
    protected boolean isDSLeaf = true;

    /**
     * Track the total number of search results read. Only used for debugging
     * and logging purposes.
     */
    protected AtomicInteger resultsRead = new AtomicInteger(0);

    /**
     * The staged result object (NamingEnumeration for JNDISearchResults,
     * Response instance from the EntryReader for AsyncSearchResults).
     */
    protected BlockingQueue<T> results = new LinkedBlockingQueue<T>();

    /**
     * Called to add a result to the list of results. object can be either
     * a DirectorySearchResults instance or a NamingEnumeration depending
     * on the particular implementation.
     * 
     * @param object
     */
    public void add(T object) {

        // Adding a nested DirectorySearchResults turns leaf mode off for the whole set. Nothing
        // turns it back on, so name rewriting stays off even for plain enumerations added later.
        if (object instanceof DirectorySearchResults) {
            isDSLeaf = false;
        }

        // LinkedBlockingQueue is unbounded, so add never blocks. A null element is rejected with
        // NullPointerException.
        results.add(object);
    }

    /**
     * @return The baseName (the name for which this result set was created)
     */
    public String getBaseName() {
        // An unset base name is reported as an empty string, never null, so callers can compare or
        // concatenate without a null check.
        if (baseName == null) {
            return "";
        }
        return baseName.toString();
    }

    /**
     * @return The DirectoryResponse instance created in the search request
     * @throws DirectoryServiceException
     */
    public DirectoryResponse getDirectoryResponse() throws DirectoryServiceException {
        // With no response set, every call builds a new response with empty controls. It is not
        // stored, so two calls return different instances.
        if (dirResponse == null) {
            return new DirectoryResponse(new DirectoryControls());
        } else {
            return dirResponse;
        }
    }

    /**
     * @return If using absolute names or not
     */
    public boolean isForceAbsoluteName() {
        return forceAbsoluteName;
    }

    /**
     * Set the base name for which this result set was created
     * @param name
     */
    public void setBaseName(String name) {
        baseName = name;
    }

    /**
     * Set the response instance handled by the result set
     * @param dirResponse
     */
    public void setDirectoryResponse(DirectoryResponse dirResponse) {
        this.dirResponse = dirResponse;
    }

    /**
     * Set if we should use absolute names or not
     * @param forceAbsoluteName
     */
    public void setForceAbsoluteName(boolean forceAbsoluteName) {
        this.forceAbsoluteName = forceAbsoluteName;
    }

}
