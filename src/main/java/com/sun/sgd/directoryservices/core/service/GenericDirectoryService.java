/*
 * Wraps one LDAP directory behind a uniform API of connect, authenticate, search, lookup, add,
 * delete, modify and extended operations, and reports each result as a DirectoryResponse stamped
 * with the service id. Settings are layered: class defaults, then global controls, then this
 * service's own controls, then any per-request controls, with the later layer winning. The
 * constructor sets up the controls, service id, handler, capabilities agent, user manager and
 * lookup cache. connect() must come before the directory operations, which throw a not-connected
 * exception otherwise. It opens the connector, primes the cache with root-entry attributes, picks
 * a version-specific user manager and finds the base DNs that names are resolved against. Adds,
 * deletes and modifies evict the touched entry from the lookup cache, and disconnect() flushes it.
 */
package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.directoryservices.service.ServiceNotConnectedException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.auth.managers.UserManagerType;
import com.sun.sgd.directoryservices.core.cache.LookupCache;
import com.sun.sgd.directoryservices.core.connect.AddRequest;
import com.sun.sgd.directoryservices.core.connect.DeleteRequest;
import com.sun.sgd.directoryservices.core.connect.DirectoryConnector;
import com.sun.sgd.directoryservices.core.connect.ModifyRequest;
import com.sun.sgd.directoryservices.core.connect.SearchRequest;
import com.sun.sgd.directoryservices.core.jmx.ManagedBean;
import com.sun.sgd.directoryservices.core.jmx.ServiceManager;
import com.sun.sgd.directoryservices.core.search.JNDISearchResults;
import com.sun.sgd.directoryservices.core.util.CapabilitiesAgent;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.management.NotCompliantMBeanException;
import javax.naming.AuthenticationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapName;

/**
 * Base class for DirectoryServices
 */

abstract public class GenericDirectoryService implements ManagedBean {

  /**
   * Suffix that getDefaultPort appends to build a per-protocol key; for protocol "ldap" the key is
   * "service.ldap.PORT".
   */
  public static final String PORT = "PORT";

  /**
   * Control key listing the root-entry attributes that connect() loads into the lookup cache.
   */
  public static final String BASE_LOOKUP_ATTRIBUTES = "service.BASE_LOOKUP_ATTRIBUTES";

  /**
   * When set, search neither fans out over naming contexts nor resolves the name against the base
   * DNs, and sends the name as given.
   */
  public static final String IGNORE_NAMING_CONTEXTS = "service.IGNORE_NAMING_CONTEXTS";

  /**
   * Prefix handed to ResourceManager.loadAll to pick the entries that make up DEFAULT_CONTROLS.
   */
  public static final String CONTROL_PREFIX = "service";

  /**
   * Built once when the class loads and used as the bottom layer of every getControls merge.
   */
  protected static final DirectoryControls DEFAULT_CONTROLS = getDefaultControls();

  /**
   * Controls shared by all services, which hold this service's own controls under the key
   * externalId.
   */
  protected final DirectoryControls globalControls;
  /**
   * This service's own controls, set by initControls to the entry already in globalControls or to
   * a new entry registered there.
   */
  protected DirectoryControls       controls;

  /**
   * Null before connect, after a failed connect and after disconnect; search, add, delete and
   * modify send their requests through it.
   */
  protected DirectoryConnector         connector;
  protected final String               externalId;
  /**
   * Chosen once in initGenericService; with a host whitelist it gets a unique numeric suffix, so
   * several services on one URI get different ids.
   */
  protected String                     serviceId;
  /**
   * Empty until set from "service.caps.VERSION_ATTRIBUTES" at init, or filled by getVersion from
   * the capabilities agent once connected.
   */
  protected String                     serviceVersion = "";
  protected ServiceURI                 serviceUri;
  protected ServiceHandler             handler;

  protected UserManager                userManager;
  protected CapabilitiesAgent          capAgent;

  /**
   * The two sets are filled together by addBaseDN and keep insertion order. Their size decides
   * whether search fans out and whether getAbsoluteDN appends a base. A repeated connect re-adds
   * the same DNs, which the sets ignore.
   */
  protected LinkedHashSet<String>  baseDNs   = new LinkedHashSet<String>();
  protected LinkedHashSet<LdapName> baseNames = new LinkedHashSet<LdapName>();

  protected LookupCache lookupCache;

  /**
   * Gate checked by the directory operations; set only after the connector connects and cleared by
   * disconnect.
   */
  protected boolean connected;

  /**
   * A service known by its URI.
   */
  public GenericDirectoryService(DirectoryControls globalControls, ServiceURI serviceUri)
                         throws DirectoryServiceException {
    // The URI's string form becomes the external id, so the service's controls are found under
    // that string in the global controls.
    this(serviceUri.toString(), globalControls, serviceUri);
  }

