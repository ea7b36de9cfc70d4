package com.sun.sgd.directoryservices.core;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.FailControls;
import com.sun.directoryservices.control.MissingControlException;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NoServiceAvailableException;
import com.sun.sgd.directoryservices.core.jmx.MBeanRegistrar;
import com.sun.sgd.directoryservices.core.jndi.InitialDSContext;
import com.sun.sgd.directoryservices.core.search.JNDISearchResults;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.service.ServiceType;
import com.sun.sgd.directoryservices.core.service.ServiceURI;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.ModificationItem;

/**
 * Context for the directory services API, spanning all the services configured in it.
 */
public class DirectoryServiceContext extends InitialDSContext {

    /**
     * These controls are the base that every operation merges the caller's controls into.
     * addService also adds per-service entries to them.
     */
    protected final DirectoryControls globalControls;

    /**
     * Services are kept in the order they were added (SERVICE_URLS, then SERVICE_LIST), which is
     * the order every "first success wins" loop tries them in.
     */
    protected Map<String, GenericDirectoryService> serviceMap =
        Collections.synchronizedMap(new LinkedHashMap<String, GenericDirectoryService>());

    public DirectoryServiceContext(DirectoryControls controls) throws NamingException {
        globalControls = controls;
        // Build the service context based on the service configuration controls.
        for (String urlStr : globalControls.getStringValues("service.SERVICE_URLS")) {
            Logger.FINE.log(DirectoryService.class, "Creating service from url {0}", urlStr);
            // Controls for a URL-defined service may be null. addService then uses the URL as both
            // id and address.
            DirectoryControls serviceControls = globalControls.getDirectoryControls(urlStr);
            // The normalized form of the URL becomes the service id, so two spellings of the same
            // URL collide as duplicates.
            addService(new ServiceURI(urlStr).toString(), serviceControls);
        }

        // Services named in service.SERVICE_LIST must have their own controls. These are added
        // after the URL-defined ones, so an id used in both lists fails as a duplicate.
        for (String serviceId : globalControls.getStringValues("service.SERVICE_LIST")) {
            Logger.FINE.log(DirectoryService.class, "Creating service with id {0}", serviceId);
            DirectoryControls serviceControls = globalControls.getDirectoryControls(serviceId);

            if (serviceControls == null) {
                throw new MissingControlException("Missing service controls", serviceId);
            }

            addService(serviceId, serviceControls);
        }

        Logger.FINE.log(DirectoryService.class, "Initialized {0} services", serviceMap.size());
    }

    public final DirectoryResponse addService(String serviceId, DirectoryControls serviceControls)
        throws DirectoryServiceException {
        // A duplicate id is rejected with code 110 before anything is created or registered.
        if (serviceMap.containsKey(serviceId)) {
            DirectoryServiceException dse =
                new DirectoryServiceException("Service already exists with id " + serviceId, new DirectoryResponse(
                    110));

            Logger.throwing(this, "Service already exists for id {0} : {1}", new Object[] { serviceId, dse });
            throw dse;
        }

        // The default response is 402 and is returned unchanged when auto-connect is not set.
        // Auto-connect replaces it with the connect result.
        DirectoryResponse response = new DirectoryResponse(402);

        // The first service.SERVICE_URLS value in the service's own controls gives the URL.
        // Without it, the service id itself is parsed as the URL.
        String url =
            (serviceControls != null && serviceControls.contains("service.SERVICE_URLS")) ? serviceControls
                .getStringValue("service.SERVICE_URLS", 0)
                : serviceId;
        Logger.FINE.log(DirectoryService.class, "Creating service {0} : {1}", new Object[] { serviceId, url });

        ServiceURI serviceURI = new ServiceURI(url);
        GenericDirectoryService service;

        try {
            // Per-service controls are registered in the global controls before the service is
            // created, because ServiceType.create receives only globalControls. Controls already
            // present under this id are not replaced.
            if (!globalControls.contains(serviceId) && serviceControls != null) {
                globalControls.add(serviceId, serviceControls);
            }

            // Create the new/requested service.
            service = ServiceType.create(serviceId, serviceURI, globalControls);

            // If the auto-connect control is set, connect the service right away.
            if (serviceControls != null && serviceControls.isSet("service.AUTO_CONNECT")) {
                Logger.FINE.log(this, "Auto-connecting service {0} : {1}", new Object[] { serviceId, url });

                response = service.connect(new DirectoryControls());

                Logger.FINE.log(this, "Completed auto-connect for {0} : {1}", new Object[] { serviceId, url });
            }

            // Save the service to the context.
            serviceMap.put(service.getExternalServiceId(), service);
            MBeanRegistrar.register(service);
            return response;
        } catch (Exception e) {
            // Any failure while creating, connecting or registering the service is rethrown as an
            // API exception carrying code 52.
            DirectoryResponse errResp = new DirectoryResponse(52, globalControls);
            Logger.FINE.log(DirectoryServiceContext.class, "Failed to create service {0} {1} : {2}", new Object[] { serviceId,
                serviceURI, e.toString() });

            DirectoryServiceException dse = DirectoryServiceUtils.getAPIException(e);
            dse.setDirectoryResponse(errResp);
            throw dse;
        }
    }

