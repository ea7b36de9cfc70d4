/*
 * Subtype that callers can catch to tell a match-all filter apart from other filters that cannot
 * be sent.
 */
package com.sun.sgd.directoryservices.search;

/** An empty AND or OR: it has no RFC 2254 form and matches every entry. */
public class GlobalMatchFilterException extends CantRemoteSearchException {

  public GlobalMatchFilterException() {
    super("Filter matches every entry");
  }
}
