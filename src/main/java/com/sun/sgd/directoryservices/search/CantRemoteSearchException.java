/*
 * Checked NamingException thrown by formatAsAsadSearch and formatAsRFC2254Search when a filter has
 * no search-string form.
 */
package com.sun.sgd.directoryservices.search;

import javax.naming.NamingException;

/** The filter has no search-string form and must be evaluated locally. */
public class CantRemoteSearchException extends NamingException {

  public CantRemoteSearchException() {
    super();
  }

  public CantRemoteSearchException(String explanation) {
    super(explanation);
  }
}
