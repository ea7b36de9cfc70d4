package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.FailControls;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NoServerFoundException;
import com.sun.directoryservices.util.TimeoutableObject;
import com.sun.sgd.directoryservices.core.auth.AuthAgent;
import com.sun.sgd.directoryservices.core.error.ErrorHandler;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.service.ServiceHandler;
import com.sun.sgd.directoryservices.core.service.ServiceURI;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

/**
 * Holds at most one connection to one of a service's servers, fails over between servers, and
 * closes the connection after an idle period through the inherited timeout.
 */
public class DirectoryConnector extends TimeoutableObject
{
   /** Maximum number of retries for an operation after reconnect */
   public static final String MAX_RETRY_ATTEMPTS =
         "connector.MAX_RETRY_ATTEMPTS";
   /** Maximum number of attempts to retry all servers */
   public static final String MAX_RESET_ATTEMPTS =
         "connector.MAX_RESET_ATTEMPTS";
   /** Flag indicating whether state-safe reads of connection is enabled */
   public static final String STATESAFE_READ_ENABLED =
         "connector.STATESAFE_READ_ENABLED";
   /** Maximum time to block for state safe connection use */
   public static final String STATESAFE_READ_TIMEOUT =
         "connector.STATESAFE_READ_TIMEOUT";
   /** Maximum time to keep connection open with no activity */
   public static final String IDLE_TIMEOUT =
         "connector.CONN_IDLE_TIMEOUT";
   /** Prefix for protocol mappings */
   public static final String SCHEME_PREFIX = "scheme";
   /** Protocol key used to store scheme to protocol maps */
   public static final String PROTOCOL = "PROTOCOL";
   /** Directory connector resource name */
   public static final String RESOURCE_NAME = "connector";
   /** Default scheme to protocol mappings */
   private static final DirectoryControls DEFAULT_SCHEMES =
         ResourceManager.getManager(DirectoryConnector.class).loadAll(
               SCHEME_PREFIX);

   /** The generic service for which this connector establishes connections */
   private GenericDirectoryService service;
   /** The current URI of the server being connected to */
   private String currentServerUri;
   /** The current connection, may be null */
   protected Connection connection;
   /** Handle error counts and determine error actions */
   private ErrorHandler errorHandler;
   /** object to lock-out connection changes */
   private final ReentrantReadWriteLock connectionLock =
         new ReentrantReadWriteLock();

   /**
    * Create a new directory connector for the given url.
    * @param newService the generic service object for which connections are
    * being established
    *
    * @throws DirectoryServiceException on errors loading the service controls
    */
   public DirectoryConnector(GenericDirectoryService newService)
         throws DirectoryServiceException
   {
      service = newService;
      // The error handler is built once from the service controls, with no request-specific
      // overrides.
      errorHandler = new ErrorHandler(RESOURCE_NAME,
            service.getControls(null));

      /* Load default connection protocol resource names for connector */
      service.loadDefaultsFor(DirectoryConnector.class, "", RESOURCE_NAME);
   }

   /**
    * Return the service object for this connection.
    * @return the service object for this connection.
    */
   public GenericDirectoryService getService()
   {
      return service;
   }

   /**
    * Return the JNDI context for this connection.
    * @return the JNDI context for this connection, may be <code>null</code>, may
    * return a new context each time
    * @throws NamingException when errors occur accessing the context
    */
   public LdapContext getContext() throws NamingException
   {
      // Only JNDI connections expose a context. newInstance gives each caller its own LdapContext
      // with no request controls.
      if (connection instanceof JNDIContextConnection) {
         return (((JNDIContextConnection) connection).getLdapContext(
               ).newInstance(null));
      }
      return null;
   }

   /**
    * Return the currently connected host, may not be valid.
    * @return the currently connected host, may not be valid.
    */
   public String getCurrentServerUri()
   {
      return currentServerUri;
   }

   /**
    * Get the number of times the connection has been read-locked.
    * @return the number of times the connection has been read-locked
    */
   public int getConnectionReadCount()
   {
      return this.connectionLock.getReadLockCount();
   }