  public GenericDirectoryService(String externalId,
                                 DirectoryControls globalControls,
                                 ServiceURI serviceUri)
                         throws DirectoryServiceException {

    // These fields must be set before initControls, which looks up externalId in globalControls.
    this.globalControls = globalControls;
    this.serviceUri = serviceUri;
    this.externalId = externalId;


    // initControls must run first, because initGenericService reads the service controls through
    // hasWhitelist and getServiceControls.
    this.initControls();
    this.initGenericService();

    connected = false;

    // The cache gets its own controls built from the fully merged set. A configured cache id
    // "main" becomes "DS:Lookup(main)"; without one, the external id is wrapped the same way.
    DirectoryControls cacheControls = new DirectoryControls(
                                            this.getControls(null));
    if (cacheControls.contains("cache.CACHE_ID")) {
      String cacheId = cacheControls.getStringValue("cache.CACHE_ID", 0);
      cacheControls.add("cache.CACHE_ID", "DS:Lookup("+cacheId+")");
    } else
      cacheControls.add("cache.CACHE_ID",
                        "DS:Lookup("+externalId+")");

    // The lookup timeout is passed to the cache under the cache's own key, taking the first value
    // of the merged controls.
    if (cacheControls.contains("search.LOOKUP_CACHE_TIMEOUT")) {
      Number timeout = this.getControls(null).getNumberValue(
                         "search.LOOKUP_CACHE_TIMEOUT", 0);
      cacheControls.add("cache.CACHE_TIMEOUT", timeout);
    }

    // Created last, once controls, handler and user manager exist, since the cache is handed this
    // service.
    lookupCache = new LookupCache(this, cacheControls);
  }

  /**
   * Method performs the generic service setup:
   * service id, handler, capabilities agent and default user manager.
   */
  protected final void initGenericService() throws DirectoryServiceException {
    // Only fills an empty id. With a whitelist the id is "<uri>_<n>", where n comes from
    // getUniqueServiceID; otherwise it is the bare URI.
    if (serviceId == null || serviceId.length() == 0)
      if (this.hasWhitelist())
        serviceId = serviceUri.toString() + "_" + getUniqueServiceID();
      else
        serviceId = serviceUri.toString();

    handler = new ServiceHandler(this);

    capAgent = new CapabilitiesAgent(this);

    // A version set in the controls here makes getVersion return it without asking the
    // capabilities agent.
    if (controls.contains("service.caps.VERSION_ATTRIBUTES")) {
      serviceVersion = controls.getStringValue("service.caps.VERSION_ATTRIBUTES", 0);
      Logger.FINE.log(this, "Service version set to {0}", serviceVersion);
    }

    try {

      // At construction connected is false, so getVersion gives only the configured version or "".
      // The manager is also published in the service controls under "core.auth.USER_MANAGER".
      userManager = UserManagerType.create(this.getVersion(), this);
      this.getServiceControls().add("core.auth.USER_MANAGER", userManager);

    } catch (Exception e) {
      Logger.throwing(this, "Failed to load default user manager for {0} : {1}",
                      new Object[]{this, e});

      // Any failure becomes a DirectoryServiceException carrying code 52, so the constructor fails
      // as well.
      DirectoryResponse response = new DirectoryResponse(
          52, globalControls
      );

      throw new DirectoryServiceException("Failed to load the default user manager", response);
    }

  }

  /**
   * A base DN in the URI takes priority. Otherwise the root entry's namingContexts values are each
   * added as a base. Runs from connect after connected is true, because lookup rejects calls while
   * disconnected.
   */
  protected void initBaseDNs() throws NamingException {
    Logger.FINE.log(this, "Getting baseDNs for {0}", this);

    String baseDN = serviceUri.getBaseDN();
    if (baseDN.length() > 0) {
      addBaseDN(baseDN);
    } else {

      String[] attributes = { "namingContexts" };
      // An empty name with no bases yet resolves to "" in getAbsoluteDN, so this reads the root
      // entry.
      DirectoryResponse response = this.lookup("", attributes, new DirectoryControls());

      Attributes result = (Attributes) response.getResultData("result.LOOKUP");

      if (result != null) {
        Attribute namingContexts = result.get(attributes[0]);
        if (namingContexts != null) {
          // Each namingContexts value is cast to String and added in the order the server returns.
          NamingEnumeration neBaseDNs = namingContexts.getAll();
          while (neBaseDNs.hasMoreElements()) {
            String neBaseDN = (String) neBaseDNs.next();

            Logger.FINE.log(this, "Adding {0} as base for {1}", new Object[]{neBaseDN, this});

            addBaseDN(neBaseDN);
          }
        } else {
          Logger.FINE.log(this, "No namingContexts for {0}", this);
        }
      } else {
        Logger.FINE.log(this, "No result from base lookup for {0}", this);
      }
    }
  }

