package com.sun.sgd.directoryservices.core.search;

import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * Implementation of DirectorySearchResults class for a search result.
 * Uses either a result set returned from a JNDI provider or provides an
 * abstraction around search results returned from JNDI providers.
 *
 */
public class JNDISearchResults extends AbstractSearchResults<NamingEnumeration<SearchResult>> {

    /**
     * Delegates to {@link #addResultEnumeration(NamingEnumeration)}; the
     * supplied name is ignored.
     *
     * @param baseName
     * @param newRes
     * @throws InvalidNameException
     */
    @Override
    @Deprecated
    public void addResultEnumeration(String baseName, NamingEnumeration<SearchResult> newRes) throws InvalidNameException {
        // The name argument is ignored and the stored baseName is left unchanged.
        addResultEnumeration(newRes);
    }

    /**
     * Marks this result set as not being a leaf if {@code newRes} is itself a
     * DirectorySearchResults instance. The enumeration is not queued.
     *
     * @param newRes
     * @throws InvalidNameException
     */
    @Override
    @Deprecated
    public void addResultEnumeration(NamingEnumeration<SearchResult> newRes) throws InvalidNameException {
        if (newRes instanceof DirectorySearchResults) {
            isDSLeaf = false;
        }
    }

    @Override
    public boolean hasNext() {
        // Exhausted enumerations at the head are closed and dropped through pop(). The loop stops
        // at the first enumeration that still has elements.
        while (results.size() > 0) {
            if (results.peek().hasMoreElements()) {
                return true;
            } else {
                pop();
            }
        }
        return false;
    }

    /**
     * Internal method to remove the first element in result set
     */
    private void pop() {
        // The queue must be non-empty, because remove() throws NoSuchElementException otherwise.
        // Every caller checks size() > 0 first.
        NamingEnumeration<SearchResult> rs = results.remove();
        try {
            rs.close();
        } catch (NamingException ex) {

            Logger.FINE.log(this, "Failed to close popped search results enum : {0}", ex);
        }
    }

    @Override
    public SearchResult next() throws NoSuchElementException {
        //Loop over all result sets
        while (results.size() > 0) {
            //Check to see if we have more elements
            if (results.peek().hasMoreElements()) {
                //Get the next one
                SearchResult next = results.peek().nextElement();

                //If we are handling JNDI results directly
                if (isDSLeaf) {
                    //Setup some default values
                    String fullName = null;

                    //Try to get the full name, fall back to relative name
                    try {
                        // JNDI throws UnsupportedOperationException when no full name was set on
                        // the SearchResult, so the relative name is used instead.
                        fullName = next.getNameInNamespace();
                    } catch (UnsupportedOperationException e) {
                        fullName = next.getName();
                    }

                    if (baseName != null) {
                        boolean containsBase = DirectoryServiceUtils.containsBaseDN(fullName, baseName);

                        // With base "dc=example,dc=com" and forceAbsoluteName set, "cn=a" becomes
                        // "cn=a,dc=example,dc=com". Names already in the wanted form are left
                        // untouched.
                        if (forceAbsoluteName && !containsBase) {
                            //Add the base name to the name
                            fullName += "," + baseName.toString();
                        } else if (!forceAbsoluteName && containsBase) {
                            //Remove the base name from the name
                            fullName = DirectoryServiceUtils.getRelativeName(fullName, baseName);
                        }
                    }

                    //Set the name
                    next.setNameInNamespace(fullName);

                    //Add 'dn' into the attributes
                    Attributes atts = next.getAttributes();
                    // The entry's dn attribute is replaced with the same string stored as its
                    // name. The attributes are then written back onto the result.
                    atts.put("dn", fullName);
                    next.setAttributes(atts);
                    // Only leaf results are counted, so the count logged by close covers entries
                    // this set rewrote itself.
                    resultsRead.incrementAndGet();
                    
                }

                //Return the element
                return next;
            } else {
                //Remove from the list, we've iterated past it and are done with
                //the result set.
                pop();
            }
        }

        //No results
        throw new NoSuchElementException();
    }

    @Override
    public void remove() throws UnsupportedOperationException, IllegalStateException {
        //Not supportd
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<SearchResult> iterator() {
        return this;
    }

    @Override
    public void close() {
        // A failure closing one enumeration is logged and does not stop the others. The
        // enumerations stay in the queue afterwards.
        for (NamingEnumeration<SearchResult> rs : results) {
            try {
                rs.close();
            } catch (NamingException ex) {
                Logger.FINE.log(this, "Failed to close resultset {0} : {1}", new Object[] {rs, ex});
            }
        }
        if (isDSLeaf) {
            Logger.FINE.log(this, "Read {0} results, closing result set", new Object[] {resultsRead});
        }
    }

    @Override
    public boolean hasMore() throws NamingException {
        while (results.size() > 0) {
            try {
                // hasMore is called rather than hasMoreElements so that PartialResultException
                // surfaces. Referrals across several servers can legitimately produce partial
                // results.
                if (results.peek().hasMore()) {
                    return true;
                }
            } catch (PartialResultException e) {
                //Don't die on this, just continue as we can have partial results
                //from multiple servers
                Logger.FINE.log(this, "Partial result in {0}. Resolved {1}, remaining {2} : {3}",
                        new Object[] {baseName, e.getResolvedName(), e.getRemainingName(), e});
            }
            // Reached both when an enumeration is exhausted and after a partial result, so an
            // enumeration that threw is closed and skipped, not retried.
            pop();
        }
        return false;
    }

    @Override
    public boolean hasMoreElements() {
        // Same walk as hasNext, but exhausted enumerations are closed through pop().
        while (results.size() > 0) {
            if (results.peek().hasMoreElements()) {
                return true;
            }
            pop();
        }
        return false;
    }

    @Override
    public SearchResult nextElement() throws NoSuchElementException {
        return next();
    }

}