   /**
    * Check if the connection has been write-locked.
    * @return <code>true</code> if the connection has been write-locked
    */
   public boolean isConnectionWriteLocked()
   {
      return this.connectionLock.isWriteLocked();
   }

   /**
    * Connect to the directory server.
    * @param requestControls the controls to use on this request
    * @return a response containing the result of the operation
    * @throws NamingException when failures occur
    * @throws DirectoryServiceException when errors occur connecting
    */
   public DirectoryResponse connect(DirectoryControls requestControls) throws
         NamingException
   {
      boolean connected = false;
      DirectoryControls reqControls = service.getControls(requestControls);
      DirectoryResponse response = new DirectoryResponse(reqControls);
      response.setFailureMode(FailControls.Fail.SAFE);
      int maxRetries = reqControls.getNumberValue(MAX_RETRY_ATTEMPTS,
            0).intValue();
      int maxResets = reqControls.getNumberValue(MAX_RESET_ATTEMPTS,
            0).intValue();
      Number timeout = reqControls.getNumberValue(IDLE_TIMEOUT, 0);
      if (timeout != null) {
         Logger.FINE.log(this, "Setting {0} connection idle timeout to {1} " +
               "seconds", new Object[]{service.getExternalId(), timeout});
         // The setting is in seconds and the TTL is in milliseconds; for example, 30 becomes
         // 30000.
         setDefaultTTL(timeout.longValue() * 1000);
      }

      // The host check uses separate test connections and runs before the write lock is taken,
      // leaving the current connection alone.
      if (reqControls.getBooleanValue("service.CHECK_ALL_HOSTS", 0)) {
         /* Check all hosts */
         response.addResponse("response.CONNCHECK",
               checkAllHosts(requestControls));
      }

      // The write lock is held for the whole failover loop, so no request reads connection or
      // currentServerUri while they are being replaced. disconnect re-enters this same lock, which
      // the reentrant lock allows.
      connectionLock.writeLock().lock();
      try {
         /* Get the server list */
         ServiceHandler serviceHandler = service.getServiceHandler();
         ServiceURI serviceUri = service.getServiceUri();

         // The loop runs only while both counts are positive. If either setting is zero, no
         // attempt is made and the checks after the loop throw straight away.
         while (!connected && maxRetries > 0 && maxResets > 0) {
            /* Get available server */
            if (currentServerUri != null) {
               // The port is dropped because the server handler is queried by host alone; for
               // example, "ldap1:389" becomes "ldap1".
               String serverUriName = stripPortFromServerUri(currentServerUri);
               if (!serviceHandler.isServerAvailable(serverUriName)) {
                  Logger.FINEST.log(this,
                        "Current server {0} is known to be down, " +
                        "resetting connection", serverUriName);
                  // disconnect clears connection, so the block below picks a server again.
                  disconnect();
               }
            }

            if (connection == null) {
               try {
                  currentServerUri = serviceHandler.getServer();
               } catch (NoServerFoundException noServer) {
                  /* Run out of servers */
                  serviceHandler.resetState();

                  // Each pass through the whole server list costs one reset. With
                  // MAX_RESET_ATTEMPTS of 2, the list can run dry twice before the connect fails
                  // with 109.
                  maxResets = maxResets - 1;
                  Logger.FINE.log(this,
                        "No more servers for {0}, {1} resets remaining",
                        new Object[]{serviceUri, maxResets});
                  continue;
               }

               connection = createConnection(reqControls);
               if (connection == null) {
                  continue;
               }
            }

            /* Connect, retrying if connection fails */
            try {
               DirectoryResponse retResponse = connection.connect(reqControls);
               // A successful connect alone is not enough; the connection must also pass its test
               // before it counts as connected.
               connection.testConnection(reqControls);

               connected = true;
               // The idle timer starts only once a connection has been proven.
               startTimeout();
               response.addResponse("response.CONNECT",
                     retResponse);
               response.setCode(DirectoryResponse.SUCCESS);
            } catch (Exception e) {
               /* Failed general connection, handle error */
               Logger.FINE.log(this, "Exception caught while connecting to " +
                     "{0} : {1}", new Object[]{currentServerUri, e.toString()});
               String serverUriName = stripPortFromServerUri(currentServerUri);

               /* Determine the action to take on the exception */
               DirectoryControls errControls =
                     new DirectoryControls(reqControls);
               errControls.add("errorhandler.SERVER_NAME", serverUriName);
               errControls.add("errorhandler.SERVICE_ID",
                     service.getServiceId());
               ErrorHandler.RequiredAction action = errorHandler.handleError(e,
                     errControls);

               DirectoryResponse retResponse;
               // An authentication failure always gets response 117 whatever the handler mapped.
               // The handler's action still decides below whether to reconnect, retry or quit.
               if (e instanceof AuthenticationException) {
                  /* Mapping for connection credential exceptions */
                  retResponse = new DirectoryResponse(
                        117, reqControls);
               } else if (action.getFailureResponse() != null) {
                  /* Retrieve a mapped response */
                  retResponse = action.getFailureResponse();
               } else {
                  /* Normal connection failure */
                  Throwable throwable = (e.getCause() != null) ? e.getCause()
                        : e;
                  Logger.FINE.log(this, "Connection failed : {0}", throwable);
                  retResponse = new DirectoryResponse(
                        106, reqControls);
               }
               retResponse.addResultData("response.EXCEPTION",
                     e);
               retResponse.addResultData("response.HOST",
                     serverUriName);
               // Each failed attempt is kept under its host name, so the final response lists
               // every server that was tried.
               response.addResponse(serverUriName, retResponse);

               /* Handle error */
               switch (action) {
                  // RECONNECT drops the connection without consuming a retry, so the next pass
                  // asks the handler for a server again.
                  case RECONNECT:
                     Logger.FINE.log(this,
                           "Reconnect required for failover.");
                     disconnect();
                     break;
                  // RETRY keeps the current connection and tries it again on the next pass,
                  // consuming one retry.
                  case RETRY:
                     maxRetries = maxRetries - 1;
                     Logger.FINE.log(this,
                           "{0} retries left of connect to {1}",
                           new Object[]{maxRetries, serviceUri});
                     break;

                  case QUIT:
                     String message = "Failed to connect to " + serviceUri;
                     DirectoryServiceException excep;
                     disconnect();
                     // A DirectoryServiceException propagates as it is. Any other exception is
                     // wrapped with code 106 and the responses gathered so far.
                     if (e instanceof DirectoryServiceException) {
                        excep = (DirectoryServiceException) e;
                     } else {
                        response.setCode(106);
                        excep = new ConnectionException(message, e, response);
                     }
                     Logger.throwing(this, "Failed to connect to {0}",
                           new Object[]{serviceUri, excep});
                     throw excep;
               }
            }
         }
      } finally {
         connectionLock.writeLock().unlock();
      }

      // The counts are checked in this order, so a retry exhaustion is reported ahead of a reset
      // exhaustion.
      if (maxRetries <= 0) {
         /* Maximum retries exceeded */
         response.setCode(108);
         ConnectionException e = new ConnectionException("Failed to connect " +
               "to " + service.getUrl() + ", too many retries", response);
         Logger.throwing(this, "Maximum retries exceeded to {0}",
               new Object[]{service.getUrl(), e});
         throw e;
      }
      if (maxResets <= 0) {
         /* No more servers to connnect to */
         response.setCode(109);
         NoServerFoundException exception = new NoServerFoundException(
               "Failed to connect to " + service.getUrl() +
               ", no more servers", response);
         Logger.throwing(this, "No available servers for {0}",
               new Object[]{service.getUrl(), exception});
         throw exception;
      }
      if (!connected) {
         /* No failure deteremined -- final catch all */
         response.setCode(106);
         ConnectionException e = new ConnectionException("Failed to connect " +
               "to " + service.getUrl(), response);
         Logger.throwing(this, "Failed to connect to {0} : {1}",
               new Object[]{service.getUrl(), e});
         throw e;
      }

      return response;
   }

