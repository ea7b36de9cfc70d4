package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;

/**
 * The <code>PasswordUpdate</code> extended operation is used to update a user's
 * password. It has a single attribute, a <code>{@link Credential }</code> object
 * containing the user's existing password and their new one. 
 */
public class PasswordUpdate implements DirectoryService.ServiceExtendedOp {
    
    private Credential credential; // The Credential whose password is updated
    
    /**
     * Set only after the user manager returns normally. A thrown exception leaves this false, so
     * execute can be retried.
     */
    private boolean complete = false; // Whether the operation is complete or not
    
    /**
     * Create a <code>PasswordUpdate</code> object with the specified credential.
     * 
     * @param credential The <code>{@link Credential}</code> object to update
     *                   the password for.
     */
    public PasswordUpdate(Credential credential) {
        this.credential = credential;
    }
    
    /**
     * Executes password update by passing this extended operation to the 
     * user manager of the directory services connection, 
     * via the service object stored in the <code>DirectoryControls</code> 
     * object associated with this operation. It returns when the operation has
     * completed successfully or thrown an exception otherwise.
     *
     * @param controls The <code>{@link DirectoryControls}</code> object 
     *                 containing the control data associated with this operation
     *
     * @return A <code>DirectoryResponse</code> object containing the result of
     *         of this request.
     *
     * @throws com.sun.directoryservices.auth.PasswordUpdateException
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    @Override
    public DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException {
        if (complete) {
            // Repeat calls after success return a fresh response built from the controls and do
            // not update the password again.
            return new DirectoryResponse(controls); // Already done...
        }
                
        Object serviceObj = controls.getValue("extended.OP_OBJECT", 0);
        // A null or missing object also fails here, because instanceof is false for null.
        if (!(serviceObj instanceof GenericDirectoryService)) {
            throw new ControlConfigException("Pasword update failed: Incorrect operation object : "
                    + serviceObj, null, controls.get("extended.OP_OBJECT"));
        }

        DirectoryResponse response = ((GenericDirectoryService) serviceObj)
                .getUserManager().updatePassword(credential, controls);

        // Set only after a normal return, so a failed update does not block a later attempt.
        complete = true; // Done for next time
        return response;
    }
    
    
}
