package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.DirectoryServiceContext;

import java.util.Iterator;
import java.util.Set;

/**
 * A password update extended operation.
 *
 * A call to this operation will cause the password entry for an identity to
 * be modified. The request is dispatched as a PasswordUpdate to the service
 * named in the controls or, if none is named and the context has only one
 * service, to that service.
 */
public class MultiServicePasswordUpdate extends DirectoryServiceContext.ContextExtendedOp
{
     protected Credential credential;

     public MultiServicePasswordUpdate(Credential cred)
     {
         credential = cred;        
     }
     
    /**
     * @inheritDoc
     */
    public DirectoryResponse execute(DirectoryControls controls) throws DirectoryServiceException
    {
        // The service id is added to this separate DirectoryControls, so the caller's controls are
        // not modified here.
        DirectoryControls factoryControls = new DirectoryControls(controls);
        String serviceID = controls.getStringValue("service.SERVICE_ID", 0);
        if (serviceID == null)
        {
            // A service is picked automatically only when exactly one exists. With zero or
            // several, the request is sent with no SERVICE_ID.
            Set ids = this.getContext().getServiceIds(new DirectoryControls());

            if (ids.size() == 1)
            {
                Iterator it = ids.iterator();
                serviceID = (String) it.next();
             }          
        }
        if (serviceID != null)
        {
            factoryControls.add("service.SERVICE_ID", serviceID);
        }

        // The work is delegated to a PasswordUpdate for the same credential, run through the
        // context.
        return this.getContext().extendedOperation(new PasswordUpdate(credential), factoryControls);
    }
}