  /**
   * takes this service's controls from the global controls, creating and
   * registering them if absent, and stores the host black list in lower case.
   */
  @SuppressWarnings("unchecked")
  protected final void initControls() throws DirectoryServiceException {

    // get service's default controls
    if (globalControls.contains(externalId))
      controls = globalControls.getDirectoryControls(externalId);
    else {
      controls = new DirectoryControls();
      globalControls.add(externalId, controls);
    }

    // Read from the merged controls, now possible because controls was set just above. Hosts are
    // stored lower-cased as a List in this service's controls, so "Host.A" is kept as "host.a",
    // and this service-level value wins in later merges.
    String[] staticList = this.getControls().getStringValues("service.HOST_BLACK_LIST");

    if (staticList != null && staticList.length > 0) {
      List<String> blackList = new ArrayList<String>(staticList.length);
      for (String host : staticList)
        blackList.add(host.toLowerCase());

      controls.add("service.HOST_BLACK_LIST", blackList);
    }
  }

  /**
   * The merged controls are used only for the already-connected reply; the caller's raw controls
   * go to the connector.
   */
  public DirectoryResponse connect(DirectoryControls controls) throws DirectoryServiceException {
    DirectoryControls effectiveControls = this.getControls(controls);

    // A second connect returns code 401 and opens no extra connection.
    if (connected)
      return new DirectoryResponse(401, effectiveControls);

    // A new connector is made on every connect, since disconnect drops the old one.
    connector = new DirectoryConnector(this);
    DirectoryResponse response = null;

    try {

      response = connector.connect(controls);
      // The flag is set only after connect returns, so the finally block can tell a failure apart
      // and close and drop the half-opened connector.
      connected = true;

    } catch (Exception e) {
      Logger.throwing(this, "Connect to {0} failed : {1}", new Object[]{this.getServiceUri(), e});
      throw DirectoryServiceUtils.getAPIException(e);
    } finally {

      if (!connected) {
        try {
          connector.disconnect();
        } catch (Exception e) {
          Logger.FINE.log(this, "Failed to disconnect connector after connect error : {0}", e);
        }
        connector = null;
      }

    }

    // A failure to read the root attributes is only logged; the connect still succeeds.
    try {
      // load the root entry's attributes into the lookup cache, bypassing any cached copy
      String[] attributes = this.getControls().getStringValues(BASE_LOOKUP_ATTRIBUTES);
      DirectoryControls cacheControls = new DirectoryControls();
      cacheControls.add("dir-cache.SKIP_CACHE", Boolean.TRUE);

      this.lookupCache.get("", attributes, cacheControls);
    } catch (NamingException ne) {
      Logger.FINE.log(this, "Failed to get attributes at base of directory : {0}", ne.toString());
    }

    try {

      // Now that the service is connected, getVersion can ask the capabilities agent for the
      // server version, so a version-specific manager may replace the one made at construction. If
      // that fails, the earlier manager is kept and its bundle defaults are loaded with an empty
      // pattern.
      userManager = UserManagerType.create(this.getVersion(), this);
      this.getServiceControls().add("core.auth.USER_MANAGER", userManager);
      Logger.FINEST.log(this, "Using user manager {0}", userManager);

    } catch (Exception e) {
      Logger.FINE.log(this, "Failed to initialize UserManager {0} for {1}. Using default.",
                      new Object[]{this.serviceVersion, this});

      this.loadDefaultsFor(userManager, userManager.getResourceId(), "");
    }

    // Callers find the discovered version in the connect response under
    // "response.SERVICE_VERSION".
    response.addResultData("response.SERVICE_VERSION", serviceVersion);

    try {
      // Bases are found only after the connection is up and connected is set, because initBaseDNs
      // uses lookup.
      this.initBaseDNs();

    } catch (NamingException e) {
      Logger.throwing(this, "Failed to initialize service bases for {0} : {1}",
                      new Object[]{this, e});
      throw DirectoryServiceUtils.getAPIException(e);
    }

    return createResponse(response);
  }

  public DirectoryResponse disconnect() throws DirectoryServiceException {

    // Disconnecting an unconnected service returns code 402 instead of throwing.
    if (!connected)
      return new DirectoryResponse(
                      402,
                      this.getControls(null));

    DirectoryResponse response;
    try {
      // The cache and handler state are cleared before the connection is closed. The finally block
      // clears the flag and connector even if the close throws, so connect can run again.
      lookupCache.flush();
      handler.resetState();
      response = connector.disconnect();

    } catch (Exception e) {
      Logger.throwing(this, "Failed disconnect from {0} : {1}", new Object[]{this, e});
      throw DirectoryServiceUtils.getAPIException(e);
    } finally {
      connected = false;
      connector = null;
    }

    return createResponse(response);
  }

