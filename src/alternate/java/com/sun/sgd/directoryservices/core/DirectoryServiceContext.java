package com.sun.sgd.directoryservices.core;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NoServiceAvailableException;
import com.sun.sgd.directoryservices.core.jmx.MBeanRegistrar;
import com.sun.sgd.directoryservices.core.jndi.InitialDSContext;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.service.ServiceType;
import com.sun.sgd.directoryservices.core.service.ServiceURI;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.ModificationItem;

/**
 * A {@link javax.naming.Context} object that is used to interact with an existing
 * set of Directory Service instances.
 */
public class DirectoryServiceContext extends InitialDSContext {
    protected final DirectoryControls globalControls;
    /**
     * Declared as HashMap but built as LinkedHashMap, so iteration and getServiceIds follow the
     * order of service.SERVICE_URLS. Every fallback operation relies on that order to decide which
     * service is tried first.
     */
    protected HashMap<String, GenericDirectoryService> serviceMap = new LinkedHashMap<String, GenericDirectoryService>();

    /**
     * Creates and registers one service per entry of service.SERVICE_URLS, in that order.
     */
    public DirectoryServiceContext(DirectoryControls controls) throws NamingException {
        this.globalControls = controls;
        String[] serviceURIs = this.globalControls.getStringValues("service.SERVICE_URLS");

        for (int i = 0; i < serviceURIs.length; i++) {
            Logger.FINE.log(this, "Creating service ({0}) {1}", new Object[]{i, serviceURIs[i]});
            ServiceURI serviceURI = new ServiceURI(serviceURIs[i]);

            GenericDirectoryService service = null;
            try {
                service = ServiceType.create(serviceURI, globalControls);
                // Keyed by the external ID the service reports, not by its URI. A later service
                // with the same ID replaces the earlier entry in the map, though both have been
                // registered.
                serviceMap.put(service.getExternalServiceId(), service);
                MBeanRegistrar.register(service);
            } catch (Exception e) {
                DirectoryResponse response = new DirectoryResponse(52, controls);
                Logger.FINE.log(this, "Failed to create service ({0}) {1} : {2}", new Object[]{i, serviceURIs[i], e.toString()});
                DirectoryServiceException ex = DirectoryServiceUtils.getAPIException(e);
                ex.setDirectoryResponse(response);
                throw ex;
            }

        }
    }

    /**
     * Tries to authenticates a {@link Credential} via the defined services in the context.
     * A principal will be looked up on each of the services and each service will try to
     * authenticate it. The response code will be determined based on response codes recieved
     * from the queried services. If any service returns a success response the
     * search is aborted with that success. If exceptions occur during a search which indicate
     * a likely authentication success on another service, the failure conditions and
     * responses are recorded and the next service is queried.
     *
     * @param credential <tt>Credential</tt> to use in authentication
     * @return the successful <tt>DirectoryResponse</tt> of the authentication
     * @throws DirectoryServiceException if no service authenticates the credential
     */
    public DirectoryResponse authenticate(Credential credential) throws DirectoryServiceException {
        return authenticate(credential, new DirectoryControls());
    }

    /**
     * Tries to authenticates a {@link Credential} using the parameters passed via the request controls.
     *
     * @param credential <tt>Credential</tt> to use in authentication
     * @param controls   <tt>Controls</tt> to use in authentication
     * @return the successful <tt>DirectoryResponse</tt> of the authentication
     * @throws DirectoryServiceException if no service authenticates the credential
     * @see DirectoryService#authenticate(Credential, DirectoryControls)
     */

