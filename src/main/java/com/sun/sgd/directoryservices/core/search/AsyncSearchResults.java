/*
 * Wraps a reader of directory search responses that is supplied through setEntryReader. Both
 * hasNext and hasMore ask that reader whether more entries remain, so it must be set before either
 * is called or before close. The response queue inherited from the base class is handed out as-is
 * by getResultsQueue. close shuts the reader and empties that queue.
 */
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
 * A DirectorySearchResults implementation wrapping a OpenDS SDK ConnectionEntryReader.
 * 
 */
public class AsyncSearchResults extends AbstractSearchResults<Response> {

    /**
     * The EntryReader reading the response
     */
    private ConnectionEntryReader entryReader = null;

    /**
     * Set the ConnectionEntryReader instance which will return the result set
     * @param entryReader
     */
    public void setEntryReader(ConnectionEntryReader entryReader) {
        // hasNext, hasMore and close use this field without a null check, so it must be set first.
        this.entryReader = entryReader;
    }

    /**
     * @return The queue of results returned by the server
     */
    public BlockingQueue<Response> getResultsQueue() {
        // The caller gets the live queue object, not a copy, so close() empties what the caller
        // sees.
        return results;
    }

    @Deprecated
    @Override
    public void addResultEnumeration(String name, NamingEnumeration<SearchResult> newRes) throws InvalidNameException {
        throw new UnsupportedOperationException("Not supported");
    }

    @Deprecated
    @Override
    public void addResultEnumeration(NamingEnumeration<SearchResult> newRes) throws InvalidNameException {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void close() {
        entryReader.close();
        results.clear();
    }

    /**
     * Unlike hasNext, a failed or interrupted read is thrown, not reported as the end of results.
     */
    @Override
    public boolean hasMore() throws NamingException {
        try {
            return entryReader.hasNext();
        } catch (InterruptedIOException | ErrorResultIOException ex) {
            // The original read failure is kept as the root cause for callers to inspect.
            NamingException ne = new NamingException("Failed to check for more entries");
            ne.setRootCause(ex);
            throw ne;
        }
    }

    @Override
    public boolean hasMoreElements() {
        // Shares hasNext's handling, so a read failure quietly ends the enumeration rather than
        // throwing.
        return hasNext();
    }

    @Override
    public boolean hasNext() {
        try {
            return entryReader.hasNext();
        } catch (InterruptedIOException ex) {
            Logger.FINE.log(this, "Interrupted while checking for more entries : {0}", ex);
            // Sets the interrupt flag again so code further up this thread still sees the
            // interruption once false is returned.
            Thread.currentThread().interrupt();
            return false;
        } catch (ErrorResultIOException ex) {
            Logger.FINE.log(this, "Failed to check for more entries : {0}", ex);
            // A server error result looks the same as the end of results to the caller; only the
            // log tells them apart.
            return false;
        }
    }

    @Override
    public Iterator<SearchResult> iterator() {
        // Returns this object, so iteration is single-pass and follows the reader's position.
        return this;
    }

    @Override
    public SearchResult next() throws NoSuchElementException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public SearchResult nextElement() throws NoSuchElementException {
        return next();
    }

    @Override
    public void remove() throws UnsupportedOperationException, IllegalStateException {
        Logger.FINE.log(this, "Cannot remove from AsyncSearchResults");
    }

}