    public DirectoryResponse authenticate(Credential credential) throws DirectoryServiceException {
        return authenticate(credential, new DirectoryControls());
    }

    /**
     * Authenticates <code>credential</code> against the services in this context using the given
     * DirectoryControls context. The services used are determined by the <code>service.SERVICE_ID</code> control or
     * all of the services in this context if that control is not present.
     * 
     * @param credential
     *            the credential to be authenticated against the user directory
     * @param controls
     *            the directory controls with attributes influencing authentication operation
     * @return the <code>DirectoryResponse</code> containing response attributes
     * @exception <code>DirectoryServiceException</code> if authentication failed
     */
    public DirectoryResponse authenticate(Credential credential, DirectoryControls controls)
        throws DirectoryServiceException {
        // The merged controls only seed the compound response. Each service receives the caller's
        // controls as given.
        DirectoryControls authControls = globalControls.merge(controls);
        DirectoryResponse compoundResp = new DirectoryResponse(authControls);

        // The loop returns on the first service that answers with code 0, so later services are
        // never tried. Every path that leaves the loop without that success ends in the throw at
        // the bottom, so this method never returns a failure response.
        for (String serviceId : getServiceIds(controls)) {
            Logger.FINE.log(this, "Authenticating {0} to {1}", new Object[] { credential, serviceId });
            try {
                DirectoryResponse resp = getService(serviceId).authenticate(credential, controls);
                if (resp.getCode() == DirectoryResponse.SUCCESS) {
                    Logger.FINE.log(this, "Authenticated {0} to {1} [{2}]", new Object[] { credential, serviceId, resp });
                    compoundResp.addResponse(serviceId, resp);
                    return resp;
                } else {
                    Logger.FINE.log(this, "Failed to authenticate {0} to {1} [{2}]", new Object[] { credential, serviceId, resp });
                    compoundResp.addResponse(serviceId, resp);
                }
            } catch (AuthenticationException ae) {
                Logger.FINE.log(this, "Authentication of {0} to {1} failed : {2}", new Object[] { credential, serviceId,
                    ae.toString() });

                // If the exception's class is listed under auth.AUTO_FAIL_EXCEPTIONS, it ends the
                // whole authentication here, and the services after this one are not tried.
                throwIfAutoAuthFail(ae);

                compoundResp.addResponse(serviceId, ae.getDirectoryResponse());
            } catch (DirectoryServiceException dse) {
                Logger.FINE.log(this, "Error authenticating {0} to {1}", new Object[] { credential, serviceId, dse });

                throwIfAutoAuthFail(dse);

                compoundResp.addResponse(serviceId, dse.getDirectoryResponse());
            } finally {
                // This runs after every service attempt, whether it succeeded, failed or threw, so
                // each service starts without system attributes left on the credential by the
                // previous one.
                credential.flushSystemAttributes();
            }
        }

        // With a single response, that service's own result is thrown unchanged. With none (an
        // empty service id set) or several, a candidate is looked for, and 403 is used only when
        // no response qualifies.
        DirectoryResponse[] respChildren = compoundResp.getAllResponses();
        if (respChildren.length == 1) {
            // Only one response - ignore the compound.
            compoundResp = respChildren[0];
        } else {
            DirectoryResponse respCandidate = getAuthCandidate(compoundResp);
            if (respCandidate == null) {
                /* No service accepts the user's credentials. We assume that it does not
                 * exist anywhere.
                 */
                compoundResp.setCode(403);
            } else {
                compoundResp = respCandidate;
            }
        }

        throw DirectoryServiceUtils.getAPIException(compoundResp);
    }

