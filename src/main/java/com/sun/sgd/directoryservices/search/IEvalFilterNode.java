package com.sun.sgd.directoryservices.search;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/** A filter node that can be evaluated against an entry's name components and attributes. */
public interface IEvalFilterNode extends IFilterNode {

  /** 1 true, 2 false, 3 undecidable. */
  int evaluateThreeState(String[] normalisedComps, boolean isNormalised, Attributes match)
      throws NamingException;
}
