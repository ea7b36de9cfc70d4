/*
 * Thin wrapper over the basic encoder of java.util.Base64, which gives padded output with no line
 * breaks.
 */
package com.sun.sgd.directoryservices.common;

/**
 * Base64 (RFC 4648, no line breaks) encoding.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
