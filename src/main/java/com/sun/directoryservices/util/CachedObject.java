/*
 * Callbacks a cached value gets from its cache; each one is passed the cache and the value's key.
 */
package com.sun.directoryservices.util;

/**
 * A value that is told when a cache adds it, removes it, or lets it expire.
 */
public interface CachedObject {

    void objectAdded(Cache cache, Object key);

    void objectRemoved(Cache cache, Object key);

    void objectExpired(Cache cache, Object key);
}
