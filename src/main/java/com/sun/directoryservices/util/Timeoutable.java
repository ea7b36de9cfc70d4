/*
 * A single callback, timedOut, which is driven by TimeoutableObject's timer.
 */
package com.sun.directoryservices.util;

/**
 * An object that is told when its timeout has passed.
 */
public interface Timeoutable {

    void timedOut(Object object);
}