  public DirectoryResponse authenticate(Credential creds,
                                        DirectoryControls controls)
                                 throws DirectoryServiceException {
    // Delegates to the user manager. The JNDI AuthenticationException must be caught before
    // NamingException, its superclass; it becomes the API exception with code 403 and the
    // credentials.
    if (!connected)
      throw notConnected("authenticate", creds);

    DirectoryResponse response = null;

    try { response = userManager.authenticate(creds, controls); }

    catch (AuthenticationException e) {
      DirectoryResponse errorResp = new DirectoryResponse(
                                            403,
                                            controls);


      Logger.throwing(this, "Authentication of {0} failed : {1}", new Object[]{creds, e});

      throw new com.sun.directoryservices.auth.AuthenticationException(e.getMessage(), e, errorResp, creds);
    } catch (NamingException e) {
      Logger.throwing(this, "Failed auth of {0} to {1}: {2}", new Object[]{creds, this, e});

      throw DirectoryServiceUtils.getAPIException(e);
    }

    return createResponse(response);
  }

  /**
   * searches the directory below the given name; an empty name searches
   * every naming context of the service.
   *
   * @param name - name of the directory object
   * @param scope
   * @param filter
   * @param attrSet
   * @param controls
   * @return the search results
   * @throws NamingException
   */
  @SuppressWarnings("unchecked")
  public DirectorySearchResults search(String name,
                                       int scope,
                                       String filter,
                                       String[] attrSet,
                                       DirectoryControls controls)
                                throws NamingException {

    // Every directory operation except extendedOperation starts by rejecting calls made before
    // connect.
    if (!connected)
      throw notConnected("search", name);

    DirectoryControls effectiveControls = this.getControls(controls);

    // An empty or null name with two or more bases runs one search per base. With bases
    // {"o=a","o=b"} it recurses with "o=a" and then "o=b", which are non-empty and so do not fan
    // out again. A DirectoryServiceException from one base is recorded under that base DN, and the
    // remaining bases are still searched.
    if ((name == null || name.length() == 0) && baseDNs.size() > 1 &&
        !effectiveControls.isSet(IGNORE_NAMING_CONTEXTS)) {

      JNDISearchResults results = new JNDISearchResults();
      DirectoryResponse response = results.getDirectoryResponse();

      DirectorySearchResults r = null;
      for (String baseDN : baseDNs)
        try {
          // The caller's original controls are passed down, so each recursive call merges them
          // again.
          r = search(baseDN, scope, filter, attrSet, controls);

          results.add(r);
          response.addResponse(baseDN, new DirectoryResponse(effectiveControls));

        } catch (DirectoryServiceException e) {
          response.addResponse(baseDN, e.getDirectoryResponse());
        }

      this.createResponse(response);
      return results;
    }


    // With IGNORE_NAMING_CONTEXTS the name skips base resolution and "/" escaping as well.
    String dn = null;
    if (effectiveControls.isSet(IGNORE_NAMING_CONTEXTS))
      dn = name;
    else
      dn = getDNFromName(name, effectiveControls);

    // The LDAP request controls come from the merged controls under "conn.ldaprequest.controls".
    SearchRequest searchRequest = new SearchRequest(dn, scope, filter,
                                                    attrSet, controls, getReqCtrls(effectiveControls));

    // The proposed timeout comes only from the caller's controls, and the current one from the
    // service-level merge. With a proposal of 60000 and a current value of 30000, a separate
    // connection is opened; equal values use the shared connector.
    Number timeoutProposal = null;
    if (controls != null)
      timeoutProposal = controls.getNumberValue("service.OPERATION_TIMEOUT", 0);

    Number timeoutCurrent = this.getControls().getNumberValue("service.OPERATION_TIMEOUT", 0);
    DirectoryConnector alternativeConnector = null;
    DirectoryResponse response = null;

    // only make another connection for the search if the request requires
    // a greater search timeout value than our current thread is limited to.
    if (timeoutProposal != null && timeoutCurrent != null && timeoutProposal.intValue() > timeoutCurrent.intValue()) {
      Logger.FINEST.log(this, "Search time limit ({0}ms) > current read timeout ({1}ms). Searching using a new connection.",
                        new Object[]{timeoutProposal, timeoutCurrent});

      // If the extra connection cannot be opened, it is closed if it was created and set to null,
      // so the search falls back to the shared connector.
      try {
        alternativeConnector = new DirectoryConnector(this);
        alternativeConnector.connect(controls);
      } catch (Exception e) {
        Logger.FINE.log(this, "Could not make another connection to {0} : {1}", new Object[]{this, e});
        try {
          if (alternativeConnector != null)
            alternativeConnector.disconnect();
        } catch (Exception e2) {
          Logger.FINE.log(this, "Failed to close search connection {0} : {1}", new Object[]{alternativeConnector, e2});
        }
        alternativeConnector = null;
      }
    }

    try {

      response = (alternativeConnector == null)
               ? connector.processRequest(searchRequest, controls)
               : alternativeConnector.processRequest(searchRequest, controls);
    } catch (Exception e) {
      Logger.throwing(this, "Failed to process request {0} : {1}", new Object[]{searchRequest, e});

      throw DirectoryServiceUtils.getAPIException(e);
    } finally {
      // The extra connection lives only for this one request and is closed whether the request
      // succeeded or failed.
      if (alternativeConnector != null) {
        try {
          alternativeConnector.disconnect();
        } catch (Exception e) {
          Logger.FINE.log(this, "Failed to close search connection {0} : {1}", new Object[]{alternativeConnector, e});
        }
      }
    }

    // A response without a NamingEnumeration under "result.SEARCH" is treated as a failure.
    NamingEnumeration ne = (NamingEnumeration) response.getResultData("result.SEARCH");
    if (ne == null)
      throw new DirectoryServiceException("No search result in response", response);

    JNDISearchResults searchResults = new JNDISearchResults();

    // When several bases exist, or the caller asks for it, the search DN is attached as the
    // results' base and absolute naming is forced.
    if (this.baseDNs.size() > 1 || effectiveControls.isSet("search.FORCE_ABSOLUTE_DN")) {
      searchResults.setBaseName(dn);
      searchResults.setForceAbsoluteName(true);
    }

    searchResults.add(ne);

    // Stamps the service id onto the response held by the results object.
    createResponse(searchResults.getDirectoryResponse());

    return searchResults;
  }