   /**
    * Create a new connection to the service
    * @param requestControls the controls to use on this request
    * @return the connection object
    * @throws DirectoryServiceException when an error occurs creating the
    * connection
    */
   public Connection createConnection(DirectoryControls requestControls)
         throws DirectoryServiceException
   {
      ServiceURI serviceUri = service.getServiceUri();
      String scheme = getProtocolForScheme(serviceUri, requestControls);

      try {
         // With state-safe reads enabled, creation holds the read lock, so it waits for another
         // thread's connect or disconnect for up to the timeout in seconds.
         boolean stateSafe =
               requestControls.isSet(STATESAFE_READ_ENABLED);
         Number timeout =
               requestControls.getNumberValue(STATESAFE_READ_TIMEOUT, 0);

         if (stateSafe) {
            // A thread that already holds the write lock, as connect does around this call, may
            // still take the read lock, so creating a connection from inside connect does not
            // wait.
            if (!connectionLock.readLock().tryLock(timeout.longValue(),
                  TimeUnit.SECONDS)) {
               // ConnectionException is a DirectoryServiceException, so the first handler below
               // rethrows it unchanged.
               throw new ConnectionException("Access to state-safe connection "
                     + "info timed out");
            }
         }

         try {
            Logger.FINE.log(this, "Creating connection for {0} to {1}",
                  new Object[]{serviceUri, currentServerUri});
            return ConnectionType.create(scheme, currentServerUri,
                  requestControls);
         } finally {
            if (stateSafe) {
               connectionLock.readLock().unlock();
            }
         }
      } catch (DirectoryServiceException e) {
         Logger.throwing(this, "Failed to create connection for {0}://{1} : " +
               "{2}", new Object[]{scheme, currentServerUri, e});
         throw e;
      } catch (Exception e) {
         // Any other exception, including an interrupt while waiting for the lock, is converted to
         // the API exception type.
         DirectoryServiceException exception = DirectoryServiceUtils
               .getAPIException(e);
         Logger.throwing(this, "Failed to create connection for {0}://{1} :" +
               " {2}", new Object[]{scheme, currentServerUri, e});
         throw exception;
      }
   }