    /**
     * Throws the specified <code>DirectoryServiceException</code> if it has been configured to do so in the global
     * DirectoryControls. Otherwise, it just returns.
     * 
     * @param dse
     *            the exception thrown during authentication
     * @throws DirectoryServiceException
     *             <code>dse</code> if it was configured to be thrown
     */
    protected void throwIfAutoAuthFail(DirectoryServiceException dse) throws DirectoryServiceException {
        // Without this control, every authentication exception is absorbed and recorded, and the
        // remaining services are still tried.
        if (!globalControls.contains("auth.AUTO_FAIL_EXCEPTIONS")) {
            return;
        }

        // The control's values are Class objects. isAssignableFrom means that listing a superclass
        // also covers its subclasses.
        for (Class<DirectoryServiceException> autoFailDSECls : globalControls.getValuesList(
            "auth.AUTO_FAIL_EXCEPTIONS", new ArrayList<Class<DirectoryServiceException>>())) {

            if (autoFailDSECls.isAssignableFrom(dse.getClass())) {
                Logger.throwing(this, "Caught auto-fail exception. Failed : {0}", new Object[] { dse });
                throw dse;
            }
        }
    }

    /**
     * Return an auth candidate from the given compound authentication response. Return null if no candidate found.
     * 
     * @param compoundResp
     *            <code>DirectoryResponse</code> containing the compound list of candidate responses.
     * @returns <code>DirectoryResponse</code> which is the candidate response
     */
    public DirectoryResponse getAuthCandidate(DirectoryResponse compoundResp) throws DirectoryServiceException {
        // Responses are examined in the order they were added, so the first service that reported
        // success, or one of the codes 208 to 213, decides the outcome. A later success does not
        // replace an earlier special code.
        for (DirectoryResponse resp : compoundResp.getAllResponses()) {
            // Service accepted the user.
            if (resp.isSuccess()) {
                return resp;
            }

            // Handle special response codes.
            switch (resp.getCode()) {
                case 208:
                case 209:
                case 210:
                case 211:
                case 212:
                case 213:
                    return resp;
            }
        }

        return null;
    }

    public DirectoryResponse connect() throws DirectoryServiceException {
        return connect(new DirectoryControls());
    }

    /**
     * Connect to all the services in this context using the given DirectoryControls context. The services used are
     * determined by the <code>service.SERVICE_ID</code> control or all of the services in this context if that
     * control is not present.
     * 
     * @param controls
     *            the directory controls with attributes influencing connection operation
     * 
     * @return <code>DirectoryResponse</code> indicating the result of the operation.
     * @exception <code>DirectoryServiceException</code> indicating any errors while establishing the connection
     */
    public DirectoryResponse connect(DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls connectControls = globalControls.merge(controls);
        DirectoryResponse compoundResp = new DirectoryResponse(connectControls);

        boolean succeeded = false;

        // This checks the whole context, not the selected ids. A service.SERVICE_ID naming only
        // unknown services gets through here, and each of those services then fails inside the
        // loop.
        if (serviceMap.isEmpty()) {
            throw new NoServiceAvailableException("No services configured.", null);
        }

        for (String serviceId : getServiceIds(controls)) {
            DirectoryResponse resp;
            Logger.FINE.log(this, "Connecting to {0}", serviceId);
            try {
                GenericDirectoryService service = getService(serviceId);
                resp = service.connect(controls);
                // One successful service is enough for connect to return normally. The failures of
                // the other services stay in the compound response.
                succeeded = true;
                Logger.FINE.log(this, "Connected to {0} [{1}]", new Object[] { service, resp });
            } catch (DirectoryServiceException dse) {
                resp = dse.getDirectoryResponse();
                resp.addResultData("response.SERVICE_ID", serviceId);
                Logger.FINE.log(this, "Failed to connect to {0} [{1}]", new Object[] { serviceId, resp });
            } catch (NamingException ne) {
                // A NamingException that is not a DirectoryServiceException is recorded as code
                // 106, together with the exception and the service id.
                resp = new DirectoryResponse(106, connectControls);
                resp.addResultData("response.EXCEPTION", ne);
                resp.addResultData("response.SERVICE_ID", serviceId);
                Logger.FINE.log(this, "Failed to connect to {0} [{1}]", new Object[] { serviceId, resp });
            }

            compoundResp.addResponse(serviceId, resp);
        }

        // With one service, its own response replaces the compound so callers see that service's
        // result directly.
        if (compoundResp.getAllResponses().length == 1) {
            compoundResp = compoundResp.getAllResponses()[0];
        }

        if (!succeeded) {
            // When no service succeeded but the response still reads as success, the code is
            // forced to 106 so the thrown exception reports a connection failure. This can happen
            // when no service was attempted.
            if (compoundResp.isSuccess()) {
                // Make sure the code indicates connection failed.
                compoundResp.setCode(106);
            }
            DirectoryServiceException dse = DirectoryServiceUtils.getAPIException(compoundResp);
            dse.setDirectoryResponse(compoundResp);
            throw dse;
        }

        return compoundResp;
    }