  /**
   * lookup the attributes for the given object name.
   *
   * @param name - name of the directory object
   * @param attrSet
   * @return the response holding the attributes
   */
  public DirectoryResponse lookup(String name, String[] attrSet,
                                  DirectoryControls controls)
                           throws DirectoryServiceException {
    if (!connected)
      throw notConnected("lookup", name);

    DirectoryControls effectiveControls = this.getControls(controls);

    // Unlike search, lookup always resolves the name through getDNFromName.
    String dn = getDNFromName(name, effectiveControls);

    // Skipping the lookup cache is signalled by setting SKIP_CACHE on the caller's controls
    // object, made here when the caller gave none.
    if (effectiveControls.isSet("search.IGNORE_LOOKUPS_CACHE")) {
      Logger.FINEST.log(this, "Ignoring lookups cache for \"{0}\"", name);
      if (controls == null)
        controls = new DirectoryControls();
      controls.add("dir-cache.SKIP_CACHE", Boolean.TRUE);
    }

    Attributes result = null;
    DirectoryResponse response = null;

    try {
      // The cache is keyed on the resolved DN. A null result becomes a NameNotFoundException for
      // that DN.
      result = lookupCache.get(dn, attrSet, controls);

      if (result == null) {
        NameNotFoundException notFound = new NameNotFoundException("Lookup failed as name does not exist", null, dn);
        Logger.throwing(this, "Not found {0}", new Object[]{dn, notFound});
        throw notFound;
      }

      // The attributes are returned under "result.LOOKUP", which initBaseDNs reads back.
      response = new DirectoryResponse(effectiveControls);
      response.addResultData("result.LOOKUP", result);

    } catch (NamingException e) {
      Logger.throwing(this, "Failed lookup of {0} : {1}", new Object[]{name, e});
      throw DirectoryServiceUtils.getAPIException(e);
    }

    return createResponse(response);
  }

  /**
   * delete a specific object from the directory
   *
   * @param name - name of the directory object
   * @param controls
   * @return the response of the delete
   */
  public DirectoryResponse delete(String name, DirectoryControls controls)
                           throws DirectoryServiceException {
    if (!connected)
      throw notConnected("delete", name);

    DirectoryControls effectiveControls = this.getControls(controls);

    // The DN is resolved and escaped before the request is built. The cache entry is removed only
    // after processRequest returns, so a failed delete leaves the cache unchanged.
    DeleteRequest deleteRequest = new DeleteRequest(getDNFromName(name, effectiveControls), getReqCtrls(effectiveControls));
    DirectoryResponse response = null;

    try {
      response = connector.processRequest(deleteRequest, controls);
      // A later lookup must not be answered from the cached entry.
      lookupCache.remove(new LdapName(deleteRequest.getName()));
    }

    catch (Exception e) {
      Logger.throwing(this, "Failed delete of {0} : {1}", new Object[]{name, e});
      throw DirectoryServiceUtils.getAPIException(e);
    }

    return createResponse(response);
  }

