package com.sun.sgd.directoryservices.core.error;

import java.util.ArrayList;

/**
 * This class is used to collect and iterate over the causes that make up a chain given
 * a throwable.  It has several methods that are useful to other methods like the
 * ErrorHandler within the core Directory Service API.
 */

public class CauseChain {

    /**
     * Ordered from the root cause at index 0 out to the exception passed in, with at most 10
     * entries.
     */
    public ArrayList<Throwable> chain = new ArrayList();

    /**
     * The Constructor which initializes the chain.
     */
    public CauseChain(Throwable ex) {
        Throwable start = ex;
        // The contains check stops on cyclic cause chains and the size limit caps deep ones. For A
        // caused by B caused by C the chain is [C, B, A].
        while(start != null && !chain.contains(start) && chain.size() < ErrorHandler.MAX_ERROR_CHAIN_LENGTH) {
            chain.add(0, start);
            start = start.getCause();
        }
    }

    /**
     * Checks all causes present in the chain to see if they are assignable to the cls argument
     * using <code>Class.isAssignableFrom()</code>
     * @param cls The Class to query for presence in cause chain
     */
    public boolean contains(Class cls) {
        // A null class, which getClassForName returns for an unknown name, never matches.
        if(cls == null) return false;

        for(Throwable t : chain) {
            if( cls.isAssignableFrom(t.getClass())) return true;
        }
        return false;
    }

    /**
     * Returns and array of Throwables that are instances of the cls argument
     * using <code>Class.isInstance()</code>.
     * @param cls The Class to query for presence in cause chain
     */
    public Throwable[] getAllOfType(Class cls) {
        if(cls == null) return new Throwable[0];

        ArrayList<Throwable> exceptions = new ArrayList();

        for(Throwable t : chain) {
            if( cls.isInstance(t)) exceptions.add(t);
        }

        return exceptions.toArray(new Throwable[exceptions.size()]);
    }
}