    public DirectoryResponse authenticate(Credential credential, DirectoryControls controls) throws DirectoryServiceException {
        // The merged controls are used only for the composite response; each service is handed the
        // caller's controls as passed.
        DirectoryControls compositeControls = globalControls.merge(controls);
        DirectoryResponse response = new DirectoryResponse(compositeControls);

        DirectoryResponse subResponse;

        for (String id : getServiceIds(controls)) {
            Logger.FINE.log(this, "Authenticating {0} to {1}", new Object[]{credential, id});
            DirectoryResponse rs = null;
            try {
                subResponse = getService(id).authenticate(credential, controls);
                if (subResponse.getCode() != 0) {
                    Logger.FINE.log(this, "Failed to authenticate {0} to {1} [{2}]", new Object[]{credential, id, subResponse});
                    response.addResponse(id, subResponse);
                } else {
                    Logger.FINE.log(this, "Authenticated {0} to {1} [{2}]", new Object[]{credential, id, subResponse});
                    response.addResponse(id, subResponse);
                    return subResponse;
                }
            } catch (AuthenticationException e) {
                Logger.FINE.log(this, "Authentication of {0} to {1} failed : {2}", new Object[]{credential, id, e.toString()});
                // Rethrowing here stops the loop. The remaining services are not tried and no
                // composite response is built.
                throwIfAutoAuthFail(e);
                response.addResponse(id, e.getDirectoryResponse());
            } catch (DirectoryServiceException e) {
                Logger.FINE.log(this, "Error authenticating {0} to {1}", new Object[]{credential, id, e});
                throwIfAutoAuthFail(e);
                response.addResponse(id, e.getDirectoryResponse());
            } finally {
                // Runs after every service attempt, including the successful return and a rethrown
                // auto-fail. System attributes set while trying one service therefore never carry
                // over to the next.
                credential.flushSystemAttributes();
            }
        }
        // Only reached when no service succeeded, so the method always ends by throwing from here.
        // With one sub-response it is thrown unchanged. With several, the one picked by
        // getAuthCandidate is used. With none, for example from an empty SERVICE_ID list, the code
        // is 403.
        DirectoryResponse[] subResponses = response.getAllResponses();
        if (subResponses.length == 1) {
            response = subResponses[0];
        } else {
            DirectoryResponse candidate = getAuthCandidate(response);
            if (candidate == null) {
                response.setCode(403);
            } else {
                response = candidate;
            }
        }

        throw DirectoryServiceUtils.getAPIException(response);
    }

    protected void throwIfAutoAuthFail(DirectoryServiceException e) throws DirectoryServiceException {
        if (!globalControls.contains("auth.AUTO_FAIL_EXCEPTIONS")) {
            return;
        }

        for (Object autoFail : globalControls.getValuesList("auth.AUTO_FAIL_EXCEPTIONS", new ArrayList<>())) {
            // Every configured value must be a Class object, or the cast fails. isAssignableFrom
            // makes a listed class also match its subclasses.
            if (((Class) autoFail).isAssignableFrom(e.getClass())) {
                Logger.throwing(this, "Caught auto-fail exception. Failed : {0}", new Object[]{e});
                throw e;
            }
        }
    }

    /**
     * Takes the parent (composite) directory response and looks through the sub-responses to find an
     * appropriate <tt>DirectoryResponse</tt> to build and {@link DirectoryServiceException} from.
     *
     * @param response <tt>DirectoryResponse</tt> to pick an authentication candidate from
     * @return a <tt>DirectoryResponse</tt> for use in constructing an exception
     * @throws DirectoryServiceException
     */
    public DirectoryResponse getAuthCandidate(DirectoryResponse response) throws DirectoryServiceException {
        DirectoryResponse[] responses = response.getAllResponses();
        // Sub-responses are walked in the order they were added, which is service order, so the
        // first qualifying service wins rather than the most specific code.
        for (DirectoryResponse r : responses) {
            if (r.isSuccess()) {
                return r;
            }

            switch (r.getCode()) {
                case 208:
                case 209:
                case 210:
                case 211:
                case 212:
                case 213:
                    return r;
                default:
                    continue;
            }
        }
        // null tells authenticate that no sub-response qualified and a generic code has to be
        // used.
        return null;
    }

