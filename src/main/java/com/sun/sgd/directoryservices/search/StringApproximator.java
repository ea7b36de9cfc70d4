/*
 * Approximate matching in two steps: a value is tokenised per attribute, and compare checks that
 * token against a filter string.
 */
package com.sun.sgd.directoryservices.search;

/** Performs the approximate (~=) match of a filter value against an attribute value. */
public interface StringApproximator {

  Object tokeniseString(String attributeName, String value);

  boolean compare(String attributeName, Object token, String comparison);
}
