package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NoServerFoundException;
import com.sun.sgd.directoryservices.core.error.ErrorHandler;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.service.ServiceHandler;
import com.sun.sgd.directoryservices.core.service.ServiceURI;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

/**
 * Generic implementation for managing connections.
 */
public class DirectoryConnector
{
   public static final String RESOURCE_NAME = "connector";

   /* Controls - used only for defaults */
   public static final String MAX_RETRY_ATTEMPTS =
      RESOURCE_NAME + ".MAX_RETRY_ATTEMPTS";
   public static final String MAX_RESET_ATTEMPTS =
      RESOURCE_NAME + ".MAX_RESET_ATTEMPTS";

   private Connection connection;
   private GenericDirectoryService service;
   private String currentServerUri;
   private ErrorHandler errorHandler;
   /**
    * The read lock is held while requests are sent, and the write lock while the connection is
    * replaced or dropped. Senders therefore block until a reconnect has finished.
    */
   private ReentrantReadWriteLock connectionLock =
      new ReentrantReadWriteLock();

   /**
    * Constructor
    *
    * @param service the service object for this connector
    */
   public DirectoryConnector(GenericDirectoryService service)
      throws DirectoryServiceException
   {
      this.service = service;
      this.errorHandler = new ErrorHandler(RESOURCE_NAME,
         this.service.getControls(null));

      this.service.loadDefaultsFor(this, "", RESOURCE_NAME);
   }

   /**
    * Get the source service for this connector
    */
   public GenericDirectoryService getService()
   {
      return service;
   }

   /**
    * Get the currently assigned server URI of this connector's connection
    */
   public String getCurrentServerUri()
   {
      return currentServerUri;
   }

   /**
    * Get the number of threads with read locks on the current connection
    */
   public int getConnectionReadCount()
   {
      return connectionLock.getReadLockCount();
   }

   /**
    * Query if the current connection is write locked
    */
   public boolean isConnectionWriteLocked()
   {
      return connectionLock.isWriteLocked();
   }