    /**
     * Disconnect from all the services in this context.
     * 
     * @return <code>DirectoryResponse</code> indicating the result of the operation
     * @exception <code>DirectoryServiceException</code> indicating any errors while disconnecting
     */
    @Override
    public DirectoryResponse disconnect() throws DirectoryServiceException {
        DirectoryResponse compoundResp = new DirectoryResponse(globalControls);
        // Disconnect always covers every service and ignores any selection control. A failing
        // service is recorded with code 101 instead of aborting the others, so this method does
        // not throw for a single service's NamingException.
        for (String serviceId : getServiceIds(null)) {
            DirectoryResponse resp;
            Logger.FINE.log(this, "Disconnecting from {0}", serviceId);
            try {
                GenericDirectoryService service = getService(serviceId);
                resp = service.disconnect();
            } catch (NamingException ne) {
                Logger.FINE.log(this, "Failed to disconnect {0}", serviceId);
                resp = new DirectoryResponse(101, globalControls);
                resp.addResultData("response.EXCEPTION", ne);
            }
            compoundResp.addResponse(serviceId, resp);
        }

        if (compoundResp.getAllResponses().length == 1) {
            compoundResp = compoundResp.getAllResponses()[0];
        }

        return compoundResp;
    }

    /**
     * Search all the services in this context using the given criteria and DirectoryControls context. The services used
     * are determined by the <code>service.SERVICE_ID</code> control or all of the services in this context if that
     * control is not present.
     * 
     * @param name
     *            search base
     * @param scope
     *            search scope
     * @param filter
     *            search filter
     * @param attributes
     *            entry attributes to be returned
     * @param controls
     *            the directory controls with attributes influencing search operation
     * 
     * @return <code>DirectorySearchResults</code> containing matching entries
     * @exception <code>DirectoryServiceException</code> indicating any errors in searching
     */
    public DirectorySearchResults search(String name, int scope, String filter, String[] attributes,
        DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls searchControls = globalControls.merge(controls);
        DirectoryResponse compoundResp = new DirectoryResponse(searchControls);
        boolean succeeded = false;
        JNDISearchResults searchResults = new JNDISearchResults();
        for (String serviceId : getServiceIds(controls)) {
            Logger.FINE.log(this, "Searching {0}(base={1} scope={2} filter={3}", new Object[] { serviceId, name, scope,
                filter });

            try {
                DirectorySearchResults results = getService(serviceId).search(name, scope, filter, attributes, controls);
                // The results of all services that succeeded are merged. A failure is recorded as
                // code 1 and does not stop the remaining services.
                searchResults.add(results);
                succeeded = true;
                Logger.FINER.log(this, "Search {0} on {1} succeeded. {2})", new Object[] { name, serviceId, results });
            } catch (NamingException ne) {
                Logger.FINE.log(this, "Search {0}(base={1} scope={2} filter={3} failed : {4}", new Object[] { serviceId,
                    name, scope, filter, ne.toString() });

                DirectoryResponse errResp = new DirectoryResponse(1, searchControls);
                errResp.addResultData("response.EXCEPTION", ne);

                compoundResp.addResponse(serviceId, errResp);
            }
        }

        // The response and the results refer to each other, so callers can reach the per-service
        // failures from a partially successful search.
        searchResults.setDirectoryResponse(compoundResp);
        compoundResp.addResultData("result.SEARCH", searchResults);

        // Search throws only when no service succeeded, which includes the case of no selected
        // services.
        if (!succeeded) {
            compoundResp.setCode(1);
            Logger.FINE.log(this, "Search of {0}({1}) for {2} failed with {3}", new Object[] { name, scope, filter,
                compoundResp });
            throw new DirectoryServiceException("Search failed with response code (" + compoundResp.getCode() + ")",
                compoundResp);
        }

        return searchResults;
    }

