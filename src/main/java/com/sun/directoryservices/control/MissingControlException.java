/*
 * Reports a required control that is absent, keeping only its name wrapped in an empty attribute
 * held as the offending control.
 */
package com.sun.directoryservices.control;

import javax.naming.directory.BasicAttribute;

public class MissingControlException extends ControlConfigException {

  public MissingControlException(String message, Throwable cause, String missing) {
    super(message, cause, new BasicAttribute(missing));
  }

  public MissingControlException(String message, String missing) {
    this(message, null, missing);
  }

  /**
   * The name is read back as that attribute's ID.
   */
  public String getMissingControl() {
    return getOffendingControl().getID();
  }

  public void setMissingControl(String missing) {
    setOffendingControl(new BasicAttribute(missing));
  }

}
