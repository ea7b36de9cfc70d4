/*
 * Factory that passes its arguments straight to the package-private request constructors.
 */
package org.opends.sdk.requests;

import org.opends.sdk.SearchScope;

/** Stand-in for the OpenDS LDAP SDK: factory of requests. */
public final class Requests {

  private Requests() {
  }

  public static SimpleBindRequest newSimpleBindRequest(String name, char[] password) {
    return new SimpleBindRequest(name, password);
  }

  public static SearchRequest newSearchRequest(String name, SearchScope scope, String filter,
      String... attributes) {
    return new SearchRequest(name, scope, filter, attributes);
  }

  public static CompareRequest newCompareRequest(String name, String attributeDescription,
      String assertionValue) {
    return new CompareRequest(name, attributeDescription, assertionValue);
  }
}
