/*
 * Unchecked, so code that reads cache settings needs no throws clause for a bad setting.
 */
package com.sun.directoryservices.util;

/**
 * A cache setting of the wrong type or value.
 */
public class CacheConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CacheConfigurationException(String message) {
        super(message);
    }
}
