package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.control.PasswordPolicyControl;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.connect.ModifyRequest;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;

/**
 * Updates a password over a connection authenticated as the user.
 * <p/>
 * The password policy control is sent with the modify request and
 * is used to detect password aging issues (ie expired passwords, grace logins etc).
 */
public class LdapUserPasswordUpdater extends PasswordUpdater
{
    /*=========================================================================
     * Constructors
     *=========================================================================*/

    /**
     * Create a LdapUserPasswordUpdater instance using a UserManager
     *
     * @param manager the UserManager to use
     */
    public LdapUserPasswordUpdater(UserManager manager) throws DirectoryServiceException
    {
        super(manager);
    }


    /*=========================================================================
     * Method
     *=========================================================================*/
    @Override
    public DirectoryResponse updatePassword(Credential credential, DirectoryControls controls)
            throws DirectoryServiceException
    {
        // Merge the default controls with the given ones
        DirectoryControls cntrl = this.controls.merge(controls);

        // Request the password policy control
        LdapControl[] ctrls =new LdapControl[]{new PasswordPolicyControl()};
        // The same array goes into the merged controls and into the ModifyRequest, so response
        // controls can be matched against it.
        cntrl.add("conn.ldaprequest.controls", ctrls);
        
        try
        {
            String dn = null;
            /*
             * 1) Find the user's DN
             */
            if (!credential.hasDN())
            {
                // Unlike the admin updater, the lookup here uses the merged controls.
                dn = this.userManager.findUserObject(credential, cntrl);
                credential.addSystemAttribute(new BasicAttribute("dn", dn));
            }
            else
            {
                dn = credential.getDistinguishedName();
            }
            return performUpdate(credential, ctrls, cntrl);
        }
        catch (NamingException ne)
        {
            try
            {
                // Policy controls on the failure are handled first, so a specific policy error
                // wins over the generic mapping below.
                Connection.processControlResponses(ne, ctrls, this.controls);
            }
            catch(AuthenticationException ae)
            {
                // the password policy control may know nothing about the password
                // operation (its from another spec)
                if (ae.getAuthCredential() == null)
                {
                    // The credential is filled in only when the exception has none, so one already
                    // set is kept.
                    ae.setAuthCredential(credential);
                }
                throw ae;
            }

            // A rejected attribute value gives 328, and other DirectoryServiceExceptions are
            // rethrown unchanged. Any other NamingException becomes code 321.
            if (ne instanceof DirectoryServiceException)
            {
                Throwable t = ne.getCause();
                if (t instanceof InvalidAttributeValueException)
                {
                    DirectoryResponse response = new DirectoryResponse(328, controls);
                    throw new PasswordUpdateException(response, credential, t, "Invalid password attributes");
                }
                throw (DirectoryServiceException) ne;
            }
            throw new DirectoryServiceException("Failed to update password", ne,
                    new DirectoryResponse(321, this.controls));
        }
    }

    /**
     * Binds as the user, whose DN the credential holds, and modifies the password attribute.
     *
     * @param credential the user, with the old and the new password
     * @param ctrls the LDAP controls sent with the bind and the modify
     * @param controls the merged controls of this update
     */
    protected DirectoryResponse performUpdate(Credential credential, LdapControl[] ctrls,
            DirectoryControls controls) throws NamingException
    {
        Connection connection = this.userManager.createConnectionAs(credential, controls);
        try
        {
            try
            {
                connection.connect(controls) ;
            }
            catch (PasswordChangeRequiredException e)
            {
                // A bind answered with a password change required still proves the old
                // password, so the update goes ahead.
                Logger.FINEST.log(this, "Password change required, continuing");
            }

            ModificationItem[] modifs = this.userManager.getPasswordModificationItems(credential);

            ModifyRequest request = new ModifyRequest(credential.getDistinguishedName(), modifs, ctrls);

            // The connection hands the modify's response controls to ctrls, which can turn a
            // successful modify into a thrown password policy exception.
            return connection.send(request);
        }
        catch (NamingException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }
}