    /**
     * Lookup the given name and return its attributes from the services in this context using the given
     * DirectoryControls context. The services used are determined by the <code>service.SERVICE_ID</code> control or
     * all of the services in this context if that control is not present.
     * 
     * @param name
     *            name of the entry
     * @param attributes
     *            requested attributes of the entry
     * @param controls
     *            the directory controls with attributes influencing lookup operation
     * 
     * @return <code>DirectoryResponse</code> containing attributes
     * @exception <code>DirectoryServiceException</code> indicating any errors in name lookup
     * 
     * @see DirectoryService#lookup(String, String[], DirectoryControls)
     */
    public DirectoryResponse lookup(String name, String[] attributes, DirectoryControls controls)
        throws DirectoryServiceException {
        DirectoryControls lookupControls = globalControls.merge(controls);
        DirectoryResponse compoundResp = new DirectoryResponse(-1, lookupControls);

        // An empty name with more than one service is answered locally as a root entry. It lists
        // the base DNs of every service as namingContexts and ignores service.SERVICE_ID. With a
        // single service, the empty name goes to that service.
        if (serviceMap.size() > 1 && name.length() == 0) {
            // Context root DSE. Return the list of baseDNs of all services in this context as the
            // namingContexts attribute.
            Attributes nsAttrs = new BasicAttributes();
            Attribute nsAttr = new BasicAttribute("namingContexts");

            for (String bdn : getBaseDNs()) {
                nsAttr.add(bdn);
            }

            nsAttrs.put(nsAttr);

            DirectoryResponse resp = new DirectoryResponse(lookupControls);
            resp.addResultData("result.LOOKUP", nsAttrs);
            return resp;
        }

        for (String serviceId : getServiceIds(controls)) {
            Logger.FINE.log(this, "Looking up \"{0}\" on {1}", new Object[] { name, serviceId });

            DirectoryResponse resp;
            try {
                // Lookup and the int-modOp modify pass the merged controls to the service, while
                // the other operations pass the caller's controls and leave the merge to the
                // service.
                resp = getService(serviceId).lookup(name, attributes, lookupControls);
            } catch (DirectoryServiceException dse) {
                resp = dse.getDirectoryResponse();
            }

            if (!resp.isSuccess()) {
                Logger.FINE.log(this, "Lookup of {0} on {1} failed : {2}", new Object[] { name, serviceId, resp });
                compoundResp.addResponse(serviceId, resp);
            } else {
                // The failed responses gathered so far are kept under response.QUERY in the
                // response that is returned.
                resp.addResponse("response.QUERY", compoundResp);
                compoundResp = resp;
                compoundResp.setFailureMode(FailControls.Fail.NEVER);
                Logger.FINER.log(this, "Lookup {0} on {1} succeeded. {2}", new Object[] { name, serviceId, compoundResp });
                break;
            }
        }

        if (!compoundResp.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(compoundResp);
        }

        return compoundResp;
    }

