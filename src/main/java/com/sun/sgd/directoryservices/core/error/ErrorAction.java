/*
 * One step of error handling. invoke gets the original exception and the controls, and either
 * returns the RequiredAction for ErrorHandler's caller or throws the exception that replaces it.
 */
package com.sun.sgd.directoryservices.core.error;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;

/**
 * What to do about an error: an action either answers what the caller does next, or throws the
 * exception that replaces the error.
 */
public interface ErrorAction {

    ErrorHandler.RequiredAction invoke(Exception causalException, DirectoryControls controls)
            throws DirectoryServiceException;
}
