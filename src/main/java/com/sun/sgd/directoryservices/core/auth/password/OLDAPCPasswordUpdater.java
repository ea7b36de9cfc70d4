/*
 * Checks a user's new password against the directory's per-user password policy before passing the
 * update to the inherited LDAP update path. performUpdate calls validatePassword first. A policy
 * failure is logged, and mapException turns it into a PasswordUpdateException with a numeric
 * response code, so the inherited update never runs. Validation needs a connection supplied
 * through setOLDAPC; until one is set, checks are skipped and updates proceed unvalidated.
 */
package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.OLDAPCConnection;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;

import oracle.ldap.util.IllegalValueException;
import oracle.ldap.util.MinimumLengthException;
import oracle.ldap.util.NumericCharacterException;
import oracle.ldap.util.PasswordInHistoryException;
import oracle.ldap.util.PasswordNullException;
import oracle.ldap.util.UtilException;

/**
 * This class implements password updates for Oracle Internet Directory,
 * validating the new password against the user's password policy first.
 */
public class OLDAPCPasswordUpdater extends LdapUserPasswordUpdater
{
	/**
	 * Stays null until setOLDAPC is called, and while null validatePassword returns without
	 * checking anything.
	 */
	private OLDAPCConnection oldapc = null;

	public OLDAPCPasswordUpdater(UserManager userMgr)
	throws DirectoryServiceException
	{
		super(userMgr);
	}

	/**
	 * Validation must come before the superclass call, because once the inherited update has run a
	 * policy violation can no longer be rejected.
	 */
	protected DirectoryResponse performUpdate(Credential authCred, LdapControl[] authControls, 
											  DirectoryControls mergedControls)
	throws NamingException
	{
	
		// Only UtilException is caught here; a NamingException from the policy lookup reaches the
		// caller unchanged.
		try
		{
			// Validate the new password with OLDAPC
			validatePassword(authCred);
		}
		catch (UtilException ue)
		{
			Logger.FINE.log(this, "Password update validation failed for {0} : {1}", 
							new Object[]{authCred, ue});
			// Throw as Password Policy Exception
			throw mapException(authCred, ue, mergedControls);
		}

		// Proceed with update if valid
		return super.performUpdate(authCred, authControls, mergedControls);
	}

	protected void validatePassword(Credential authCred)
	throws UtilException, NamingException
	{
		if (oldapc == null)
		{		
			Logger.FINE.log(this, "Skipping validation of password update for {0}", authCred);
		    // Cannot validate
			return;
		}
		// Validate the new password against the OLDAPC password policy for this user
		oldapc.getPasswordPolicy(authCred.getDistinguishedName())
				.validatePassword(new String(authCred.getNewPassword()));
		// Reached only when the policy's validatePassword returned without throwing.
		Logger.FINEST.log(this, "New password for {0} is valid for pwd policy", authCred);
	}

	public void setOLDAPC(OLDAPCConnection oldapc)
	{
		this.oldapc = oldapc;
	}

	protected static DirectoryServiceException mapException(Credential authCred, 
															UtilException exception, 
															DirectoryControls controls)
	throws DirectoryServiceException
	{
		// 321 is the default code, kept for any UtilException subtype not matched below; for
		// example, a MinimumLengthException becomes 318, while an unlisted subtype stays 321.
		DirectoryResponse response = new DirectoryResponse(321, controls);

		// Map the OLDAPC specific exception to a service error code
		if (exception instanceof MinimumLengthException)
		{
			response.setCode(318);
		} 
		else if (exception instanceof NumericCharacterException)
		{
			response.setCode(329);
		} 
		else if (exception instanceof IllegalValueException)
		{
			response.setCode(328);
		}
		else if (exception instanceof PasswordInHistoryException)
		{
			response.setCode(320);
		}
		else if (exception instanceof PasswordNullException)
		{
			response.setCode(314);
		}

		return new PasswordUpdateException(response, authCred, exception, null);
	}
}