   /**
    * Connect to the given service
    *
    * @param connControls controls to define connection configuration
    *
    * @return the directory response with the result of the action. If the code
    *       is not success then this call will throw a DirectoryServiceException
    *
    * @exception NamingException if the connection is not successful
    */
   public DirectoryResponse connect(DirectoryControls connControls)
      throws NamingException
   {
      DirectoryControls bindControls = service.getControls(connControls);

      DirectoryResponse dOut = new DirectoryResponse(-1, bindControls);

      // Both limits must be positive for the loop to run. If either starts at zero or below, no
      // attempt is made and the matching exception after the loop is thrown.
      int loopRetryLimit = bindControls.getNumberValue(
         MAX_RETRY_ATTEMPTS, 0).intValue();
      int resetLimit = bindControls.getNumberValue(
         MAX_RESET_ATTEMPTS, 0).intValue();
      boolean success = false;

      // Run a connection check for the service.
      if (bindControls.getBooleanValue("service.CHECK_ALL_HOSTS", 0))
      {
         DirectoryResponse dResp = checkAllHosts(connControls);
         dOut.addResponse("response.CONNCHECK", dResp);
      }

      // Ensure only one thread trying to connect
      connectionLock.writeLock().lock();

      // Everything inside this try runs under the write lock, and the finally always releases it,
      // including when a creation failure propagates.
      try
      {
         ServiceHandler serviceHandler = service.getServiceHandler();
         ServiceURI serviceUri = service.getServiceUri();
         /* loop too create a new connection, on any exception connect
          * to a new host
          */
         while (success == false && loopRetryLimit > 0 && resetLimit > 0)
         {
            /* If we already have a server Uri we may have a connection, but
             * if the ServiceHandler has marked that server bad, drop the Connection.
             * A new Connection is created below using a new server Uri.
             */
            if (currentServerUri != null)
            {
               // Availability is tracked by host name only, so "dir1:636" is checked as "dir1".
               String serverName = stripPortFromServerUri(currentServerUri);

               if (serviceHandler.isServerAvailable(serverName) == false)
               {
                  Logger.FINEST.log(this,
                     "Current server {0} is known to be down, resetting connection",
                     serverName);
                  // disconnect takes the write lock again. It is reentrant, so this thread does
                  // not block on its own lock.
                  disconnect();
               }
            }

            if (connection == null)
            {
               try
               {
                  // Request another server host name.
                  currentServerUri = serviceHandler.getServer();
                  /* Two-step. Wrap each exception that may occur then rethrow. This code does
                   * not execute the connect so the exceptions are different than the ones
                   * that happen after the connection.connect() call
                   */
               }
               catch (NoServerFoundException nsfe)
               {
                  // Each time the handler runs out of servers, one reset is used up. With
                  // MAX_RESET_ATTEMPTS of 2, the second exhaustion ends the loop and code 109 is
                  // reported.
                  serviceHandler.resetState();
                  resetLimit--;
                  Logger.FINE.log(this,
                     "No more servers for {0}, {1} resets remaining",
                     new Object[] { serviceUri, resetLimit });
                  continue;
               }
               String serviceProtocol = Connection.getProtocolForScheme(serviceUri,
                        bindControls);
               try
               {
                  // Creation failures are not retried. They leave the loop at once, converted to a
                  // DirectoryServiceException where needed.
                  connection = ConnectionType.create(serviceProtocol,
                                    currentServerUri, bindControls);
               }
               catch (DirectoryServiceException dsee) /* From type create */
               {
                  Logger.throwing(this,
                     "Failed to create connection for {0}://{1} : {2}",
                     new Object[] { serviceProtocol, currentServerUri, dsee });
                  throw dsee;
               }
               catch (Exception conEx) /* From type create */
               {
                  DirectoryServiceException dse =
                     DirectoryServiceUtils.getAPIException(conEx);
                  Logger.throwing(this,
                     "Failed to create connection for {0}://{1} : {2}",
                     new Object[] { serviceProtocol, currentServerUri, conEx });
                  throw dse;
               }
            }
            try
            {
               // Forwarded the resp from connect.
               DirectoryResponse dResp = connection.connect(bindControls);
               // A failed test goes through the same error handling as a failed connect. Under
               // RETRY the same Connection object is tried again on the next pass.
               connection.testConnection(bindControls);
               success = true;
               dOut.addResponse("response.CONNECT", dResp);
               /* When multiple hosts are tries, the response code can be associated
                * with the attempted host. Here we indicate a success connection to
                * a host.
                */
               dOut.setCode(0);
            }
            catch (NamingException e)
            {
               Logger.FINE.log(this,
                  "Exception caught while connecting to {0} : {1}",
                  new Object[] { currentServerUri, e.toString() });

               String serverName = stripPortFromServerUri(currentServerUri);
               DirectoryControls ehControls = new DirectoryControls(bindControls);

               ehControls.add("errorhandler.SERVER_NAME", serverName);
               ehControls.add("errorhandler.SERVICE_ID", service.getServiceId());

               ErrorHandler.RequiredAction action =
                     errorHandler.handleError(e, ehControls);

               DirectoryResponse cd = null;

               // Authentication failures always report 117, whatever failure response the error
               // handler offers.
               if (e instanceof AuthenticationException)
               {
                  cd = new DirectoryResponse(117, bindControls);
               }
               else
               {
                  if (action.getFailureResponse() != null)
                  {
                     cd = action.getFailureResponse();
                  }
                  else
                  {
                     Throwable cause = e.getCause();
                     if( cause == null )
                     {
                        cause = e;
                     }

                     // The cause's text is preferred because it usually names the underlying
                     // failure.
                     cd = new DirectoryResponse(106,
                        cause.toString(), bindControls);
                  }
               }

               // attach exception and chain context
               cd.addResultData("response.EXCEPTION", e);
               cd.addResultData("response.HOST", serverName);

               dOut.addResponse(serverName, cd);

               // Only RETRY consumes loopRetryLimit. RECONNECT drops the connection so the next
               // pass asks the handler for another server, and it spends a reset only when the
               // server list runs out.
               switch (action)
               {
                  // Drop the connection so a new one is created
                  case RECONNECT:
                     Logger.FINE.log(this, "Reconnect required for failover.");
                     disconnect();
                     break;

                  case QUIT:
                     String errmsg = "Failed to connect to " + serviceUri;

                     disconnect();

                     DirectoryServiceException dse = null;
                     // A DirectoryServiceException is rethrown unchanged and dOut's code is left
                     // as it was. Any other failure is wrapped with code 106.
                     if( e instanceof DirectoryServiceException )
                     {
                        dse = (DirectoryServiceException)e;
                     }
                     else
                     {
                        dOut.setCode(106);
                        dse = new ConnectionException(errmsg, e, dOut);
                     }

                     Logger.throwing(this, "Failed to connect to {0}",
                        new Object[] { serviceUri, dse });

                     throw dse;

                  case RETRY:
                     loopRetryLimit--;
                     Logger.FINE.log(this, "{0} retries left of connect to {1}",
                        new Object[] { loopRetryLimit, serviceUri });
                     break;

                  default:
                     break;
               } //switch
            }

         } // while not success || reset limit ok
      }
      finally
      {
         connectionLock.writeLock().unlock();
      }

      // The retry limit is checked before the reset limit, so if both are exhausted, 108 is
      // reported rather than 109.
      if( loopRetryLimit <= 0 )
      {
         dOut.setCode(108);

         ConnectionException ce = new ConnectionException(
               "Failed to connect to " + service.getUrl() +
               ", too many retries", dOut);
         Logger.throwing(this,
            "Maximum retries exceeded to {0}",
            new Object[] { service.getUrl(), ce });

         throw ce;
      }
      else if( resetLimit <= 0 )
      {
         dOut.setCode(109);

         NoServerFoundException nsfe = new NoServerFoundException(
               "Failed to connect to " + service.getUrl() +
               ", no more servers", dOut);
         Logger.throwing(this,
            "No available servers for {0}",
            new Object[] { service.getUrl(), nsfe });

         throw nsfe;
      }
      else if( success == false )
      {
         dOut.setCode(106);

         ConnectionException ce = new ConnectionException(
               "Failed to connect to " + service.getUrl(), dOut);
         Logger.throwing(this, "Failed to connect to {0} : {1}",
            new Object[] { service.getUrl(), ce });

         throw ce;
      }

      return dOut;
   }