  /**
   * adds a directory object with the given attributes
   *
   * @param name - name of the directory object
   * @param attrs
   * @return the response of the add
   */
  public DirectoryResponse add(String name,
                               Attributes attrs,
                               DirectoryControls controls)
                        throws DirectoryServiceException {
    if (!connected)
      throw notConnected("add", name);

    DirectoryControls effectiveControls = this.getControls(controls);

    AddRequest addRequest = new AddRequest(getDNFromName(name, effectiveControls), attrs, getReqCtrls(effectiveControls));
    DirectoryResponse response = null;

    try {
      response = connector.processRequest(addRequest, controls);
      // Removes any cached entry for the new DN, so a lookup cached before the add is not served
      // afterwards.
      lookupCache.remove(new LdapName(addRequest.getName()));
    }

    catch (Exception e) {
      Logger.throwing(this, "Failed add of {0} : {1}", new Object[]{name, e});
      throw DirectoryServiceUtils.getAPIException(e);
    }

    return createResponse(response);
  }

  /**
   * modifies the attributes of the given object name using the given operation code
   *
   * @param name - name of the directory object
   * @param opCode
   * @param attrs
   * @return the response of the modify
   */
  public DirectoryResponse modify(String name, int opCode,
                                  Attributes attrs,
                                  DirectoryControls controls)
                           throws DirectoryServiceException {
    if (!connected)
      throw notConnected("modify", name);

    DirectoryResponse response = null;
    DirectoryControls effectiveControls = this.getControls(controls);

    try {

      // Applies one operation code to all the given attributes; the cached entry is evicted after
      // the server accepts the change.
      ModifyRequest modRequest = new ModifyRequest(getDNFromName(name, effectiveControls),
                                                   opCode, attrs, getReqCtrls(effectiveControls));
      response = connector.processRequest(modRequest, controls);
      lookupCache.remove(new LdapName(modRequest.getName()));

    } catch (Exception e) {
      Logger.throwing(this, "Failed modify of {0} : {1}", new Object[]{name, e});
      throw DirectoryServiceUtils.getAPIException(e);
    }

    return createResponse(response);
  }

  /**
   * applies the given modification items to the given object name
   *
   * @param name - name of the directory object
   * @param mods - attribute changes
   * @param controls
   * @return the response of the modify
   */
  public DirectoryResponse modify(String name,
                                  ModificationItem[] mods,
                                  DirectoryControls controls)
                           throws DirectoryServiceException {
    if (!connected)
      throw notConnected("modify", name);

    DirectoryResponse response = null;
    DirectoryControls effectiveControls = this.getControls(controls);

    try {

      // Each ModificationItem carries its own operation, so mixed adds, replaces and removes go in
      // one request.
      ModifyRequest modRequest = new ModifyRequest(getDNFromName(name, effectiveControls),
                                                   mods, getReqCtrls(effectiveControls));
      response = connector.processRequest(modRequest, controls);
      lookupCache.remove(new LdapName(modRequest.getName()));

    } catch (Exception e) {
      Logger.throwing(this, "Failed modify of {0} : {1}", new Object[]{name, e});
      throw DirectoryServiceUtils.getAPIException(e);
    }

    return createResponse(response);
  }

  public DirectoryResponse extendedOperation(ExtendedOp operation, DirectoryControls controls)
                                      throws DirectoryServiceException {

    // No connected check is made here. The operation receives the merged controls with this
    // service under "extended.OP_OBJECT", so it can call back into the service.
    DirectoryControls effectiveControls = this.getControls(controls);
    effectiveControls.add("extended.OP_OBJECT", this);

    return createResponse(operation.execute(effectiveControls));
  }

  /**
   * gets the url of the backend service that this DirectoryService represents.
   *
   * @return the service url
   */
  public String getUrl() {
    return serviceUri.toString();
  }

  /**
   * gets the URI of the backend service that this DirectoryService represents.
   *
   * @return the service URI
   */
  public ServiceURI getServiceUri() {
    return serviceUri;
  }

  public String getServiceId() {
    return serviceId;
  }

  public String getExternalId() {
    return externalId;
  }

  /**
   * Returns the field itself, so callers see bases added by a later connect.
   */
  public Set<String> getBaseDNs() {
    return baseDNs;
  }

