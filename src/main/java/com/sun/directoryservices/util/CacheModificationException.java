/*
 * Unchecked exception for a cache change that cannot be made, so callers need no throws clause.
 */
package com.sun.directoryservices.util;

/**
 * A change that a cache cannot take, such as a null key.
 */
public class CacheModificationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CacheModificationException(String message) {
        super(message);
    }
}