   /**
    * Disconnects from the current connection, if any.
    *
    * @return response of disconnect, if more than one connection a
    *    combined response is returned. An empty response is returned
    *    if the connector has no active connection
    *
    * @exception NamingException if the disconnect had errors
    */
   public DirectoryResponse disconnect() throws NamingException
   {
      connectionLock.writeLock().lock();

      try
      {
         if( connection != null )
         {
            return connection.disconnect();
         }
      }
      finally
      {
         // The connection is cleared even if disconnect throws, so the next connect always creates
         // a new one. currentServerUri is kept.
         connection = null;
         connectionLock.writeLock().unlock();
      }

      // This is reached only when there was no connection; a real disconnect returns its own
      // response from inside the try.
      return new DirectoryResponse(service.getControls(null));
   }

   /**
    * Process given request
    *
    * @param req request to pass to connection for processing
    * @param reqControls controls around the request.
    *
    * @exception NamingException if the request has failure
    */
   public DirectoryResponse processRequest(Request req,
         DirectoryControls reqControls) throws NamingException
   {
      DirectoryResponse dResp = null;

      String serverName = null;
      DirectoryControls procControls = service.getControls(reqControls);

      boolean done = false;
      // Every pass uses one attempt, including a pass that only reconnects. With a limit of 2, a
      // first pass that reconnects leaves one attempt to send the request.
      int procRetryLimit = procControls.getNumberValue(
         MAX_RETRY_ATTEMPTS, 0).intValue();
      NamingException exception = null;
      while (!done && procRetryLimit > 0)
      {
         ErrorHandler.RequiredAction action = null;
         DirectoryControls ehControls = null;
         try
         {
            // Get a read lock. If the connection is write locked
            //  then this will block until the write is done.
            connectionLock.readLock().lock();
            try
            {
               // A prior connect is required, because stripping a null server URI throws
               // NullPointerException.
               serverName = stripPortFromServerUri(currentServerUri);
               // Double check. Could check lock state but may have
               //  multiple requests waiting for reconnect.
               if (connection == null ||
                   service.getServiceHandler().isServerAvailable(serverName) == false)
               {
                  // force the exception that sends a reconnect to all
                  Logger.FINE.log(this, "Current server {0} is unavailable, reconnecting", serverName);
                  action = ErrorHandler.RequiredAction.RECONNECT;
               }
               else
               {
                  // Sending happens under the read lock, so concurrent requests can share the
                  // connection but can never overlap a reconnect.
                  dResp = connection.send(req);
                  done = true; // don't look at exception
                  // continue skips the action handling and the attempt decrement. A send that
                  // succeeds on the last attempt is therefore not reported as exhausted.
                  continue;
               }
            }
            finally
            {
               // unlock the read lock.
               connectionLock.readLock().unlock();
            }
         }
         catch (NamingException e)
         {
            exception = e;

            ehControls = new DirectoryControls(procControls);

            ehControls.add("errorhandler.SERVER_NAME", serverName);
            ehControls.add("errorhandler.SERVICE_ID", service.getServiceId());

            action = errorHandler.handleError(e, ehControls);
         }
         // If we have an action to take based on an exception from NamingExceptions.
         if (action != null)
         {
            // Actions are handled after the read lock has been released. connect needs the write
            // lock, which ReentrantReadWriteLock never grants to a thread still holding a read
            // lock.
            switch (action)
            {
               case QUIT:
                  dResp = new DirectoryResponse(110, procControls);

                  DirectoryServiceException dse2 = new DirectoryServiceException(
                     "Failed to process " + req + " to " + service.getUrl() +
                     ", operation failed", exception, dResp);

                  Logger.throwing(this,
                     "Request {0} failed : {1}", new Object[] { req, dse2 });

                  throw dse2;

               case RECONNECT:
                  Logger.FINER.log(this, "Failure requires reconnect");
                  try
                  {
                     // The caller's request controls are passed on; connect merges them with the
                     // service defaults.
                     connect(reqControls);
                  }
                  catch (NamingException ne)
                  {
                     Logger.throwing(this,
                        "Reconnect to {0} failed : {1}",
                        new Object[] { currentServerUri, ne });
                     throw ne;
                  }
                  break;

               case RETRY:
                  Logger.FINE.log(this, "Failure requires retry of {0}", req);
                  break;

               default:
                  break;
            }
         }

         procRetryLimit--;
         Logger.FINE.log(this, "{0} attempts left of {1} to {2}",
            new Object[] { procRetryLimit, req, currentServerUri });

      } // while


      // Failure will be when retries reach some threshold.
      if (procRetryLimit <= 0)
      {
         // If MAX_RETRY_ATTEMPTS is zero or below, no send is tried and this is thrown with a null
         // cause.
         dResp = new DirectoryResponse(111, procControls);
         DirectoryServiceException dse = new DirectoryServiceException(
            "Failed to process " + req + " to " + service.getUrl() +
            ", too many attempts", exception, dResp);
         Logger.throwing(this, "Failed to process {0} to {1}, too many attempts : {2}",
            new Object[] { req, service.getUrl(), dse });

         throw dse;
      }

      return dResp;
   }