   /**
    * Disconnect from the directory server.
    * @return the response from disconnecting
    * @throws NamingException when connection errors occur
    */
   public DirectoryResponse disconnect() throws NamingException
   {
      // The unlocked check avoids taking the lock when nothing is connected. It is repeated under
      // the lock because another thread may have cleared the connection in between.
      if (connection != null) {
         /* Remove outstanding timeout requests */
         try {
            // A failure to cancel is only logged, so it cannot stop the connection from being
            // closed.
            cancelTimeout();
         } catch (Throwable e) {
            Logger.FINE.log(this, "Failed to cancel idle-timeout for {0} : {1}",
                  new Object[]{getService().getUrl(), e});
         }

         this.connectionLock.writeLock().lock();
         try {
            if (connection != null) {
               return connection.disconnect();
            }
         } catch (NamingException e) {
            throw e;
         } catch (Exception e) {
            throw DirectoryServiceUtils.getAPIException(e);
         } finally {
            // Clearing the connection in finally means even a failed disconnect leaves nothing to
            // reuse, and the next connect creates a fresh one.
            connection = null;
            this.connectionLock.writeLock().unlock();
         }
      }

      return new DirectoryResponse(service.getControls(null));
   }

   /**
    * Process the operation request to the configured directory server.
    * @param request the operation that applications wants to send to
    * the directory server.
    * @param requestControls the controls to use on this request
    * @return the operation results from the directory server.
    * @throws NamingException when errors occur processing the request
    */
   public DirectoryResponse processRequest(Request request,
         DirectoryControls requestControls) throws NamingException
   {
      DirectoryResponse response = null;
      boolean success = false;
      String serverUriName = null;
      DirectoryControls reqControls = service.getControls(requestControls);
      int maxAttempts = reqControls.getNumberValue(MAX_RETRY_ATTEMPTS,
            0).intValue();

      Exception error = null;
      // Each pass that does not send successfully consumes one attempt. With MAX_RETRY_ATTEMPTS of
      // 2, a first pass that only reconnects leaves one attempt for the send.
      while (!success && maxAttempts > 0) {
         /* Action to take when the request cannot be sent */
         ErrorHandler.RequiredAction action = null;

         try {
            connectionLock.readLock().lock();

            try {
               serverUriName = (currentServerUri == null) ? null
                     : stripPortFromServerUri(currentServerUri);
               if ((connection != null) && service.getServiceHandler(
                     ).isServerAvailable(serverUriName)) {
                  /* Send the request over the current connection */
                  response = connection.send(request);
                  success = true;
                  activity();
                  // continue skips the decrement below, so a successful send never uses up an
                  // attempt, and the count check after the loop stays positive.
                  continue;
               }

               /* Not connected to available server for service */
               Logger.FINE.log(this,
                     "Current server {0} is unavailable, " +
                     "reconnecting", serverUriName);
               // A missing connection or an unavailable server is handled as a RECONNECT with no
               // exception recorded.
               action = ErrorHandler.RequiredAction.RECONNECT;
            } finally {
               connectionLock.readLock().unlock();
            }

         } catch (Exception e) {
            /* Determine the action to take on the exception */
            DirectoryControls errControls = new DirectoryControls(reqControls);
            errControls.add("errorhandler.SERVER_NAME", serverUriName);
            errControls.add("errorhandler.SERVICE_ID",
                  service.getServiceId());
            action = errorHandler.handleError(e, errControls);
            // The last exception is kept as the cause of the final failure. It stays null if every
            // pass only reconnected.
            error = e;
         }
         
         if (action != null) {
            /* Handle error */
            switch (action) {
               case RECONNECT:
                  Logger.FINER.log(this, "Failure requires reconnect");
                  try {
                     // The read lock was already released in the finally block above.
                     // ReentrantReadWriteLock cannot upgrade a held read lock to the write lock
                     // that connect takes, so connect would otherwise block forever.
                     this.connect(requestControls);
                  } catch (Exception e) {
                     Logger.throwing(this, "Reconnect to {0} failed : {1}", 
                           new Object[]{currentServerUri, e});
                     throw e;
                  }
                  break;
               // Nothing is done for RETRY here; the next pass sends again over the same
               // connection.
               case RETRY:
                  Logger.FINE.log(this, "Failure requires retry of {0}",
                        request);
                  break;

               case QUIT:
                  DirectoryResponse resp = new DirectoryResponse(110,reqControls);
                  String message = "Failed to process " + request + " to " +
                        service.getUrl() + ", operation failed";
                  DirectoryServiceException reqException = new DirectoryServiceException(
                        message, error, resp);
                  
                  Logger.throwing(this, "Request {0} failed : {1}",
                        new Object[]{request, reqException});
                  throw reqException;
            }

         }

         maxAttempts = maxAttempts - 1;
         Logger.FINE.log(this, "{0} attempts left of {1} to {2}",
               new Object[]{maxAttempts, request, currentServerUri});
      }

      if (maxAttempts <= 0) {
         /* Maximum attempts exceeded */
         DirectoryResponse resp = new DirectoryResponse(111,reqControls);
         String message = "Failed to process " + request + " to " +
               service.getUrl() + ", too many attempts";
         DirectoryServiceException reqException = new DirectoryServiceException(
               message, error, resp);
         
         Logger.throwing(this, "Failed to process {0} to {1}, too " +
               "many attempts : {2}",
               new Object[]{request, service.getUrl(), reqException});
         throw reqException;
      }

      return response;
   }

