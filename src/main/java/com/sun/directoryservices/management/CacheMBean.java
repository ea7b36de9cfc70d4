/*
 * Exposes a cache's managed flag and its size, and lets management clients flush it.
 */
package com.sun.directoryservices.management;

/**
 * Management interface of a cache.
 */
public interface CacheMBean {

    boolean isManaged();

    int getSize();

    void flush();
}
