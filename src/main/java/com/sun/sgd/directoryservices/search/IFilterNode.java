/*
 * Node of a parsed filter tree: logical nodes hold their operands, and comparison nodes hold their
 * attribute, value and substring parts.
 */
package com.sun.sgd.directoryservices.search;

import java.util.Vector;

/**
 * A node of a parsed LDAP filter: a logical AND, OR or NOT with its operands, or a comparison item.
 */
public interface IFilterNode extends ISearchFormat {

  int getOperation();

  boolean isLogicalOperation();

  /**
   * A raw Vector whose elements are the operands added with addLogicalOperand.
   */
  Vector getLogicalOperands();

  void addLogicalOperand(IFilterNode operand);

  String getComparisonIdentifier();

  String getComparisonString();

  Object getComparisonValue();

  String getComparisonInitialString();

  String getComparisonFinalString();

  String[] getComparisonMiddleStrings();

  String getMatchingRule();

  boolean getDNAttributesFlag();

  /**
   * Callers use the returned node in place of this one.
   */
  IFilterNode simplify();

  /** 1 true, 2 false, 3 not decidable without an entry. */
  int evaluateThreeState();
}