    /**
     * Delete the directory entry with the given name from the services in this context using the given
     * DirectoryControls context. The services used are determined by the <code>service.SERVICE_ID</code> control or
     * all of the services in this context if that control is not present.
     * 
     * @param name
     *            name of the entry
     * @param controls
     *            the directory controls with attributes influencing delete operation
     * 
     * @return <code>DirectoryResponse</code> indicating the result of the operation
     * @exception <code>DirectoryServiceException</code> indicating any errors in deleting entry
     * 
     * @see DirectoryService#delete(String, DirectoryControls)
     */
    public DirectoryResponse delete(String name, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls delControls = globalControls.merge(controls);
        DirectoryResponse compoundResp = new DirectoryResponse(-1, delControls);

        for (String serviceId : getServiceIds(controls)) {
            Logger.FINE.log(this, "Deleting {0} on {1}", new Object[] { name, serviceId });
            DirectoryResponse resp;
            try {
                resp = getService(serviceId).delete(name, controls);
            } catch (DirectoryServiceException dse) {
                resp = dse.getDirectoryResponse();
            }

            if (!resp.isSuccess()) {
                Logger.FINE.log(this, "Deleting of {0} on {1} failed : {2}", new Object[] { name, serviceId, resp });
                compoundResp.addResponse(serviceId, resp);
            } else {
                // Only the first service that accepts the delete is changed. Earlier failures stay
                // attached under response.MODIFY, and the failure mode is set to NEVER so that the
                // nested failures do not make the returned response count as failed.
                resp.addResponse("response.MODIFY", compoundResp);
                compoundResp = resp;
                compoundResp.setFailureMode(FailControls.Fail.NEVER);
                Logger.FINER.log(this, "Delete {0} on {1} succeeded. {2}", new Object[] { name, serviceId, compoundResp });
                break;
            }
        }

        if (!compoundResp.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(compoundResp);
        }

        return compoundResp;
    }

    /**
     * Add an entry with its attributes in the services of this context using the given DirectoryControls context. The
     * services used are determined by the <code>service.SERVICE_ID</code> control or all of the services in this
     * context if that control is not present.
     * 
     * @param name
     *            name of the entry
     * @param attributes
     *            attributes of the entry
     * @param controls
     *            the directory controls with attributes influencing add operation
     * 
     * @return <code>DirectoryResponse</code> indicating the result of the operation
     * @exception <code>DirectoryServiceException</code> indicating any errors in adding entry
     * 
     * @see DirectoryService#add(String, Attributes, DirectoryControls)
     */
    public DirectoryResponse add(String name, Attributes attributes, DirectoryControls controls)
        throws DirectoryServiceException {
        DirectoryControls addControls = globalControls.merge(controls);
        DirectoryResponse compoundResp = new DirectoryResponse(-1, addControls);

        for (String serviceId : getServiceIds(controls)) {
            Logger.FINE.log(this, "Adding {0} on {1}", new Object[] { name, serviceId });
            DirectoryResponse resp;
            try {
                resp = getService(serviceId).add(name, attributes, controls);
            } catch (DirectoryServiceException dse) {
                resp = dse.getDirectoryResponse();
            }

            if (!resp.isSuccess()) {
                Logger.FINE.log(this, "Add {0} on {1} failed : {2}", new Object[] { name, serviceId, resp });
                compoundResp.addResponse(serviceId, resp);
            } else {
                // The entry is written to the first service that accepts it, not to every service.
                resp.addResponse("response.MODIFY", compoundResp);
                compoundResp = resp;
                compoundResp.setFailureMode(FailControls.Fail.NEVER);
                Logger.FINER.log(this, "Add {0} on {1} succeeded. {2}", new Object[] { name, serviceId, compoundResp });
                break;
            }
        }

        if (!compoundResp.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(compoundResp);
        }

        return compoundResp;
    }

    /**
     * Modify attributes of an entry in the services of this context using the given DirectoryControls context. The
     * services used are determined by the <code>service.SERVICE_ID</code> control or all of the services in this
     * context if that control is not present.
     * 
     * @param name
     *            name of the entry
     * @param modOp
     *            modify operation
     * @param attributes
     *            modification attributes
     * @param controls
     *            the directory controls with attributes influencing modify operation
     * 
     * @return <code>DirectoryResponse</code> indicating the result of the operation
     * @exception <code>DirectoryServiceException</code> indicating any errors during modification
     * 
     * @see DirectoryService#modify(String, int, Attributes, DirectoryControls)
     */
    public DirectoryResponse modify(String name, int modOp, Attributes attributes, DirectoryControls controls)
        throws DirectoryServiceException {
        DirectoryControls modControls = globalControls.merge(controls);
        DirectoryResponse compoundResp = new DirectoryResponse(-1, modControls);

        for (String serviceId : getServiceIds(controls)) {
            Logger.FINE.log(this, "Modifying {0} on {1}", new Object[] { name, serviceId });
            DirectoryResponse resp;
            try {
                resp = getService(serviceId).modify(name, modOp, attributes, modControls);
            } catch (DirectoryServiceException dse) {
                resp = dse.getDirectoryResponse();
            }

            if (!resp.isSuccess()) {
                Logger.FINE.log(this, "Modify of {0} on {1} failed : {2}", new Object[] { name, serviceId, resp });
                compoundResp.addResponse(serviceId, resp);
            } else {
                resp.addResponse("response.MODIFY", compoundResp);
                compoundResp = resp;
                compoundResp.setFailureMode(FailControls.Fail.NEVER);
                Logger.FINER.log(this, "Modify {0} on {1} succeeded. {2}", new Object[] { name, serviceId, compoundResp });
                break;
            }
        }

        if (!compoundResp.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(compoundResp);
        }

        return compoundResp;
    }

