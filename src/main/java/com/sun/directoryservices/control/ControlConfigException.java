/*
 * Directory-service exception that also holds the control attribute behind a configuration
 * problem. The attribute can be replaced later through the setter, and no directory response is
 * passed to the parent.
 */
package com.sun.directoryservices.control;

import com.sun.directoryservices.service.DirectoryServiceException;

import javax.naming.directory.Attribute;

/**
 * Exception carrying the control that caused a configuration problem.
 */
public class ControlConfigException extends DirectoryServiceException {

    protected Attribute offendingControl;

    public ControlConfigException(String message, Throwable cause, Attribute ctl) {
        super(message, cause);
        this.offendingControl = ctl;
    }

    public Attribute getOffendingControl() {
        return this.offendingControl;
    }

    public void setOffendingControl(Attribute offendingControl) {
        this.offendingControl = offendingControl;
    }
}
