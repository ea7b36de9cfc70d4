package org.opends.sdk;

/** Stand-in for the OpenDS LDAP SDK: the scope of a search. */
public enum SearchScope {
  BASE_OBJECT(com.unboundid.ldap.sdk.SearchScope.BASE),
  SINGLE_LEVEL(com.unboundid.ldap.sdk.SearchScope.ONE),
  WHOLE_SUBTREE(com.unboundid.ldap.sdk.SearchScope.SUB);

  final com.unboundid.ldap.sdk.SearchScope scope;

  SearchScope(com.unboundid.ldap.sdk.SearchScope scope) {
    this.scope = scope;
  }
}
