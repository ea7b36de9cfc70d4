/*
 * Reports a control whose value has the wrong type; the invalid control is kept as, and read back
 * from, the superclass's offending control.
 */
package com.sun.directoryservices.control;

import javax.naming.directory.Attribute;

public class InvalidControlStateException extends ControlConfigException {

  public InvalidControlStateException(Attribute invalid, Throwable cause, String message) {
    super(message, cause, invalid);
  }

  public Attribute getInvalidControl() {
    return getOffendingControl();
  }

  public void setInvalidControl(Attribute invalid) {
    setOffendingControl(invalid);
  }

}
