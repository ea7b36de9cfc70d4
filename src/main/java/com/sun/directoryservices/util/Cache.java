/*
 * The view of a cache that CachedObject callbacks receive: its size, emptiness and flush.
 */
package com.sun.directoryservices.util;

/**
 * A cache of objects, as its {@link CachedObject} values see it.
 */
public interface Cache {

    int size();

    boolean isEmpty();

    void flush();
}