    /**
     * Performs the default context connect using the context's global controls.
     * This is the same as calling connect(new DirectoryControls());
     *
     * @return the <tt>DirectoryResponse</tt> for the connect operation
     * @throws DirectoryServiceException if no services are configured or none of the services could be connected.
     * @see #connect(DirectoryControls)
     */
    public DirectoryResponse connect() throws DirectoryServiceException {
        return this.connect(new DirectoryControls());
    }

    /**
     * Calls connect on each service defined for the context.
     *
     * @param controls <tt>DirectoryControls</tt> for connection parameters
     * @return the <tt>DirectoryResponse</tt> for the connect operation
     * @throws DirectoryServiceException if no services are configured or none of the services could be connected.
     * @see DirectoryService#connect(DirectoryControls)
     */

    public DirectoryResponse connect(DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls compositeControls = this.globalControls.merge(controls);
        DirectoryResponse response = new DirectoryResponse(compositeControls);
        DirectoryResponse subResponse;

        boolean connectSuccess = false;

        // Checked against the map, not against the IDs in controls, so with no services configured
        // this throws even if controls name IDs.
        if (serviceMap.isEmpty()) {
            throw new NoServiceAvailableException("No services configured.", null);
        }

        for (String id : getServiceIds(controls)) {
            Logger.FINE.log(this, "Connecting to {0}", id);
            GenericDirectoryService service;

            try {
                service = getService(id);
                subResponse = service.connect(controls);
                // One connected service is enough. Failures of the others are kept as
                // sub-responses in the returned composite rather than thrown.
                connectSuccess = true;
                Logger.FINE.log(this, "Connected to {0} [{1}]", new Object[]{service, subResponse});
            } catch (DirectoryServiceException e) {
                subResponse = e.getDirectoryResponse();
                // Tagged with the ID so the failing service can still be identified once the
                // response is unwrapped below or turned into an exception.
                subResponse.addResultData("response.SERVICE_ID", id);
                Logger.FINE.log(this, "Failed to connect to {0} [{1}]", new Object[]{id, subResponse});
            } catch (NamingException e) {
                subResponse = new DirectoryResponse(106, compositeControls);
                subResponse.addResultData("response.EXCEPTION", e);
                subResponse.addResultData("response.SERVICE_ID", id);
                Logger.FINE.log(this, "Failed to connect to {0} [{1}]", new Object[]{id, subResponse});
            }

            response.addResponse(id, subResponse);
        }
        // With a single service the caller gets that service's own response instead of a composite
        // wrapping it.
        if (response.getAllResponses().length == 1) {
            response = response.getAllResponses()[0];
        }
        if (!connectSuccess) {
            // Guards against throwing with a success code, for example when the composite has no
            // sub-responses because controls named an empty ID list.
            if (response.isSuccess()) {
                response.setCode(106);
            }
            DirectoryServiceException ex = DirectoryServiceUtils.getAPIException(response);
            throw ex;
        }
        return response;
    }

    /**
     * {@inheritDoc}
     *
     * @return the <tt>DirectoryResponse</tt> for the disconnect operation
     * @throws DirectoryServiceException
     */
    @Override
    public DirectoryResponse disconnect() throws DirectoryServiceException {
        DirectoryResponse response = new DirectoryResponse(globalControls);
        DirectoryResponse subResponse;

        // null selects all configured services, so every ID exists in the map and getService
        // cannot fail here.
        for (String id : getServiceIds(null)) {
            Logger.FINE.log(this, "Disconnecting from {0}", id);
            GenericDirectoryService service;
            try {
                service = getService(id);
                subResponse = service.disconnect();
            } catch (NamingException e) {
                Logger.FINE.log(this, "Failed to disconnect {0}", id);
                // Failures are recorded, not thrown, so disconnect tries every service and always
                // returns normally.
                subResponse = new DirectoryResponse(101, globalControls);
                subResponse.addResultData("response.EXCEPTION", e);
            }

            response.addResponse(id, subResponse);
        }
        if (response.getAllResponses().length == 1) {
            response = response.getAllResponses()[0];
        }

        return response;
    }