  public ServiceHandler getServiceHandler() {
    return handler;
  }

  public DirectoryControls getServiceControls() {
    return controls;
  }

  public UserManager getUserManager() {
    return userManager;
  }

  public DirectoryConnector getConnector() {
    return connector;
  }

  public LookupCache getLookupCache() {
    return lookupCache;
  }

  public boolean isConnected() {
    return connected;
  }

  public CapabilitiesAgent getCapabilitiesAgent() {
    return capAgent;
  }

  /**
   * Keeps the string and parsed forms in step; a DN that LdapName cannot parse throws
   * InvalidNameException.
   */
  protected void addBaseDN(String absoluteDN) throws InvalidNameException {
    baseDNs.add(absoluteDN);
    baseNames.add(new LdapName(absoluteDN));
  }

  public boolean isValidBase(String baseDN) {

    // With no known bases, any DN is accepted; otherwise the DN must fall under at least one base.
    if (baseNames.size() == 0) {
      Logger.FINEST.log(this, "No baseDNs for {0}, {1} is valid.", new Object[]{this, baseDN});
      return true;
    }

    for (LdapName base : baseNames)
      if (DirectoryServiceUtils.containsBaseDN(baseDN, base))
        return true;

    return false;
  }

  /**
   * The object and class overloads differ only in how the ResourceManager is picked; both go
   * through addBundleDefaults.
   */
  public void loadDefaultsFor(Object object, String bundleName, String pattern)
                       throws DirectoryServiceException {

    ResourceManager manager = ResourceManager.getManager(object, bundleName);
    addBundleDefaults(manager.loadAll(pattern));
  }

  public void loadDefaultsFor(Class objectClass, String bundleName,  String pattern)
                       throws DirectoryServiceException {

    ResourceManager manager = ResourceManager.getManager(objectClass, bundleName);
    addBundleDefaults(manager.loadAll(pattern));
  }

  // A bundle's values are defaults: they fill only what neither the global controls nor this
  // service's controls hold, since getControls merges this service's over the global ones.
  private void addBundleDefaults(DirectoryControls defaults) throws DirectoryServiceException {
    // For example, if a bundle holds keys A and B and the global controls hold A, only B is
    // offered to addDefaults.
    for (NamingEnumeration<String> ids = globalControls.getAll().getIDs(); ids.hasMoreElements();)
      defaults.remove(ids.nextElement());
    controls.addDefaults(defaults);
  }

  public final DirectoryControls getControls(DirectoryControls request)
                          throws DirectoryServiceException {

    // Later merges win. With a default timeout of 30000, a service value of 60000 and a request
    // value of 10000, the result is 10000. A null request is passed by several callers.
    return DEFAULT_CONTROLS.merge(globalControls)
                           .merge(controls)
                           .merge(request);
  }

  public DirectoryControls getControls() throws DirectoryServiceException {

    // Same as the one-argument form without a request layer.
    return DEFAULT_CONTROLS.merge(globalControls)
                           .merge(controls);
  }

  public static DirectoryControls getDefaultControls() {
    ResourceManager manager = ResourceManager.getManager(GenericDirectoryService.class);
    // Loads every bundle entry under the "service" prefix for this class.
    return manager.loadAll(CONTROL_PREFIX);
  }

  public String getDNFromName(String name, DirectoryControls controls)
                       throws DirectoryServiceException {
    // process dn
    String outboundDN;

    // IGNORE_URL_BASE sends the name as given; otherwise getAbsoluteDN adds the base. In both
    // cases each "/" is escaped, so "cn=a/b" becomes "cn=a\/b".
    if (controls.isSet("service.IGNORE_URL_BASE"))
      outboundDN = name;
    else
      outboundDN = getAbsoluteDN(name);

    outboundDN = outboundDN.replaceAll("/", "\\\\/");

    return outboundDN;
  }

  /**
   * A null name becomes the first base, or "" if there is none. An empty name becomes the base
   * only when exactly one exists. With one base "o=corp", "ou=People" becomes "ou=People,o=corp"
   * and "ou=People,o=corp" is left alone. With several bases, names pass unchanged, and "" stays
   * "" so search can fan out.
   */
  public String getAbsoluteDN(String name) {
    // if empty string or no name, use our default name, or the empty name when there is none
    if (name == null || (name.length() == 0 && baseDNs.size() == 1))
      name = baseDNs.isEmpty() ? "" : baseDNs.iterator().next();

    // else if the name doesn't contain our basedn, add the basedn to the user's name
    else if (baseNames.size() == 1) {
      LdapName baseName = baseNames.iterator().next();
      if (!DirectoryServiceUtils.containsBaseDN(name, baseName))
        name += "," + baseName;
    }

    return name;
  }

