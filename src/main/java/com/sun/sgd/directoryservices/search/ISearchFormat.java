/*
 * Two writers for the same node, one for each search-string syntax; both throw
 * CantRemoteSearchException when the node has no such form.
 */
package com.sun.sgd.directoryservices.search;

import java.util.Vector;

/**
 * A filter node that can be written out as a search string. When params is not null, the values
 * are moved into it and replaced by {n} placeholders.
 */
public interface ISearchFormat {

  String formatAsAsadSearch(Vector params) throws CantRemoteSearchException;

  String formatAsRFC2254Search(Vector params) throws CantRemoteSearchException;
}
