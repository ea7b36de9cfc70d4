/*
 * Two-way string escaping; only escape is told which characters are forbidden.
 */
package com.sun.sgd.directoryservices.common;

/** Escapes forbidden characters of a string, and reverses it. */
public interface CharacterEscaper {

  String escape(String arg, String forbidden);

  String unescape(String arg);
}
