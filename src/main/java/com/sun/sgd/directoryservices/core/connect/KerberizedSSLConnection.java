package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Ldaps Krb authenticated connection class
 */
public class KerberizedSSLConnection extends KerberizedConnection
{
   /**
    * Create new Kerberized connection for the given service
    *
    * @param controls configuration controls for this connection
    * @param serverUri URI target for this connection
    */
   public KerberizedSSLConnection(DirectoryControls controls,
         String serverUri) throws DirectoryServiceException
   {
      super(controls, serverUri);

      // Only the protocol changes; the GSSAPI auth mode set by the superclass is kept.
      protocol = "ldaps";
   }

   /**
    * Creates the Hashtable to be used by the internal context created by
    * this connection
    *
    * @param controls with connection settings
    * 
    * @return hashtable to use for JNDI context
    */
   @Override
   protected Hashtable<String, Object> createEnvironment(
         DirectoryControls controls) throws NamingException
   {
      Hashtable<String, Object> env = super.createEnvironment(controls);

      // SSL uses auth only, overrides anything set in base
      env.put(KerberizedConnection.SASL_QOP, "auth");

      return env;
   }
}
