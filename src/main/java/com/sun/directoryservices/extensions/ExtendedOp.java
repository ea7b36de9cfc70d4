/*
 * Contract for client-side operations such as ReinitKerberosConfig, which a DirectoryService runs
 * through extendedOperation. execute finds its target in the controls it is given and either
 * returns a response or throws.
 */
package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

/**
 * A client-side operation run against the object that the context, service or query helper running
 * it passes in the control <code>extended.OP_OBJECT</code>.
 */
public interface ExtendedOp {

    DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException;
}
