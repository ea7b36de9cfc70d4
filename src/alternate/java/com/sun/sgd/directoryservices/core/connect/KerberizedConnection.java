package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.MissingControlException;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.sgd.directoryservices.core.auth.AuthAgent;
import com.sun.sgd.directoryservices.core.auth.KerberosAuthAgent;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.util.Logger;

import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.spi.InitialContextFactory;
import javax.security.auth.login.LoginException;

/**
 * Kerberos authenticated connection class.  Used as base for low-level
 * authentication type connectors
 */
public class KerberizedConnection extends Connection
{
   public static final String AUTH_GSSAPI = "GSSAPI";
   public static final String SASL_QOP = "javax.security.sasl.qop";

   /* Controls */
   public static final String KRB_SECURITY_LEVEL =
      "service.KRB_SECURITY_LEVEL";

   /**
    * Create new Kerberized connection for the given service
    *
    * @param controls configuration controls for this connection
    * @param serverUri URI target for this connection
    */
   public KerberizedConnection(DirectoryControls controls,
         String serverUri)
   {
      super(controls, serverUri);

      protocol = "ldap";
      authMode = AUTH_GSSAPI;
   }

   /**
    * Connect to the directory as a Kerberos service
    *
    * @param extraControls controls for this invocation
    *
    * @return result of the connection
    * @exception NamingException if the connect failed
    */
   @Override
   public DirectoryResponse connect(DirectoryControls extraControls)
      throws NamingException
   {
      // Credentials come from the connection's own controls, not from extraControls.
      Attribute attr = controls.get(
         "service.AUTHENTICATION_CREDENTIALS");

      if( attr != null && attr.size() != 0 )
      {
         // Only the first value is used, and it must be a Credential or the cast fails.
         Credential cred = (Credential)attr.get();

         // Auth may not have a domain set
         if( cred.getDomain() == null )
         {
            // A credential without a domain is passed to the user manager before it is used to
            // authenticate.
            getAuthAgent().getUserManager().prepareCredential(cred,
               extraControls);
         }

         KerberosAuthAgent agent = getAuthAgent();

         // Marshal controls for call
         DirectoryControls allControls = controls.merge(extraControls);

         PrivilegedAction action = new AuthenticatedContextAction(
               getContextFactory(), createEnvironment(allControls));

         Logger.FINEST.log(this, "Connecting to {0}", serverUri);

         // The result is classified by type: a context means success, a LoginException is an
         // authentication failure (117), any other Throwable is a connect failure (114), and
         // anything else is 115.
         Object pvtResult = agent.doAsCredential(action, cred, allControls);

         DirectoryResponse resp;
         if( pvtResult instanceof LdapContext )
         {
            ctx = (LdapContext)pvtResult;
            resp = new DirectoryResponse(allControls);
         }
         else if( pvtResult instanceof LoginException )
         {
            resp = new DirectoryResponse(117, extraControls);

            AuthenticationException ae = new AuthenticationException(
               "Kerberos authentication failed",
               (LoginException)pvtResult, resp, cred);
            Logger.throwing(this,
               "Kerberos authentication of {0} failed : {1}",
               new Object[] { cred, ae });
            throw ae;
         }
         else if( pvtResult instanceof Throwable )
         {
            resp = new DirectoryResponse(114, extraControls);

            Throwable cause = (Throwable)pvtResult;

            Logger.FINE.log(this, "Connect using Kerberos failed as {0} to {1}",
               new Object[] { cred, serverUri });

            throw new ConnectionException(
               "Connect using Kerberos failed", cause, resp);
         }
         else
         {
            resp = new DirectoryResponse(115, extraControls);
            Logger.FINE.log(this, "Connect error: action result invalid type : {0}",
               pvtResult.getClass().getName());

            throw new ConnectionException(
               "Invalid connect result : " + pvtResult.toString(), resp);
         }


         return resp;
      }

      // Set exception and return message
      DirectoryResponse resp = new DirectoryResponse(113, extraControls);

      MissingControlException mce = new MissingControlException(
         "Missing credentials", null,
         "service.AUTHENTICATION_CREDENTIALS");
      mce.setDirectoryResponse(resp);

      throw mce;
   }

   /**
    * Get the Kerberos auth agent for this connection. The agent is available
    * as part of the UserManager object in the controls. The control must have
    * a value
    *
    * @returns KerberosAuthAgent for the current controls
    *
    * @exception NamingException if there is prerequisite status is not met
    */
   public KerberosAuthAgent getAuthAgent() throws NamingException
   {
      // For now, assume only one UserManager in the controls
      Object value = controls.getValue("core.auth.USER_MANAGER", 0);

      // Every failure here (a missing manager, a wrong manager type, or a non-Kerberos agent)
      // reports code 114.
      if( value == null )
      {
         DirectoryResponse resp = new DirectoryResponse(114, controls);
         throw new ConnectionException(
            "No UserManager available in controls", resp);
      }
      else if( value instanceof UserManager )
      {
         AuthAgent agent = ((UserManager)value).getAuthAgent();

         if( agent instanceof KerberosAuthAgent )
         {
            return (KerberosAuthAgent)agent;
         }
         else
         {
            DirectoryResponse resp = new DirectoryResponse(114, controls);
            throw new ConnectionException(
               "Kerberos connection requires Kerberos AuthAgent (not " +
               agent.getClass().getName() + ")", resp);
         }
      }
      else
      {
         DirectoryResponse resp = new DirectoryResponse(114, controls);
         throw new ConnectionException("Invalid UserManager of type(" +
            value.getClass().getName() + ")", resp);
      }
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

      // The QOP is set when the connection's own controls or the controls passed in contain the
      // level; the controls passed in win.
      DirectoryControls merged = this.controls.merge(controls);
      if( merged.contains(KRB_SECURITY_LEVEL) )
      {
         String level = merged.getStringValue(KRB_SECURITY_LEVEL, 0);
         Logger.FINEST.log(this, "Using {0} kerberos security", level);
         // The value is passed straight to SASL as the quality of protection, such as "auth",
         // "auth-int" or "auth-conf".
         env.put(SASL_QOP, level);
      }

      return env;
   }

   /**
    * The privileged action to be done with the authenticated context. This
    * gets run by the AuthAgent worker to create the Ldap context with
    * the Subject already bonded to current context
    */
   protected class AuthenticatedContextAction implements PrivilegedAction
   {
      protected InitialContextFactory factory;
      protected Hashtable env;

      AuthenticatedContextAction(InitialContextFactory factory,
                                 Hashtable env)
      {
         this.factory = factory;
         this.env = env;
      }

      /**
       * run never throws. Any Throwable, including Errors, is returned as the result so that
       * connect can classify it.
       */
      public Object run()
      {
         Object result = null;

         try
         {
            result = new InitialLdapContext(env, ldapControls);
         }
         catch( Throwable e ) // Return exception to the caller as the result
         {
            Logger.throwing(this,
               "Failed to create Kerberos authenticated connection : {0}",
               new Object[] { e });
            result = e;
         }

         return result;
      }
   }
}