    /**
     * Modify attributes of an entry in the services of this context using the given DirectoryControls context. The
     * services used are determined by the <code>service.SERVICE_ID</code> control or all of the services in this
     * context if that control is not present.
     * 
     * @param name
     *            name of the entry
     * @param modItems
     *            list of modification items
     * @param controls
     *            the directory controls with attributes influencing modify operation
     * 
     * @return <code>DirectoryResponse</code> indicating the result of the operation
     * @exception <code>DirectoryServiceException</code> indicating any errors during modification
     * 
     * @see DirectoryService#modify(String, ModificationItem[], DirectoryControls)
     */
    public DirectoryResponse modify(String name, ModificationItem[] modItems, DirectoryControls controls)
        throws DirectoryServiceException {
        DirectoryControls modControls = globalControls.merge(controls);
        DirectoryResponse compoundResp = new DirectoryResponse(-1, modControls);

        for (String serviceId : getServiceIds(controls)) {
            Logger.FINE.log(this, "Modifying {0} on {1}", new Object[] { name, serviceId });
            DirectoryResponse resp;
            try {
                resp = getService(serviceId).modify(name, modItems, controls);
            } catch (DirectoryServiceException dse) {
                resp = dse.getDirectoryResponse();
            }

            if (!resp.isSuccess()) {
                Logger.FINE.log(this, "Modify of {0} on {1} failed : {2}", new Object[] { name, serviceId, resp });
                compoundResp.addResponse(serviceId, resp);
            } else {
                resp.addResponse("response.MODIFY", compoundResp);
                compoundResp = resp;
                compoundResp.setFailureMode(FailControls.Fail.NEVER);
                Logger.FINER.log(this, "Modify {0} on {1} succeeded. {2}", new Object[] { name, serviceId, compoundResp });
                break;
            }
        }

        if (!compoundResp.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(compoundResp);
        }

        return compoundResp;
    }

    /**
     * An extended operation to be performed on this context. The operation is executed by its
     * <code>execute</code> method and can reach this context through <code>getContext</code>.
     */
    public static abstract class ContextExtendedOp implements DirectoryService.ServiceExtendedOp {
        /**
         * This field is set by extendedOperation right before execute and stays null until then.
         */
        private DirectoryServiceContext context;

        /**
         * Sets the context of this extended operation.
         * 
         * @param ctx
         *            the context of this operation
         */
        public void setContext(DirectoryServiceContext ctx) {
            context = ctx;
        }

        /**
         * Gets the context of this extended operation.
         * 
         * @returns the context of this operation
         */
        public DirectoryServiceContext getContext() {
            return context;
        }
    }

    /**
     * Invokes an extended operation and returns a response. If the operation is a <code>ContextExtendedOp</code>, it
     * is executed against this context. Otherwise it is invoked on the services determined by the
     * <code>service.SERVICE_ID</code> control or on all of the services in this context if that control is not present.
     * 
     * @param operation
     *            the extended operation to be performed
     * @param controls
     *            the request controls with attributes influencing operation
     * 
     * @return the extended operation response
     * @exception DirectoryServiceException
     *                when an error occurs invoking the operation
     * 
     * @see DirectoryService#extendedOperation(ExtendedOp, DirectoryControls)
     */
    public DirectoryResponse extendedOperation(ExtendedOp operation, DirectoryControls controls)
        throws DirectoryServiceException {
        DirectoryControls opControls = globalControls.merge(controls);
        DirectoryResponse compoundResp = new DirectoryResponse(opControls);

        // Context operations bypass the services. The context is set just before execute, so a
        // shared operation instance always sees the context of the most recent call.
        if (operation instanceof ContextExtendedOp) {
            ContextExtendedOp ctxOp = (ContextExtendedOp) operation;
            ctxOp.setContext(this);
            return ctxOp.execute(opControls);
        }

        for (String serviceId : getServiceIds(controls)) {
            DirectoryResponse resp;
            try {
                resp = getService(serviceId).extendedOperation(operation, controls);
            } catch (DirectoryServiceException dse) {
                resp = dse.getDirectoryResponse();
            }

            if (!resp.isSuccess()) {
                Logger.FINE.log(this, "Operation {0} on {1} failed : {2}", new Object[] { operation, serviceId, resp });
                // Unlike the other operations, this loop does not stop at the first success. The
                // compound keeps the code of the last failing service even when later services
                // succeed, so any single failure makes the call throw below.
                compoundResp.setCode(resp.getCode());
            } else {
                Logger.FINER.log(this, "Operation {0} on {1} succeeded. {2}", new Object[] { operation, serviceId, resp });
            }
            compoundResp.addResponse(serviceId, resp);
        }

        if (!compoundResp.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(compoundResp);
        }

        return compoundResp;
    }

