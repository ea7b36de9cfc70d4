/*
 * Switches the library's debug logging on and off from a management client.
 */
package com.sun.directoryservices.management;

/**
 * Management interface of the library's diagnostics.
 */
public interface DiagnosticsMBean {

    void enableDebugLogging();

    void disableDebugLogging();
}