    /**
     * Searches each service sequentially with the passed search parameters and adds the <tt>DirectorySearchResults</tt>
     * returned by the service to the results returned.
     *
     * @param name       the base <tt>String</tt> name of the search
     * @param scope      the search scope of the search
     * @param filter     the search filter to use
     * @param attributes the <tt>String[]</tt> attributes to return in the results
     * @param controls   the <tt>DirectoryControls</tt> for the search operation
     * @return the <tt>DirectorySearchResults</tt> of the search operation
     * @throws DirectoryServiceException if the search failed on every service
     * @see DirectoryService#search(String, int, String, String[], DirectoryControls)
     */
    public DirectorySearchResults search(String name, int scope, String filter, String[] attributes, DirectoryControls controls)
            throws DirectoryServiceException {
        DirectoryControls compositeControls = this.globalControls.merge(controls);
        DirectoryResponse response = new DirectoryResponse(compositeControls);
        DirectorySearchResults results;
        boolean searchSuccess = false;

        results = new DirectorySearchResults();
        for (String id : getServiceIds(controls)) {
            Logger.FINE.log(this, "Searching {0}(base={1} scope={2} filter={3}", new Object[]{id, name, scope, filter});
            DirectorySearchResults serviceResults;
            try {
                GenericDirectoryService service = getService(id);
                serviceResults = service.search(name, scope, filter, attributes, controls);
                // Results from each service are appended in service order. A failed service
                // contributes only its sub-response.
                results.addResultEnumeration(serviceResults);
                searchSuccess = true;
                Logger.FINER.log(this, "Search {0} on {1} succeeded. {2})", new Object[]{name, id, serviceResults});
            } catch (NamingException e) {
                Logger.FINE.log(this, "Search {0}(base={1} scope={2} filter={3} failed : {4}", new Object[]{id, name, scope, filter, e.toString()});
                DirectoryResponse subResponse = new DirectoryResponse(1, compositeControls);
                subResponse.addResultData("response.EXCEPTION", e);
                response.addResponse(id, subResponse);
            }
        }

        // Attached on success too, so failures of some services remain visible through the
        // returned results.
        results.setDirectoryResponse(response);
        response.addResultData("result.SEARCH", results);
        if (!searchSuccess) {
            response.setCode(1);
            Logger.FINE.log(this, "Search of {0}({1}) for {2} failed with {3}", new Object[]{name, scope, filter, response});
            throw new DirectoryServiceException("Search failed with response code (" + response.getCode() + ")", response);

        }

        return results;
    }

    /**
     * Performs the lookup using the passed name and controls. All of the services in the context are searched
     * sequentially until a successful result is returned.
     * A failed search across multiple services will also provide a collection of sub-responses which can be examined to see
     * a more complete error picture. This applies only if the search was aborted after processing all of the services,
     * i.e. no successful response was returned. See {@link DirectoryResponse#getAllResponses()}
     *
     * @param name       the base <tt>String</tt> name of the lookup
     * @param attributes the <tt>String[]</tt> attributes to return in the results
     * @param controls   the <tt>DirectoryControls</tt> for the lookup
     * @return the <tt>DirectoryResponse</tt> the lookup results, or sub responses if more than one directory service was queried.
     * @throws DirectoryServiceException if an error occurs executing the lookup
     * @see DirectoryService#lookup(String, String[], DirectoryControls)
     */