  public String getExternalServiceId() {
    // Only this service's own controls are checked, not the merged set. A "service.SERVICE_ID"
    // there overrides externalId, and an error reading it falls back to externalId.
    if (this.getServiceControls().contains("service.SERVICE_ID"))
      try {
        return getServiceControls().getStringValue("service.SERVICE_ID", 0);
      } catch (DirectoryServiceException dse) {
        Logger.FINEST.log(this, "No custom service id for {0}", this);
      }

    return externalId;
  }

  /**
   * return the version of the ldap service to which we've connected
   *
   * @return the service version
   */
  public String getVersion() throws DirectoryServiceException {
    // Asks the capabilities agent only once connected and only while no version is known, then
    // keeps the answer in the field.
    if (connected && serviceVersion.isEmpty())
      serviceVersion = capAgent.getVersion();

    return serviceVersion;
  }

  /**
   * Returns a one-element list holding the URI's host.
   */
  protected ArrayList<String> getServerList() throws DirectoryServiceException {
    ArrayList<String> hosts = new ArrayList<String>();

    hosts.add(serviceUri.getHostname());

    return hosts;
  }

  /**
   * Adds the id to the given response and returns the same object, so callers can wrap return
   * values in it.
   */
  protected DirectoryResponse createResponse(DirectoryResponse response) {
    response.addResultData("response.SERVICE_ID", this.getExternalServiceId());
    return response;
  }

  public String toString() {
    return this.getClass().getSimpleName() + "#" + this.getUrl();
  }

  protected int getDefaultPort(String protocol)
    throws DirectoryServiceException {

    // With protocol "ldaps" this reads the first number under "service.ldaps.PORT" from the merged
    // controls.
    String portControl = "service."+protocol+"."+PORT;
    return getControls(null).getNumberValue(portControl, 0).intValue();
  }

  @SuppressWarnings("unchecked")
  protected boolean hasWhitelist() throws DirectoryServiceException {
    // These checks read the merged controls, so a list set at any layer counts.
    return getControls(null).contains("service.HOST_WHITE_LIST");
  }

  @SuppressWarnings("unchecked")
  protected String[] getWhitelist() throws DirectoryServiceException {
    return getControls(null).getStringValues("service.HOST_WHITE_LIST");
  }

  @SuppressWarnings("unchecked")
  protected boolean hasBlacklist() throws DirectoryServiceException {
    return getControls(null).contains("service.HOST_BLACK_LIST");
  }

  @SuppressWarnings("unchecked")
  protected List<String> getBlacklist() throws DirectoryServiceException {
    // When set at service level, this returns the lower-cased list stored by initControls.
    return getControls(null).getStringValuesAsList("service.HOST_BLACK_LIST");
  }

  // last service id created for this jvm
  private static long lastServiceID = 0;
  /**
   * Guards lastServiceID so concurrent callers never get the same id.
   */
  private static final Object SERVICE_ID_LOCK = new Object();

  /**
   * Uses the current millisecond time but bumps it past the last id given out, so ids rise
   * strictly within the JVM. Two calls in the same millisecond 1000 return 1000 and then 1001, and
   * a third call still at 1000 returns 1002.
   */
  protected static long getUniqueServiceID() {

    long id = System.currentTimeMillis();
    synchronized (SERVICE_ID_LOCK) {
      if (id <= lastServiceID)
        id = lastServiceID + 1;

      lastServiceID = id;
    }

    return id;
  }

  /**
   * Returns the exception for the caller to throw, with code 402 as disconnect uses for the same
   * state, and logs the attempted action and argument.
   */
  protected DirectoryServiceException notConnected(String action, Object arg) {
    DirectoryResponse response = new DirectoryResponse(
                                        402);

    ServiceNotConnectedException e = new ServiceNotConnectedException(
                                    action +" failed. Service not connected", null);
    e.setDirectoryResponse(response);

    Logger.throwing(this, "{0}({1}) failed. Service not connected : {2}", new Object[]{action, arg, e});

    return e;
  }

  /**
   * Bean type, name and object used for JMX; the name is the URI host, and each getBean call makes
   * a new ServiceManager for this service.
   */
  public String getBeanType() {
    return "Service";
  }

  public String getBeanName() {
    return this.getServiceUri().getHostname();
  }

  public Object getBean() throws NotCompliantMBeanException {
    return new ServiceManager(this);
  }

  /**
   * Yields an empty array when no request controls are configured, so request constructors always
   * get an array.
   */
  public static LdapControl[] getReqCtrls(DirectoryControls controls)
                       throws DirectoryServiceException {

    return controls.getValues("conn.ldaprequest.controls",
                                              new LdapControl[0]);
  }
}
