package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.OracleLDAPClient;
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
 * Checks a new password against the user's policy from the Oracle LDAP client before the inherited
 * update runs.
 */
public class OLDAPCPasswordUpdater extends LdapUserPasswordUpdater
{
   /* Oracle LDAP client, might be null */
   private OracleLDAPClient oldapc = null;

   public OLDAPCPasswordUpdater(UserManager uMgr)
         throws DirectoryServiceException
   {
      super(uMgr);
   }

   @Override
   protected DirectoryResponse performUpdate(Credential sourceCred,
         LdapControl[] storageInfo, DirectoryControls controls)
         throws Exception
   {
      /* Validate the password */
      try {
         // A policy rejection ends the update here, so the inherited update never runs for a
         // refused password.
         validatePassword(sourceCred);
      } catch (UtilException e) {
         Logger.FINE.log(this,
               "Password update validation failed for {0} : {1}",
               new Object[]{sourceCred, e});
         // Only UtilException is mapped here. A NamingException from the policy lookup leaves this
         // method unchanged.
         throw mapException(sourceCred, e, controls);
      }

      return super.performUpdate(sourceCred, storageInfo, controls);
   }

   /**
    * Validate the new password for the given credential.
    *
    * @param sourceCred the credential to validate the password for
    * @throws NamingException if the password policy for the user cannot
    *    be found
    * @throws UtilException if the password does not meet the password
    *    policy requirements
    */
   protected void validatePassword(Credential sourceCred) throws
         NamingException, UtilException
   {
      // When no client has been set through setOLDAPC, the new password is not checked against any
      // policy.
      if (oldapc == null) {
         Logger.FINE.log(this, "Skipping validation of password update for {0}",
               sourceCred);
         return;
      }
      // The new password characters are copied into a String because the policy validator takes a
      // String.
      oldapc.getPasswordPolicy(sourceCred.getDistinguishedName())
            .validatePassword(new String(sourceCred.getNewPassword()));

      Logger.FINEST.log(this, "New password for {0} is valid for pwd policy",
            sourceCred);
   }

   /**
    * Set the OLDAPC object.
    *
    * @param newOLDAPC the new oldapc object
    */
   public void setOLDAPC(OracleLDAPClient newOLDAPC)
   {
      oldapc = newOLDAPC;
   }

   /**
    * Map a UtilException to extended failure information and a resultant
    * DirectoryServiceException.
    *
    * @param sourceCred the source credential for the exception
    * @param utilException the exception to to be mapped
    * @param controls the controls used on the request
    *
    * @return a directory exception to be thrown
    * @throws DirectoryServiceException if an error occurs perfoming the
    *    mapping
    */
   protected static DirectoryServiceException mapException(
         Credential sourceCred, UtilException utilException,
         DirectoryControls controls) throws DirectoryServiceException
   {
      // The response starts with code 321, and the checks below replace it only for the listed
      // subclasses. Any other UtilException keeps 321.
      DirectoryResponse response = new DirectoryResponse(
            321, controls);
      // The first matching instanceof wins, so a subclass must be tested before any type it
      // extends.
      if (utilException instanceof MinimumLengthException) {
         response.setCode(318);
      } else if (utilException instanceof NumericCharacterException) {
         response.setCode(329);
      } else if (utilException instanceof IllegalValueException) {
         response.setCode(328);
      } else if (utilException instanceof PasswordInHistoryException) {
         response.setCode(320);
      } else if (utilException instanceof PasswordNullException) {
         response.setCode(314);
      }

      // The exception is returned rather than thrown, so the caller's throw statement shows that
      // control leaves there.
      return new PasswordUpdateException(response, sourceCred, utilException,
            null);
   }
}