    public DirectoryResponse lookup(String name, String[] attributes, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls compositeControls = this.globalControls.merge(controls);
        // Starts at code -1 rather than the default used by connect and search. It is replaced by
        // the first successful sub-response and remains only when every service failed or none was
        // tried.
        DirectoryResponse response = new DirectoryResponse(-1, compositeControls);
        DirectoryResponse subResponse;

        // The root name with more than one service is answered here without querying any service,
        // as a synthetic entry whose namingContexts lists every service's base DNs. With one
        // service the empty name goes to that service. name must not be null when more than one
        // service is configured.
        if (serviceMap.size() > 1 && name.length() == 0) {
            Attributes namingAttrs = new BasicAttributes();
            Attribute namingContexts = new BasicAttribute("namingContexts");
            String[] baseDNs = getBaseDNs();
            for (String baseDN : baseDNs) {
                namingContexts.add(baseDN);
            }
            namingAttrs.put(namingContexts);
            DirectoryResponse serviceResponse = new DirectoryResponse(compositeControls);
            serviceResponse.addResultData("result.LOOKUP", namingAttrs);
            return serviceResponse;
        }
        for (String id : getServiceIds(controls)) {
            Logger.FINE.log(this, "Looking up \"{0}\" on {1}", new Object[]{name, id});
            GenericDirectoryService service = null;
            try {
                service = getService(id);
                subResponse = service.lookup(name, attributes, compositeControls);
            } catch (DirectoryServiceException e) {
                subResponse = e.getDirectoryResponse();
            }
            if (subResponse.isSuccess()) {
                // The successful sub-response becomes the result and the composite holding the
                // earlier failures is nested inside it, so those failures stay reachable.
                subResponse.addResponse("response.QUERY", response);
                response = subResponse;
                Logger.FINER.log(this, "Lookup {0} on {1} succeeded. {2}", new Object[]{name, id, response});
                // The first success ends the loop; later services are never queried.
                break;
            } else {
                Logger.FINE.log(this, "Lookup of {0} on {1} failed : {2}", new Object[]{name, id, subResponse});
                response.addResponse(id, subResponse);
            }
        }
        if (!response.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return response;
    }

    /**
     * Performs the delete using the passed name and controls. All of the services in the context are searched
     * sequentially until a successful result is returned.
     * A failed delete across multiple services will also provide a collection of sub-responses which can be examined to see
     * a more complete error picture. This applies only if the delete was aborted after processing all of the services,
     * i.e. no successful response was returned. See {@link DirectoryResponse#getAllResponses()}
     *
     * @param name     the base <tt>String</tt> name of the delete
     * @param controls the <tt>DirectoryControls</tt> for the delete
     * @return the <tt>DirectoryResponse</tt> the delete results, or sub responses if more than one directory service was queried.
     * @throws DirectoryServiceException if an error occurs executing the delete
     * @see DirectoryService#delete(String, DirectoryControls)
     */
    public DirectoryResponse delete(String name, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls compositeControls = this.globalControls.merge(controls);
        DirectoryResponse response = new DirectoryResponse(-1, compositeControls);
        DirectoryResponse subResponse;
        for (String id : getServiceIds(controls)) {
            Logger.FINE.log(this, "Deleting {0} on {1}", new Object[]{name, id});
            GenericDirectoryService service = null;
            try {
                service = getService(id);
                subResponse = service.delete(name, controls);
            } catch (DirectoryServiceException e) {
                subResponse = e.getDirectoryResponse();
            }
            // Stops at the first service that accepts the delete, so the entry is removed from at
            // most one service.
            if (subResponse.isSuccess()) {
                subResponse.addResponse("response.MODIFY", response);
                response = subResponse;
                Logger.FINER.log(this, "Delete {0} on {1} succeeded. {2}", new Object[]{name, id, response});
                break;
            } else {
                Logger.FINE.log(this, "Deleting of {0} on {1} failed : {2}", new Object[]{name, id, subResponse});
                response.addResponse(id, subResponse);
            }
        }
        if (!response.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return response;
    }

    /**
     * Performs the add using the passed name, attributes and controls. All of the services in the context are searched
     * sequentially until a successful result is returned.
     * A failed add across multiple services will also provide a collection of sub-responses which can be examined to see
     * a more complete error picture. This applies only if the add was aborted after processing all of the services,
     * i.e. no successful response was returned. See {@link DirectoryResponse#getAllResponses()}
     *
     * @param name       the base <tt>String</tt> name of the add
     * @param attributes the <tt>Attributes</tt> of the add
     * @param controls   the <tt>DirectoryControls</tt> for the add
     * @return the <tt>DirectoryResponse</tt> the add results, or sub responses if more than one directory service was queried.
     * @throws DirectoryServiceException if an error occurs executing the add
     * @see DirectoryService#add(String, Attributes, DirectoryControls)
     */
    public DirectoryResponse add(String name, Attributes attributes, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls compositeControls = this.globalControls.merge(controls);
        DirectoryResponse response = new DirectoryResponse(-1, compositeControls);
        DirectoryResponse subResponse;
        for (String id : getServiceIds(controls)) {
            Logger.FINE.log(this, "Adding {0} on {1}", new Object[]{name, id});
            GenericDirectoryService service = null;
            try {
                service = getService(id);
                subResponse = service.add(name, attributes, controls);
            } catch (DirectoryServiceException e) {
                subResponse = e.getDirectoryResponse();
            }
            // Stops at the first service that accepts the add, so at most one service receives the
            // new entry.
            if (subResponse.isSuccess()) {
                subResponse.addResponse("response.MODIFY", response);
                response = subResponse;
                Logger.FINER.log(this, "Add {0} on {1} succeeded. {2}", new Object[]{name, id, response});
                break;
            } else {
                Logger.FINE.log(this, "Add {0} on {1} failed : {2}", new Object[]{name, id, subResponse});
                response.addResponse(id, subResponse);
            }
        }
        if (!response.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return response;
    }

    /**
     * Performs the modify using the passed name, {@link Attributes}, {@link DirectoryResponse}. All of the services in the context are searched
     * sequentially until a successful result is returned.
     * A failed modify across multiple services will also provide a collection of sub-responses which can be examined to see
     * a more complete error picture. This applies only if the modify was aborted after processing all of the services,
     * i.e. no successful response was returned. See {@link DirectoryResponse#getAllResponses()}
     *
     * @param name       the base <tt>String</tt> name of the modify
     * @param modOp      the modify operation to perform. See {@link javax.naming.directory.DirContext#ADD_ATTRIBUTE}
     * @param attributes the <tt>Attributes</tt> of the modify
     * @param controls   the <tt>DirectoryControls</tt> for the modify
     * @return the <tt>DirectoryResponse</tt> the modify results, or sub responses if more than one directory service was queried.
     * @throws DirectoryServiceException if an error occurs executing the modify
     * @see DirectoryService#modify(String, int, Attributes, DirectoryControls)
     */
    public DirectoryResponse modify(String name, int modOp, Attributes attributes, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls compositeControls = this.globalControls.merge(controls);
        DirectoryResponse response = new DirectoryResponse(-1, compositeControls);
        DirectoryResponse subResponse;
        for (String id : getServiceIds(controls)) {
            Logger.FINE.log(this, "Modifying {0} on {1}", new Object[]{name, id});
            GenericDirectoryService service = null;
            try {
                service = getService(id);
                subResponse = service.modify(name, modOp, attributes, compositeControls);
            } catch (DirectoryServiceException e) {
                subResponse = e.getDirectoryResponse();
            }
            // Stops at the first service that accepts the change, so it is applied on at most one
            // service.
            if (subResponse.isSuccess()) {
                subResponse.addResponse("response.MODIFY", response);
                response = subResponse;
                Logger.FINER.log(this, "Modify {0} on {1} succeeded. {2}", new Object[]{name, id, response});
                break;
            } else {
                Logger.FINE.log(this, "Modify of {0} on {1} failed : {2}", new Object[]{name, id, subResponse});
                response.addResponse(id, subResponse);
            }
        }
        if (!response.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return response;
    }

    /**
     * Performs the modify using the passed name, modifications, {@link DirectoryControls}. All of the services in the context are searched
     * sequentially until a successful result is returned.
     * A failed modify across multiple services will also provide a collection of sub-responses which can be examined to see
     * a more complete error picture. This applies only if the modify was aborted after processing all of the services,
     * i.e. no successful response was returned. See {@link DirectoryResponse#getAllResponses()}
     *
     * @param name        the base <tt>String</tt> name of the modify
     * @param modItems the array of {@link ModificationItem} of the modify operation
     * @param controls   the <tt>DirectoryControls</tt> for the modify
     * @return the <tt>DirectoryResponse</tt> the modify results, or sub responses if more than one directory service was queried.
     * @throws DirectoryServiceException if an error occurs executing the modify
     * @see DirectoryService#modify(String, ModificationItem[], DirectoryControls)
     */
    public DirectoryResponse modify(String name, ModificationItem[] modItems, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls compositeControls = this.globalControls.merge(controls);
        DirectoryResponse response = new DirectoryResponse(-1, compositeControls);
        DirectoryResponse subResponse;
        for (String id : getServiceIds(controls)) {
            Logger.FINE.log(this, "Modifying {0} on {1}", new Object[]{name, id});
            GenericDirectoryService service = null;
            try {
                service = getService(id);
                subResponse = service.modify(name, modItems, controls);
            } catch (DirectoryServiceException e) {
                subResponse = e.getDirectoryResponse();
            }
            // Stops at the first service that accepts the modifications, so they are applied on at
            // most one service.
            if (subResponse.isSuccess()) {
                subResponse.addResponse("response.MODIFY", response);
                response = subResponse;
                Logger.FINER.log(this, "Modify {0} on {1} succeeded. {2}", new Object[]{name, id, response});
                break;
            } else {
                Logger.FINE.log(this, "Modify of {0} on {1} failed : {2}", new Object[]{name, id, subResponse});
                response.addResponse(id, subResponse);
            }
        }
        if (!response.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return response;
    }

    /**
     * Performs the extendedOperation using the passed op and controls. A {@link ContextExtendedOp} is executed
     * directly against this context; any other operation is executed on every service in the context, and the
     * operation fails if any of the services fails. The sub-responses of the services can be examined via
     * {@link DirectoryResponse#getAllResponses()}
     *
     * @param op       the <tt>ExtendedOp</tt> of the extendedOperation
     * @param controls the <tt>DirectoryControls</tt> for the extendedOperation
     * @return the <tt>DirectoryResponse</tt> the extendedOperation results, with the sub responses of the queried directory services.
     * @throws DirectoryServiceException if an error occurs executing the extendedOperation
     * @see DirectoryService#extendedOperation(com.sun.directoryservices.extensions.ExtendedOp, DirectoryControls)
     */
    public DirectoryResponse extendedOperation(ExtendedOp op, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryControls compositeControls = this.globalControls.merge(controls);
        DirectoryResponse response = new DirectoryResponse(compositeControls);
        DirectoryResponse subResponse;

        // A ContextExtendedOp runs once against this context with the merged controls, and no
        // service is called. The context is set on the op on every call, overwriting any earlier
        // one.
        if (op instanceof ContextExtendedOp) {
            ContextExtendedOp contextOp = (ContextExtendedOp) op;
            contextOp.setContext(this);
            return contextOp.execute(compositeControls);
        }

        for (String id : getServiceIds(controls)) {
            GenericDirectoryService service = null;
            try {
                service = getService(id);
                subResponse = service.extendedOperation(op, controls);
            } catch (DirectoryServiceException e) {
                subResponse = e.getDirectoryResponse();
            }
            if (!subResponse.isSuccess()) {
                Logger.FINE.log(this, "Operation {0} on {1} failed : {2}", new Object[]{op, id, subResponse});
                // Unlike the other operations, every service is tried. The composite takes the
                // code of the latest failing service, and a later success does not reset it, so
                // one failure anywhere makes the whole operation throw.
                response.setCode(subResponse.getCode());
            } else {
                Logger.FINER.log(this, "Operation {0} on {1} succeeded. {2}", new Object[]{op, id, subResponse});
            }

            response.addResponse(id, subResponse);
        }
        if (!response.isSuccess()) {
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return response;
    }

    /**
     * Returns the base DNs associated with each of the services in the context.
     *
     * @return String[] of baseDNs
     * @see DirectoryService#getBaseDNs()
     */
    @Override
    public String[] getBaseDNs() {
        List<String> baseDNs = new ArrayList<String>();
        for (Map.Entry<String, GenericDirectoryService> entry : serviceMap.entrySet()) {
            // Concatenated in service order, so a DN served by more than one service appears more
            // than once.
            baseDNs.addAll(entry.getValue().getBaseDNs());
        }
        String[] baseDNArray = new String[baseDNs.size()];
        return baseDNs.toArray(baseDNArray);
    }

    /**
     * Returns the <tt>Set</tt> of serviceIds being operated on.
     * If the <tt>DirectoryControls</tt> provided does not contain an entry for "service.SERVICE_ID",
     * then all of the serviceIds in the context are returned.
     *
     * @param controls <tt>DirectoryControls</tt> parameter to extract the serviceIds from, can be null
     * @return <tt>Set<String></tt> of internal service ID values
     * @throws DirectoryServiceException in case of error
     */
    public Set<String> getServiceIds(DirectoryControls controls) throws DirectoryServiceException {
        Set<String> ids = null;

        if (controls != null && controls.contains("service.SERVICE_ID")) {
            String[] idsFromControls = controls.getStringValues("service.SERVICE_ID");
            // LinkedHashSet drops duplicate IDs while keeping the order given in the control. IDs
            // absent from the context are not filtered here; getService rejects them, and each
            // operation records that as that service's failure. An empty value list gives an empty
            // set, so no service is tried at all.
            ids = new LinkedHashSet<String>();
            ids.addAll(Arrays.asList(idsFromControls));
        } else {
            // This is the map's live key view, not a copy, so callers must not add to or remove
            // from it.
            ids = serviceMap.keySet();
        }
        return ids;
    }

    /**
     * Returns the <tt>DirectoryService</tt> object for the service ID provided.
     *
     * @param id <tt>String</tt> service ID
     * @return associated <tt>DirectoryService</tt>
     * @throws DirectoryServiceException if there is no service associated with the id
     */
    private GenericDirectoryService getService(String id) throws DirectoryServiceException {
        GenericDirectoryService service;
        if (serviceMap.containsKey(id)) {
            service = serviceMap.get(id);
        } else {
            Logger.FINE.log(this, "Service {0} not found", id);
            DirectoryResponse response = new DirectoryResponse(52, globalControls);
            throw DirectoryServiceUtils.getAPIException(response);
        }
        return service;
    }

    @Override
    public DirectoryResponse lookup(String name, String[] attributes) throws NamingException {
        return lookup(name, attributes, new DirectoryControls());
    }

    @Override
    public DirectorySearchResults search(String name, int scope, String filter, String[] attributes) throws NamingException {
        return search(name, scope, filter, attributes, new DirectoryControls());
    }

    @Override
    public DirectoryResponse modify(String name, int modOp, Attributes attributes) throws NamingException {
        return modify(name, modOp, attributes, new DirectoryControls());
    }

    @Override
    public DirectoryResponse modify(String name, ModificationItem[] modItems) throws NamingException {
        return modify(name, modItems, new DirectoryControls());
    }


    @Override
    public DirectoryResponse add(String name, Attributes attributes) throws NamingException {
        return add(name, attributes, new DirectoryControls());
    }

    @Override
    public DirectoryResponse delete(String name) throws NamingException {
        return delete(name, new DirectoryControls());
    }

    /**
     * User-level implementation for a ServiceExtendedOp that has access to the context via the
     * <tt>setContext(DirectoryServiceContext) method.
     */
    public static abstract class ContextExtendedOp implements DirectoryService.ServiceExtendedOp {
        /**
         * Stays null until the op has been passed to extendedOperation.
         */
        private DirectoryServiceContext context;

        public void setContext(DirectoryServiceContext context) {
            this.context = context;
        }

        public DirectoryServiceContext getContext() {
            return this.context;
        }
    }
}
