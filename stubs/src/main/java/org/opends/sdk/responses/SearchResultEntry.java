package org.opends.sdk.responses;

/** Stand-in for the OpenDS LDAP SDK: an entry returned by a search. */
public class SearchResultEntry implements Response {

  private final String name;

  public SearchResultEntry(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