   /**
    * Utility method to support the pattern of "host:port", returning
    * the host part only.
    */
   private String stripPortFromServerUri(String serverUri)
   {
      // Splits at the first colon, so "dir1:636" gives "dir1". An IPv6 literal such as "::1" gives
      // an empty string.
      return serverUri.contains(":") ? serverUri.split(":")[0] : serverUri;
   }
   
   /**
    * A connection check is a connection => test service for
    * all hosts in a service
    *
    * @return the directory response with the result of the action
    */
   private DirectoryResponse checkAllHosts(DirectoryControls connControls)
               throws DirectoryServiceException
   {
      /* Get a list of unique servers associated with this service. The host
       * list should have unique host names as hosts:ports.
       */
      DirectoryControls bindControls =
         service.getControls(connControls);

      String serviceId = service.getServiceId();
      ArrayList serverList = ServiceHandler.getServersForService(serviceId);

      Logger.FINEST.log(this,
         "Starting connection check for {0}", serviceId);

      DirectoryResponse dOut = new DirectoryResponse(bindControls);
      // Every listed host is tried even after one fails. Any failure sets 112 on the combined
      // response, and each host's own result is stored under its URI.
      boolean success = true;

      DirectoryResponse dResp;
      Iterator iter = serverList.iterator();
      while (iter.hasNext())
      {
         String serverUri = (String)iter.next();
         Connection connection = null;
         try
         {
            String serviceProtocol = Connection.getProtocolForScheme(
                  service.getServiceUri(), bindControls);
            connection = ConnectionType.create(serviceProtocol,
                                 serverUri, bindControls);
            dResp = connection.connect(bindControls);
            // A non-success connect is turned into an exception so it is recorded in the same way
            // as a thrown failure.
            if (dResp.isSuccess() == false)
            {
               DirectoryServiceException de =
                  new DirectoryServiceException(
                  "Connection test connect failed : " + dResp.getMessage(),
                  dResp);
               Logger.throwing(this,
                  "Connection check connect to {0} failed : {1}",
                  new Object[] { serverUri, de });
               throw de;
            }
            connection.testConnection(bindControls);

            // A host that passes both steps gets a fresh default response instead of the connect
            // response.
            dResp = new DirectoryResponse(bindControls);
         }
         /* If any failure, record that and try the next.
          */
         catch (Throwable e)
         {
            success = false;
            Logger.FINEST.log(this,
               "Failed connection check of {0} for {1}. {2}",
               new Object[] { serverUri, serviceId, e });

            dResp = new DirectoryResponse(112, bindControls);
            dResp.addResultData("response.EXCEPTION", e);
         }
         /* The test connection is closed whatever the outcome.
          */
         finally
         {
            try
            {
               if (connection != null)
               {
                  connection.disconnect();
               }
            }
            catch (Exception e)
            {
               Logger.FINEST.log(this, "Failed to close connection check of {0} : {1}",
                  new Object[] { serverUri, e });
            }
         }

         dResp.addResultData("response.HOST", serverUri);
         dOut.addResponse(serverUri, dResp);
      }

      Logger.FINEST.log(this,
         "Completed connection check for {0} : {1}",
         new Object[] { serviceId, dOut });

      /* The set success code value. Array contents has individual success
       * codes.
       */
      if (success == false)
      {
         dOut.setCode(112);
      }

      return dOut;
   }

}