   private String stripPortFromServerUri(String scrubString)
   {
      return scrubString.contains(":") ? scrubString.split(":")[0] :
            scrubString;
   }

   /**
    * Check the connection to all hosts for this service.
    * @param requestControls the controls to use on this request
    * @return the response for the results tests, contains the results from all servers under codes
    * @throws DirectoryServiceException wraps exceptions thrown while connecting
    */
   private DirectoryResponse checkAllHosts(DirectoryControls requestControls)
         throws DirectoryServiceException
   {
      DirectoryControls reqControls = service.getControls(requestControls);
      ArrayList<String> serverList = ServiceHandler.getServersForService(
            service.getServiceId());
      Logger.FINEST.log(this, "Starting connection check for {0}",
            service.getServiceId());

      DirectoryResponse response = new DirectoryResponse(reqControls);

      boolean failure = false;
      // Each server gets its own throwaway connection, closed whatever the outcome. A failure is
      // recorded under the host name and the loop goes on to the rest.
      for (String hostname : serverList) {
         DirectoryResponse retVal = null;
         Connection testConnection = null;
         try {
            /* Connect and test */
            testConnection = ConnectionType.create(
                  getProtocolForScheme(service.getServiceUri(),
                  reqControls), hostname, reqControls);
            retVal = testConnection.connect(reqControls);
            if (retVal.isSuccess() == false) {
               DirectoryServiceException mesg = new DirectoryServiceException(
                     "Connection test connect failed : " +
                     retVal.getMessage(), retVal);
               Logger.throwing(this, "Connection check connect to {0} " +
                     "failed : {1}", new Object[]{hostname, mesg});
               throw mesg;
            }
            testConnection.testConnection(reqControls);

            /* Success if we make it this far */
            retVal = new DirectoryResponse(reqControls);
         } catch (Throwable e) {
            failure = true;
            Logger.FINEST.log(this,
                  "Failed connection check of {0} for {1}. {2}",
                  new Object[]{hostname, service.getServiceId(), e});
            retVal = new DirectoryResponse(112,
                  reqControls);
            retVal.addResultData("response.EXCEPTION",
                  e);
         } finally {
            try {
               if (testConnection != null) {
                  testConnection.disconnect();
               }
            } catch (Exception e) {
               Logger.FINEST.log(this, "Failed to close connection check of {0} : {1}",
                     new Object[]{hostname, e});
            }
         }

         retVal.addResultData("response.HOST", hostname);
         response.addResponse(hostname, retVal);
      }
      
      Logger.FINEST.log(this, "Completed connection check for {0} : {1}",
            new Object[]{service.getServiceId(), response});

      if (failure) {
         // One failing host marks the whole check with 112, while the per-host responses show
         // which hosts failed.
         response.setCode(112);
      }
      return response;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getName()
   {
      return service.getExternalServiceId() + " Connection";
   }

   /**
    * Reset the idle timer.  This method should be called on every directory
    * activity to reset the idle timeout.
    */
   private void activity()
   {
      updateTTL();
   }

   /**
    * Disconnect when the idle timeout expires.
    * @param obj the timed out object
    */
   public void timedOut(Object obj)
   {
      /* Connection timed out, disconnect */
      Logger.FINE.log(this, "Connection to {0} timed out", service.getUrl());
      // This is called when the idle period expires. There is no caller to report to, so
      // disconnect errors are only logged.
      try {
         disconnect();
      } catch (Exception e) {
         Logger.FINE.log(this, "Failed to timeout connection for {0} : {1}",
               new Object[]{service.getUrl(), e});
      }
   }

   /**
    * Return the authentication mode and protocol for the scheme of a service
    * URI, in the form <code>mode@protocol</code>.
    * @param serviceUri the service URI of configured service
    * @param controls controls used on this request
    * @return the protocol to use for this URI
    * @throws DirectoryServiceException when no scheme
    * mapping can be found
    */
   public static String getProtocolForScheme(ServiceURI serviceUri,
         DirectoryControls controls) throws DirectoryServiceException
   {
      // Scheme mappings come from the defaults loaded once per class, merged with this request's
      // controls.
      DirectoryControls reqControls = getDefaultSchemes().merge(controls);
      String scheme = serviceUri.getScheme();
      String authScheme;
      // The override is read from the caller's controls only, not the merged set, and it takes
      // precedence over the mode derived from the URI.
      if (controls.contains("core.auth.MODE_OVERRIDE")) {
         authScheme = controls.getStringValue("core.auth.MODE_OVERRIDE", 0);
      } else {
         authScheme = AuthAgent.getAuthModeForScheme(serviceUri, controls);
      }

      // For example, scheme "ldaps" looks up "scheme.ldaps.PROTOCOL", and the result takes the
      // form "mode@protocol".
      String key = SCHEME_PREFIX + '.' + scheme + '.' + PROTOCOL;
      String protocol = reqControls.getStringValue(key, 0);

      return authScheme + '@' + protocol;
   }

   /**
    * Return the map of scheme to protocol resources.
    * @return the map of scheme to protocol resources
    */
   public static DirectoryControls getDefaultSchemes()
   {
      return DEFAULT_SCHEMES;
   }
}