    @Override
    public String[] getBaseDNs() {
        // Base DNs from all services are concatenated in map iteration order. Duplicates across
        // services are kept.
        ArrayList<String> baseDNList = new ArrayList<String>();
        Iterator<Map.Entry<String, GenericDirectoryService>> entries = serviceMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, GenericDirectoryService> entry = entries.next();
            baseDNList.addAll(entry.getValue().getBaseDNs());
        }

        return baseDNList.toArray(new String[baseDNList.size()]);
    }

    /**
     * Gets the list of service identifiers that the current operation should be performed on.
     * 
     * @param controls
     *            the <code>DirectoryControls</code> specifying which services are to be operated on
     * 
     * @return the list of service identifiers stored in the control. If the control is not present, a list of all the
     *         service identifiers is returned.
     */
    public Set<String> getServiceIds(DirectoryControls controls) throws DirectoryServiceException {
        Set<String> serviceIds;

        if (controls != null && controls.contains("service.SERVICE_ID")) {
            String[] svcIdArray = controls.getStringValues("service.SERVICE_ID");
            // A LinkedHashSet keeps the caller's order for the first-success loops, and an id
            // listed twice is tried only once.
            serviceIds = new LinkedHashSet<String>();
            serviceIds.addAll(Arrays.asList(svcIdArray));
        } else {
            // Add all the services in the context.
            serviceIds = new LinkedHashSet<String>(serviceMap.keySet());
        }

        return serviceIds;
    }

    /**
     * Gets the service with the specified external service identifier.
     * 
     * @param serviceId
     *            the external service identifier for the requested service.
     * 
     * @return the <code>GenericDirectoryService</code> identified by the specified service identifier
     * 
     * @throws DirectoryServiceException
     *             if no service with <code>serviceId</code> was configured in this context.
     */
    private GenericDirectoryService getService(String serviceId) throws DirectoryServiceException {
        // An unknown id becomes an API exception with code 52. The operations that catch
        // DirectoryServiceException record this under that id and go on to the next service.
        if (!serviceMap.containsKey(serviceId)) {

            Logger.FINE.log(this, "Service {0} not found", serviceId);

            throw DirectoryServiceUtils.getAPIException(new DirectoryResponse(52,
                globalControls));
        }

        return serviceMap.get(serviceId);
    }

    @Override
    public DirectoryResponse lookup(String name, String[] atts) throws NamingException {
        // The JNDI-style overrides pass fresh empty controls, so only the global controls take
        // effect through the merge, and every service is used.
        return lookup(name, atts, new DirectoryControls());
    }

    @Override
    public DirectorySearchResults search(String name, int scope, String filter, String[] atts) throws NamingException {
        return search(name, scope, filter, atts, new DirectoryControls());
    }

    @Override
    public DirectoryResponse modify(String name, int modOp, Attributes atts) throws NamingException {
        return modify(name, modOp, atts, new DirectoryControls());
    }

    @Override
    public DirectoryResponse modify(String name, ModificationItem[] mods) throws NamingException {
        return modify(name, mods, new DirectoryControls());
    }

    @Override
    public DirectoryResponse add(String name, Attributes atts) throws NamingException {
        return add(name, atts, new DirectoryControls());
    }

    @Override
    public DirectoryResponse delete(String name) throws NamingException {
        return delete(name, new DirectoryControls());
    }

}
