package org.opends.sdk;

/** Stand-in for the OpenDS LDAP SDK: options of a control decoder (none are used). */
public final class DecodeOptions {
}
