/*
 * Queues NamingEnumeration results and walks them as one iterator and enumeration of search
 * results, always reading from the head of the queue. The hasNext, hasMore and hasMoreElements
 * checks drop exhausted enumerations from the head, closing each through pop, so that next reads
 * from the first enumeration that still has data. Unless a queued enumeration is itself a
 * DirectorySearchResults, next rewrites each result's name against baseName, copies it into a "dn"
 * attribute and counts it in resultsRead. close closes every queued enumeration but does not clear
 * the queue.
 */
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
 * 
 * Iterates in order over a queue of results held as
 * {@link NamingEnumeration} results.
 * <p>
 * For leaf results, the name is made absolute or relative to the base name
 * according to forceAbsoluteName, and is also stored as the &quot;dn&quot;
 * attribute.
 * 
 */
public class JNDISearchResults extends
        AbstractSearchResults<NamingEnumeration<SearchResult>> {

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void addResultEnumeration(String unresolvedName,
            NamingEnumeration<SearchResult> newResult)
            throws InvalidNameException {
        // The unresolved name is ignored, so the enumeration is queued just as the single-argument
        // overload queues it.
        addResultEnumeration(newResult);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void addResultEnumeration(NamingEnumeration<SearchResult> newResult)
            throws InvalidNameException {
        // A single nested DirectorySearchResults turns off name rewriting and counting in next for
        // every result of this object, including enumerations queued before it.
        if (newResult instanceof DirectorySearchResults) {
            isDSLeaf = false;
        }
        results.add(newResult);
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasNext() {

        // Exhausted enumerations are closed and dropped from the head so the next call starts at
        // one that still has data.
        while (results.size() > 0) {

            if (results.peek().hasMoreElements()) {
                return true;
            }

            // A failed close in pop is only logged, so the loop still advances past the exhausted
            // head.
            pop();
        }
        return false;
    }

    private void pop() {
        // remove throws NoSuchElementException on an empty queue, so every caller checks that the
        // queue is non-empty first.
        NamingEnumeration<SearchResult> enumeration = results.remove();
        try {
            enumeration.close();
        } catch (NamingException e) {
            Logger.FINE.log(this, "Failed to close popped search results enum : {0}", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SearchResult next() throws NoSuchElementException {

        while (results.size() > 0) {

            if (results.peek().hasMoreElements()) {

                // The head was just checked with hasMoreElements, so this reads from the same
                // enumeration that reported data.
                SearchResult result = results.peek().nextElement();

                if (isDSLeaf) {
                    String name = null;

                    // Fall back to the name where getNameInNamespace is not
                    // supported.
                    try {
                        name = result.getNameInNamespace();
                    } catch (UnsupportedOperationException ouoe) {
                        name = result.getName();
                    }

                    /*
                     * ForceAbsoluteName == dn=<name>,<baseDN>, else
                     * baseDN is chopped off the returned name.
                     */
                    if (baseName != null) {
                        // For example, with baseName "dc=example,dc=com", forceAbsoluteName true
                        // and containsBaseDN false for "cn=a", the name becomes
                        // "cn=a,dc=example,dc=com". Absolute mode with the base already present,
                        // or relative mode without it, leaves the name unchanged.
                        boolean nameHasNC = DirectoryServiceUtils
                                .containsBaseDN(name, baseName);

                        if (forceAbsoluteName && !nameHasNC) {
                            name += "," + baseName.toString();
                        } else if (!forceAbsoluteName && nameHasNC) {
                            name = DirectoryServiceUtils.getRelativeName(name,
                                    baseName);
                        }
                    }

                    // The rewritten name is stored here and in the "dn" attribute, so the two
                    // always match.
                    result.setNameInNamespace(name);

                    // Expose the name as the dn attribute of the result.
                    Attributes attributes = result.getAttributes();
                    // put replaces any "dn" attribute already in the result.
                    attributes.put("dn", name);
                    result.setAttributes(attributes);

                    // Only rewritten leaf results are counted, and close logs this count only in
                    // that case.
                    resultsRead.incrementAndGet();
                }

                return result;
            } else {
                // This enumeration is exhausted; close it and move on.
                pop();
            }
        }
        
        // Reached once every queued enumeration has been exhausted and popped, or when nothing was
        // queued.
        throw new NoSuchElementException();
    }

    /**
     * {@inheritDoc}
     */
    public void remove() throws UnsupportedOperationException,
            IllegalStateException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<SearchResult> iterator() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        // Each close failure is only logged, so the remaining enumerations are still closed.
        for (NamingEnumeration<SearchResult> enumeration : results) {
            try {
                enumeration.close();
            } catch (NamingException e) {
                Logger.FINE.log(this, "Failed to close resultset {0} : {1}", new Object[] {
                        enumeration, e });
            }
        }
        if (isDSLeaf) {
            Logger.FINE.log(this, "Read {0} results, closing result set", new Object[] {
                    resultsRead });
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasMore() throws NamingException {

        while (results.size() > 0) {

            try {
                // Unlike hasMoreElements, a PartialResultException from the head is logged and
                // treated as exhaustion: that enumeration is popped and the check moves on to the
                // next one.
                if (results.peek().hasMore()) {
                    return true;
                }
            } catch (PartialResultException pre) {
                Logger.FINE.log(this, "Partial result in {0}. "
                        + "Resolved {1}, remaining {2} : {3}", new Object[] {
                        baseName, pre.getResolvedName(),
                        pre.getRemainingName(), pre });
            }

            pop();
        }

        return false;

    }

    /**
     * {@inheritDoc}
     */
    public boolean hasMoreElements() {

        // Same head-dropping loop as hasNext, needed because the Enumeration view is driven
        // through this method.
        while (results.size() > 0) {

            if (results.peek().hasMoreElements()) {
                return true;
            }

            pop();
        }

        return false;

    }

    /**
     * {@inheritDoc}
     */
    public SearchResult nextElement() throws NoSuchElementException {
        // Shares next, so the name rewriting and counting apply to the Enumeration view too.
        return next();
    }

}
