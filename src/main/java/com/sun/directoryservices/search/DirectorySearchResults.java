/*
 * Result set of a search that can span services or bases. It can be read as a NamingEnumeration,
 * as an Iterator, or in a for-each loop as DirectoryExample does. Enumerations are added through
 * addResultEnumeration, and the failures of each part are read from the attached
 * DirectoryResponse.
 */
package com.sun.directoryservices.search;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.util.Iterator;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

/**
 * Results of a search operation, over one or more services and bases, with the response that
 * carries each one's failures.
 */
public interface DirectorySearchResults
        extends NamingEnumeration<SearchResult>, Iterator<SearchResult>, Iterable<SearchResult> {

    /**
     * Adds the results of one namespace; the namespace name is ignored.
     */
    @Deprecated
    void addResultEnumeration(String namespaceName, NamingEnumeration<SearchResult> enumeration)
            throws InvalidNameException;

    @Deprecated
    void addResultEnumeration(NamingEnumeration<SearchResult> enumeration)
            throws InvalidNameException;

    void setForceAbsoluteName(boolean absoluteNameFlag);

    boolean isForceAbsoluteName();

    /**
     * The name the results are relative to.
     */
    void setBaseName(String baseName);

    String getBaseName();

    /**
     * Declared to throw DirectoryServiceException, so callers reading the response must handle it.
     */
    DirectoryResponse getDirectoryResponse() throws DirectoryServiceException;

    void setDirectoryResponse(DirectoryResponse dirResponse);
}
