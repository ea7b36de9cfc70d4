/*
 * Runs a password change once as an extended directory operation: execute takes the object at
 * index 0 of "extended.OP_OBJECT" and, if it is a GenericDirectoryService, passes the stored
 * credential and the controls to its user manager's updatePassword. After that returns, complete
 * is set, and later calls return a plain response built from the controls without changing the
 * password again.
 */
package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;

public class PasswordUpdate implements DirectoryService.ServiceExtendedOp {

    private Credential credential;
    private boolean complete=false;

    /** Creates a new instance of PasswordUpdate */
    public PasswordUpdate(Credential credential) {
        this.credential = credential;
    }

    public DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException {
        if ( complete )
            return new DirectoryResponse(controls);

        Object userManagerObj = controls.getValue("extended.OP_OBJECT", 0);
        if (userManagerObj instanceof GenericDirectoryService) {
            DirectoryResponse response =
                    ((GenericDirectoryService)userManagerObj).getUserManager().updatePassword(credential, controls);
            complete=true;
            return response;
        } else {
            // Any other object, null included, raises ControlConfigException and leaves complete
            // false, so a later call can try again.
            throw new ControlConfigException("Pasword update failed: Incorrect operation object : "+userManagerObj, null,
                    controls.get("extended.OP_OBJECT"));
        }

    }

}
