/*
 * Implements a Connection over the OpenDS LDAP SDK. The constructor builds an
 * LDAPConnectionFactory from a host[:port] string, connect opens a connection from it and may do a
 * simple bind, and send routes a typed Request to a per-type handler. After the handler returns,
 * send matches the server's response controls against the request's LdapControls. The
 * controlResponses field is the state shared by these steps: bind and compare store the server's
 * response controls in it, send clears it before each dispatch, and processControlResponses reads
 * it afterwards. connect must run before send, because send rejects requests while no open
 * connection exists.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.ServiceNotConnectedException;
import com.sun.sgd.directoryservices.core.search.AsyncSearchResults;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.core.util.LdapExtendedOperation;
import com.sun.sgd.directoryservices.core.util.OpenDSControlWrapper;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.List;

import org.opends.sdk.ErrorResultException;
import org.opends.sdk.LDAPConnectionFactory;
import org.opends.sdk.LDAPOptions;
import org.opends.sdk.SearchScope;
import org.opends.sdk.controls.Control;
import org.opends.sdk.requests.Requests;
import org.opends.sdk.requests.SimpleBindRequest;
import org.opends.sdk.responses.CompareResult;

public class OpenDSConnection implements Connection {
    public static final String PROTOCOL_OPENDS_LDAP = "odsldap";

    /**
     * Base controls given to the constructor; connect and search merge per-call controls with
     * them, and disconnect, compare and the not-connected path build their responses from them.
     */
    protected DirectoryControls controls;
    protected String serverUri;
    protected LDAPConnectionFactory factory = null;
    protected org.opends.sdk.Connection connection = null;
    /**
     * Response controls the server returned for the latest bind or compare, or null;
     * processControlResponses runs its matching loop only when this is non-null.
     */
    protected List<Control> controlResponses = null;

    public OpenDSConnection(DirectoryControls controls, String serverUri) {
        this.controls = controls;
        this.serverUri = serverUri;
        Logger.FINE.log(
            OpenDSConnection.class,
            "Creating factory for {0}",
            new Object[]{serverUri});
        // Plain LDAP uses port 389 when serverUri carries no port.
        factory = createFactory(serverUri, 389, null);
    }

    /**
     * Splits serverUri at colons: the first part is the host and the second, when present, is
     * parsed as the port, so "dir:1389" gives host dir and port 1389 while "dir" gives host dir
     * and defaultPort. A non-numeric port makes Integer.parseInt throw NumberFormatException. When
     * options is null the factory is built without options.
     */
    public static LDAPConnectionFactory createFactory(String serverUri, int defaultPort, LDAPOptions options) {
        String[] hossyPortSplit = serverUri.split(":");
        String host = hossyPortSplit[0];
        int port = hossyPortSplit.length == 1 ? defaultPort : Integer.parseInt(hossyPortSplit[1]);

        return options != null ?
            new LDAPConnectionFactory(host, port, options) :
            new LDAPConnectionFactory(host, port);
    }

    /**
     * {@inheritDoc}
     */
    public DirectoryResponse connect(DirectoryControls controls) throws Exception {
        // The merged set is what the returned response carries and where the credentials are
        // looked up, so credentials may come from either the constructor controls or this call's
        // controls.
        DirectoryControls connControls = this.controls.merge(controls);
        LdapControl[] ldapControls = controls.getValues("conn.ldaprequest.controls", new LdapControl[0]);

        // factory is null when a subclass such as the SSL variant could not build one, so connect
        // fails here rather than opening a connection of another kind.
        if (factory == null) {
            Logger.FINE.log(this, "No connection factory for {0}", serverUri);
            throw new DirectoryServiceException("No connection factory");
        }

        Logger.FINE.log(this, "Connecting to LDAP server : {0}", serverUri);

        connection = factory.getConnection();

        DirectoryResponse dirResp = new DirectoryResponse(connControls);


        // If credentials were supplied, here or to connect, do a simple bind
        if (connControls.contains("service.AUTHENTICATION_CREDENTIALS")) {
            Credential cred =
                (Credential) connControls.getValue("service.AUTHENTICATION_CREDENTIALS", 0);

            // The bind uses the credential's DN and password and carries every LdapControl found
            // under conn.ldaprequest.controls, each wrapped for the SDK.
            SimpleBindRequest req =
                Requests.newSimpleBindRequest(cred.getDistinguishedName(), cred.getPassword());

            for(LdapControl control : ldapControls) {
                req.addControl(new OpenDSControlWrapper(control));
            }

            try {
                Logger.FINE.log(this, "Binding to {0} as {1}", new Object[]{serverUri, cred});
                // A successful bind keeps its response controls for later processing.
                controlResponses = connection.bind(req).getControls();
            }
            catch(ErrorResultException e) {
                Logger.FINE.log(this, "Failed bind to {0} as {1} : {2}", new Object[]{serverUri, cred, e});
                // On a failed bind the error result's controls are kept before the exception is
                // rethrown; connection stays assigned even though the bind failed.
                controlResponses = e.getResult().getControls();
                throw e;
            }
        }

        return dirResp;
    }

    /**
     * {@inheritDoc}
     */
    public DirectoryResponse disconnect() throws Exception {
        // Closing is skipped when there is no connection or it is already closed, so a second call
        // does nothing but return a response built from the base controls.
        if (connection != null && connection.isClosed() == false) {
            Logger.FINE.log(this, "Closing connection to {0}", serverUri);
            connection.close();
        }

        return new DirectoryResponse(controls);
    }

    /**
     * {@inheritDoc}
     */
    public DirectoryResponse send(Request req) throws Exception {
        DirectoryResponse resp = null;
        Request.Type type = null;

        if (connection != null && connection.isClosed() == false) {
            Logger.WARNING.log(this, "OpenDS SDK connections are not supported");

            // get the type of request
            type = req.getType();

            long t1 = System.currentTimeMillis();

            // Only this request's own response controls are processed below
            controlResponses = null;

            // Each request type is cast to its matching request class; a type outside these cases
            // throws UnsupportedOperationException before timing or control processing happen.
            switch (type) {
                case SEARCH:
                    resp = search((SearchRequest) req);
                    break;
                case COMPARE:
                    resp = compare((CompareRequest) req);
                    break;
                case LOOKUP:
                    resp = lookup((LookupRequest) req);
                    break;
                case DELETE:
                    resp = delete((DeleteRequest) req);
                    break;
                case ADD:
                    resp = add((AddRequest) req);
                    break;
                case MODIFY:
                    resp = modify((ModifyRequest) req);
                    break;
                case EXTENDED:
                    resp = extendedOperation((LdapExtendedOperation) req);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }

            long t2 = System.currentTimeMillis();

            Logger.FINEST.log(this, "{0} of {1} took {2}ms", new Object[]{type, req, (t2 - t1)});

            // Evaluate each control in the respective control response frame and execute the
            // required behavior
            processControlResponses(resp, req.getControls(), controls);
        }

        else {
            // When not connected, a response with code 102 and the base controls is attached to
            // the thrown ServiceNotConnectedException, so callers can read it from the exception.
            resp = new DirectoryResponse(102, controls);
            ServiceNotConnectedException svcNotConnEx =
                new ServiceNotConnectedException("Failed to send " + req + ". Not Connected.", null);
            svcNotConnEx.setDirectoryResponse(resp);
            throw svcNotConnEx;
        }

        return resp;
    }

    /**
     * Builds an SDK search from the request and returns at once with an AsyncSearchResults that
     * the SDK fills through its results queue. The time and size limits come from the request's
     * directory controls merged with the base controls.
     */
    private DirectoryResponse search(SearchRequest request) throws Exception {
        DirectoryControls searchControls = controls.merge(request.getDirectoryControls());
        // Scope codes 0, 1 and 2 map to base object, single level and whole subtree; any other
        // code is logged and this default stays, so a scope of 5 searches the whole subtree.
        SearchScope searchScope = SearchScope.WHOLE_SUBTREE;

        switch (request.getScope()) {
            case 0 :
                searchScope = SearchScope.BASE_OBJECT;
                break;
            case 1 :
                searchScope = SearchScope.SINGLE_LEVEL;
                break;
            case 2 :
                searchScope = SearchScope.WHOLE_SUBTREE;
                break;
            default :
                Logger.FINE.log(this, "Unknown search scope {0}", request.getScope());
        }

        org.opends.sdk.requests.SearchRequest sdkRequest =
            Requests.newSearchRequest(request.getBaseDN(), searchScope, request.getFilter(), request.getAttrs());

        // Add any ldap request controls specified to the ldap search request
        for(LdapControl control : request.getControls()) {
            sdkRequest.addControl(new OpenDSControlWrapper(control));
        }

        // service.OPERATION_TIMEOUT is passed to the server as the search time limit, in seconds.
        if (searchControls.contains("service.OPERATION_TIMEOUT")) {
            int opTimeout = searchControls.getNumberValue("service.OPERATION_TIMEOUT", 0).intValue();
            sdkRequest.setTimeLimit(opTimeout);
            Logger.FINEST.log(this, "Time Limit: {0} seconds",opTimeout);
        }

        if (searchControls.contains("search.COUNT_LIMIT")) {
            int sizeLimit = searchControls.getNumberValue("search.COUNT_LIMIT", 0).intValue();
            Logger.FINEST.log(this, "Count Limit: {0}", sizeLimit);
            sdkRequest.setSizeLimit(sizeLimit);
        }
        else {
            // Without search.COUNT_LIMIT the size limit is 0, which LDAP treats as no
            // client-requested limit.
            sdkRequest.setSizeLimit(0);
        }

        // Get the results
        AsyncSearchResults searchResults = new AsyncSearchResults();
        // search does not set controlResponses, so after a search the control processing in send
        // finds it null and skips matching.
        searchResults.setEntryReader(connection.search(sdkRequest, searchResults.getResultsQueue()));

        // Construct the dir resp with the results
        DirectoryResponse resp = new DirectoryResponse(searchControls);
        resp.addResultData("result.SEARCH", searchResults);

        return resp;
    }

    /**
     * A successful compare returns a response built without a code on a match and one with code -1
     * on no match; any other outcome uses the server's result code as the response code. Response
     * controls are kept for processControlResponses in all three cases.
     */
    private DirectoryResponse compare(CompareRequest request) throws Exception {
        org.opends.sdk.requests.CompareRequest compareRequest =
            Requests.newCompareRequest(
                request.getDN(),
                request.getAttributeName(),
                request.getAttributeValue());

        CompareResult result = connection.compare(compareRequest);
        controlResponses = result.getControls();
        if (result.isSuccess()) {
            // check for a match of the attribute:value in the DIT
            if (result.matched()) {
                Logger.FINEST.log(this, "Matched {0} of {1}", new Object[]{
                    request.getAttributeName(), request.getDN()
                });
                return new DirectoryResponse(controls);
            }

            // it was determined that there is no match in the DIT
            else {
                Logger.FINE.log(this, "Did NOT match {0} of {1}", new Object[]{
                    request.getAttributeName(), request.getDN()
                });
                return new DirectoryResponse(-1, controls);
            }
        } else {
            Logger.FINE.log(this, "Failed to compare {0} for {1} [code:{2}]", new Object[]{
                request.getAttributeName(), request.getDN(), result.getResultCode()
            });
            return new DirectoryResponse(result.getResultCode().intValue(), controls);
        }
    }

    private DirectoryResponse lookup(LookupRequest request) throws Exception {
        // TODO: Implement me!
        throw new UnsupportedOperationException("Not implemented");
    }

    private DirectoryResponse delete(DeleteRequest request) throws Exception {
        // TODO: Implement me!
        throw new UnsupportedOperationException("Not implemented");
    }

    private DirectoryResponse add(AddRequest request) throws Exception {
        // TODO: Implement me!
        throw new UnsupportedOperationException("Not implemented");
    }

    private DirectoryResponse modify(ModifyRequest request) throws Exception {
        // TODO: Implement me!
        throw new UnsupportedOperationException("Not implemented");
    }

    private DirectoryResponse extendedOperation(LdapExtendedOperation request) throws Exception {
        // TODO: Implement me!
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * {@inheritDoc}
     */
    public void testConnection(DirectoryControls connControls) throws Exception {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    public void processControlResponses(
            DirectoryResponse dirResp,
            LdapControl[] responseControls,
            DirectoryControls connControls) throws Exception {

        String respId = null;
        DirectoryResponse resp = null;

        Logger.FINE.log(this, "Processing control responses {0}", responseControls);

        // For each server response control, the first LdapControl whose isResponseSupported
        // accepts its OID and whose handleResponse succeeds supplies the response, which is added
        // to dirResp under that LdapControl's response id. If the first matching LdapControl
        // throws UnsupportedOperationException, the next matching one is tried. A server control
        // that no LdapControl handles adds nothing.
        if (controlResponses != null && responseControls != null) {
            // For each control, locate the control response and call the handleResponse operation
            for (Control control : controlResponses) {
                // Reset for each server control so that a result from the previous iteration is
                // not added again.
                respId = null;
                resp = null;
                for (LdapControl ldapControl : responseControls) {
                    // Determine if the LdapControl has a response that matches the ids in the directory response
                    if (ldapControl != null && ldapControl.isResponseSupported(control.getOID())) {
                        try {
                            respId = ldapControl.getResponseID();
                            resp = ldapControl.handleResponse(control, connControls);
                            break;
                        } catch (UnsupportedOperationException e) {
                            Logger.FINER.log(this, "Unable to handle response for control {0}", new Object[]{ldapControl.getID()});
                        }
                    }
                }

                // Add the LdapControl's response to the directory response using the response id awarded to the LdapControl
                if (resp != null) {
                    dirResp.addResponse(respId, resp);
                }
            }

        }
        else {
            Logger.FINEST.log(this,
                "Skipping process of LDAP control responses : {0} / {1} ",
                new Object[]{controlResponses, responseControls});
        }
    }

}
