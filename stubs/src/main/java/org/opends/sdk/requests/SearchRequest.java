/*
 * Holds search parameters; a null attribute array becomes empty, and the time and size limits
 * start at 0.
 */
package org.opends.sdk.requests;

import org.opends.sdk.SearchScope;

/** Stand-in for the OpenDS LDAP SDK: a search request. */
public class SearchRequest extends Request {

  private final String name;
  private final SearchScope scope;
  private final String filter;
  private final String[] attributes;
  private int timeLimit;
  private int sizeLimit;

  SearchRequest(String name, SearchScope scope, String filter, String[] attributes) {
    this.name = name;
    this.scope = scope;
    this.filter = filter;
    this.attributes = attributes == null ? new String[0] : attributes;
  }

  public String getName() {
    return name;
  }

  public SearchScope getScope() {
    return scope;
  }

  public String getFilter() {
    return filter;
  }

  public String[] getAttributes() {
    return attributes;
  }

  /** Seconds; 0 is no limit. */
  public SearchRequest setTimeLimit(int timeLimit) {
    this.timeLimit = timeLimit;
    return this;
  }

  public int getTimeLimit() {
    return timeLimit;
  }

  /** Entries; 0 is no limit. */
  public SearchRequest setSizeLimit(int sizeLimit) {
    this.sizeLimit = sizeLimit;
    return this;
  }

  public int getSizeLimit() {
    return sizeLimit;
  }
}
