/*
 * Per-server state of a service: three values with no fields or behaviour of their own.
 */
package com.sun.sgd.directoryservices.core.service;

/**
 * The state of one server of a service. An unavailable server is skipped by that service only, an
 * uncontactable one by every service.
 */
public enum ServerState {
    AVAILABLE,
    UNAVAILABLE,
    UNCONTACTABLE
}
