/*
 * Changes a user's password by modifying the user's directory entry through the user manager's
 * service, after an optional check of the old password. The DN comes from the credential or is
 * looked up and stored back on it. Then, unless the merged controls set FORCE_LDAPADMIN_UPDATE, a
 * bind as the user tests the old password. Finally the manager's password modification items are
 * applied in one modify call, whose response is returned.
 */
package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;

/**
 * Updates a password through the user manager's directory service.
 */
public class LdapAdminPasswordUpdater extends PasswordUpdater
{
    /*=========================================================================
     * Constructors
     *=========================================================================*/

    /**
     * Create a LdapAdminPasswordUpdater instance using a UserManager.
     */
    public LdapAdminPasswordUpdater(UserManager manager) throws DirectoryServiceException
    {
        super(manager);
    }


    @Override
    public DirectoryResponse updatePassword(Credential credential, DirectoryControls controls)
            throws DirectoryServiceException
    {
		DirectoryResponse response = null;
		DirectoryControls cntrl = null;
        String dn = null;
        
        //
        // Merge the default controls with the given ones.
        //      FORCE_LDAPADMIN_UPDATE skips the authentication check below
        //
        cntrl = this.controls.merge(controls);

        /*
         * 1) Find the user's DN
         */    
        if (!credential.hasDN())
        {
            try
            {
                // The lookup is given the caller's controls rather than the merged set; the found
                // DN is then recorded on the credential as its dn system attribute.
                dn = userManager.findUserObject(credential, controls);
                credential.addSystemAttribute(new BasicAttribute("dn", dn));
            }
            catch (DirectoryServiceException e)
            {
                Logger.FINE.log(this, "Failed to find dn for {0}", credential);
                throw e;
            }
            catch (NamingException e)
            {
                Logger.FINE.log(this, "Failed to find dn for {0}", credential);
                // A NamingException from the lookup is converted to the API exception type and
                // given response code 204 before being thrown.
                DirectoryResponse resp = new DirectoryResponse(204, this.controls);
                DirectoryServiceException dse = DirectoryServiceUtils.getAPIException(e);
                dse.setDirectoryResponse(resp);
                throw dse;
            }
        }
        else
        {
            dn = credential.getDistinguishedName();
        }
         

        // 2) Check the user's credentials before we update
        if(cntrl.isSet("auth.password.FORCE_LDAPADMIN_UPDATE") == false)
        {
            Connection connection = null;
            try
            {                   
                // Binding with the user's own credential makes the old password part of the check
                // before the modify is sent.
                connection = this.userManager.createConnectionAs(credential, cntrl);
                connection.connect(cntrl) ;
            }
            catch(Exception ne)
            {
                // handleException may itself throw the specific exception for this failure; if it
                // returns normally, the generic AuthenticationException with code 201 is thrown
                // instead. A PasswordChangeRequiredException is caught and ignored, so a user
                // whose password must be changed can still update it.
                try
                {
                    // handleException gives correct exception.
                    this.userManager.handleException(credential, ne);
                    
                    Logger.throwing(this, "Failed auth for password update of {0} : {1}", new Object[]{credential, ne});
                    
                    DirectoryResponse resp = new DirectoryResponse(201, this.controls);
    
                    throw new AuthenticationException("Failed auth for password update", ne, resp, credential);
                }
                catch(PasswordChangeRequiredException ea)
                {
                    Logger.FINEST.log(this, "Password change required, continuing");
                }                
            }
            finally
            {
                try 
                {
                    // Disconnect runs whether or not the bind succeeded; a failure here is only
                    // logged, so it cannot replace the outcome of the check.
                    if(connection != null) connection.disconnect();
                } 
                catch(Exception ne)
                {
                    Logger.throwing(this, "Failed close() on conn for {0} pwd update : {1}", new Object[]{credential, ne});
                }
            }
        }

        // The modify is sent with a new, empty DirectoryControls, so none of the merged controls
        // reach it.
        ModificationItem[] mods = this.userManager.getPasswordModificationItems(credential);
        
        try
        {
            response = this.userManager.getService().modify(dn, mods, new DirectoryControls());
        }
        catch (DirectoryServiceException e)
        {
            Throwable t = e.getCause();
            // A cause of InvalidAttributeValueException is reported as a PasswordUpdateException
            // with code 328; every other service failure is rethrown unchanged.
            if (t instanceof InvalidAttributeValueException)
            {
                response = new DirectoryResponse(328);
                throw new PasswordUpdateException(response, credential, t, "Invalid password attributes.");
            }
            throw e;
        }

		return response;
	}
}
