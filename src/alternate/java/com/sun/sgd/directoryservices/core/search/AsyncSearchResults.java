package com.sun.sgd.directoryservices.core.search;

import com.sun.sgd.directoryservices.util.Logger;

import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.opends.sdk.ErrorResultIOException;
import org.opends.sdk.ldif.ConnectionEntryReader;
import org.opends.sdk.responses.Response;

/**
 * An async Search Results Implementation for OpenDS API&#39;s.
 * <p>
 * This class wraps the backing {@link ConnectionEntryReader}, which is
 * polled to check for further entries.
 * 
 * @see AbstractSearchResults
 */
public class AsyncSearchResults extends AbstractSearchResults<Response> {

    /**
     * Must be set through setEntryReader before hasNext or close is called, since both use it
     * directly.
     */
    private ConnectionEntryReader entryReader = null;

    /**
     * Should only be called from ASYNC OpenDS code.
     * 
     * @param entryReader
     */
    public void setEntryReader(ConnectionEntryReader entryReader) {
        this.entryReader = entryReader;
    }

    /**
     * Hands out the inherited queue itself, so the async producer and this object work on the same
     * queue.
     */
    public BlockingQueue<Response> getResultsQueue() {
        return this.results;
    }

    /**
     * Should not be called from this Async context.
     * <p>
     * {@inheritDoc}
     */
    @Deprecated
    public void addResultEnumeration(String unresolvedName,
            NamingEnumeration<SearchResult> result)
            throws InvalidNameException {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Should not be called from this Async context.
     * <p>
     * {@inheritDoc}
     */
    @Deprecated
    public void addResultEnumeration(NamingEnumeration<SearchResult> result)
            throws InvalidNameException {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        // The reader is closed first, then any queued responses are discarded.
        entryReader.close();
        results.clear();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasMore() throws NamingException {
        return hasNext();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasMoreElements() {
        return hasNext();
    }

    /**
     * Returns true if there is another Entry result.
     * <p>
     * {@inheritDoc}
     */
    public boolean hasNext() {
        
        try {
            // Only the entry reader is asked. Responses already sitting in the queue do not count
            // toward the answer.
            return entryReader.hasNext();
        } catch (InterruptedIOException iie) {
            Logger.FINE.log(this,
                    "Interrupted while checking for more entries : {0}", iie);
            return false;
        } catch (ErrorResultIOException erio) {
            Logger.FINE.log(this, "Failed to check for more entries : {0}",
                    erio);
            return false;
        }

    }

    public Iterator<SearchResult> iterator() {
        return this;
    }

    /**
     * Not implemented for async results.
     * <p>
     * {@inheritDoc}
     */
    public SearchResult next() throws NoSuchElementException {
        // nextElement delegates here, so it throws as well.
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * {@inheritDoc}
     */
    public SearchResult nextElement() throws NoSuchElementException {
        return next();
    }

    /**
     * {@inheritDoc}
     */
    public void remove() throws UnsupportedOperationException,
            IllegalStateException {
        // Only logs; this does not throw, unlike the JNDI implementation.
        Logger.FINE.log(this, "Cannot remove from AsyncSearchResults");
    }

}
