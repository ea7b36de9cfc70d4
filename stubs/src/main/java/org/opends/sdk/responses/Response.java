package org.opends.sdk.responses;

/** Stand-in for the OpenDS LDAP SDK: anything a server sends back. */
public interface Response {
}
