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

import javax.naming.directory.SearchControls;

import org.opends.sdk.ErrorResultException;
import org.opends.sdk.LDAPConnectionFactory;
import org.opends.sdk.LDAPOptions;
import org.opends.sdk.SearchScope;
import org.opends.sdk.controls.Control;
import org.opends.sdk.requests.BindRequest;
import org.opends.sdk.requests.Requests;
import org.opends.sdk.responses.CompareResult;

/**
 * An implemenation of {@link Connection} targeted towards 
 * {@link org.opends.sdk}
 */
public class OpenDSConnection implements Connection {
    
    public static final String PROTOCOL_OPENDS_LDAP = "odsldap";
    protected DirectoryControls controls;
    protected String serverUri;

    // Cached Factory & Connection
    protected LDAPConnectionFactory factory = null; 
    protected org.opends.sdk.Connection connection = null;
    protected List<Control> controlResponses = null;
    
    /**
     * The factory is built once, with 389 as the default port and the library's default options.
     * Every later connect() draws a new connection from this same factory.
     */
    public OpenDSConnection(DirectoryControls controls, String serverUri) {
        this.controls = controls;
        this.serverUri = serverUri;
        Logger.FINE.log(OpenDSConnection.class, "Creating factory for {0}", new Object[]{serverUri});
        this.factory = createFactory(serverUri, 389, null);
    }
    
    /**
     * Creates an LDAP connection factory for the given URI, with specific options
     *
     * @param serverUri LDAP server location.  eg localhost:389
     * @param defaultPort Necessary in case port is not specified.
     * @param options LDAP connection factory behavior, may be null
     * @return the connection factory
     */
    public static LDAPConnectionFactory createFactory(String serverUri, int defaultPort, LDAPOptions options) {
        // The URI is expected as host or host:port. For example, "localhost" gives port 389 when
        // that is the default, and "localhost:1389" gives 1389. Anything after a second colon is
        // ignored, and a port that is not numeric makes parseInt throw NumberFormatException.
        String[] parts = serverUri.split(":");
        String host = parts[0];
        int port = (parts.length == 1) ? defaultPort : Integer.parseInt(parts[1]);
        if (options != null) {
            return new LDAPConnectionFactory(host, port, options);
        } else {
            return new LDAPConnectionFactory(host, port);
        }
    }
    
    /**
     * Connects to an LDAP server and optionally authenticates to the server
     * using the specified {@link DirectoryControls}.
     * 
     * @param connectionControls a set of controls ({@link DirectoryControls}) associated with 
     * the connection operation.  The controls here might be different from the 
     * controls used in this SDK instance.  So we need to take those things into 
     * account here.
     */
    public DirectoryResponse connect(DirectoryControls connectionControls) throws Exception {
        // merge the controls
        DirectoryControls cc = this.controls.merge(connectionControls);
        // Bind request controls are read from the caller's controls only, not from the merged set.
        // When none are given, the empty default leaves the bind without extra controls.
        LdapControl[] lc = connectionControls.getValues("conn.ldaprequest.controls", new LdapControl[0]);
        
        // make sure you have a connection factory
        if (factory == null) {
            Logger.FINE.log(this, "No connection factory for {0}", serverUri);
            throw new DirectoryServiceException("No connection factory");
        }
        
        // get a connection
        Logger.FINE.log(this, "Connecting to LDAP server : {0}", serverUri);
        // A connection left open by an earlier connect is closed first. The field is assigned
        // before the bind, so after a failed bind it still holds the connection that
        // disconnect() or send() will examine.
        disconnect();
        connection = factory.getConnection();
        DirectoryResponse response = new DirectoryResponse(cc);
        
        // Credentials are read from this instance's own controls, not from connectionControls.
        // Without them, no bind is sent and the connection is left unauthenticated.
        if (this.controls.contains("service.AUTHENTICATION_CREDENTIALS")) {
            Credential creds = (Credential)this.controls.getValue("service.AUTHENTICATION_CREDENTIALS", 0);
            
            // only simple bind is handled
            BindRequest bindRequest = Requests.newSimpleBindRequest(creds.getDistinguishedName(),
                    creds.getPassword());
            
            // add any controls to this
            for (LdapControl ctrl : lc) {
                bindRequest.addControl(new OpenDSControlWrapper(ctrl));
            }
            
            try {
                Logger.FINE.log(this, "Binding to {0} as {1}",
                        new Object[]{serverUri, creds.getDistinguishedName()});
                // Response controls from the bind are kept in this field, which
                // processControlResponses matches against the bind's controls.
                this.controlResponses = connection.bind(bindRequest).getControls();
            } catch(ErrorResultException e) {
                Logger.FINE.log(this, "Failed bind to {0} as {1} : {2}",
                        new Object[]{serverUri, creds.getDistinguishedName(), e});
                // On failure the response controls are still taken from the error result before
                // the exception is rethrown. This lets them be examined even though the bind was
                // rejected.
                this.controlResponses = e.getResult().getControls();
                throw e;
            }
        }
        
        return response;
    }    
    
    /**
     * Closes the connection to an LDAP server
     */
    public DirectoryResponse disconnect() throws Exception {
        if (connection != null && !connection.isClosed()) {
            Logger.FINE.log(this, "Closing connection to {0}", serverUri);
            connection.close();
        }
        return new DirectoryResponse(this.controls);
    }
    
    /**
     * Sends an LDAP request ({@link Request}) to a directory server
     * 
     * @param request Directory service request
     * @throws com.sun.directoryservices.service.ServiceNotConnectedException the connection is
     * not currently active.
     */
    public DirectoryResponse send(Request request) throws Exception {
        // A connection that was never opened and one that has been closed are treated the same
        // way. In both cases the attached response carries code 102 and no request is sent.
        if (this.connection == null || this.connection.isClosed()) {
            DirectoryResponse response = new DirectoryResponse(102, controls);
            ServiceNotConnectedException ex = new ServiceNotConnectedException("Failed to send "
                    + request + ". Not Connected.", null);
            ex.setDirectoryResponse(response);
            throw ex;
        }
        Logger.WARNING.log(this, "OpenDS SDK connections are not supported");
        
        Request.Type type = request.getType();
        DirectoryResponse response = null;
        // The timing covers only the dispatch below. Processing of control responses happens after
        // it and is not counted.
        long startTime = System.currentTimeMillis();
        // Only this request's own response controls are processed below.
        this.controlResponses = null;
        switch (type) {
            case SEARCH:
                response = search((SearchRequest) request);
                break;
                
            case COMPARE:
                response = compare((CompareRequest) request);
                break;
                
            case LOOKUP:
                response = lookup((LookupRequest) request);
                break;
                
            case DELETE:
                response = delete((DeleteRequest) request);
                break;
                
            case ADD:
                response = add((AddRequest) request);
                break;
                
            case MODIFY:
                response = modify((ModifyRequest) request);
                break;
                
            case EXTENDED:
                response = extendedOperation((LdapExtendedOperation) request);
                break;
                
            default:
                throw new UnsupportedOperationException();
                
        }
        long endTime = System.currentTimeMillis();
        long time = endTime - startTime;
        Logger.FINEST.log(this, "{0} of {1} took {2}ms", new Object[]{type, request, Long.valueOf(time)});
        
        // check if the control responses were properly set
        processControlResponses(response, request.getControls(), controls);
        
        return response;
    }
    
    /**
     * Executes a {@link Request.Type#SEARCH} operation
     */
    private DirectoryResponse search(SearchRequest searchRequest) throws Exception {
        // merge the service controls with the search specific controls
        DirectoryControls cc = this.controls.merge(searchRequest.getDirectoryControls());
        
        // Scope codes are 0 for base object, 1 for single level and 2 for whole subtree. Any other
        // value is logged and falls back to whole subtree.
        SearchScope scope = SearchScope.WHOLE_SUBTREE;
        switch (searchRequest.getScope()) {
            case SearchControls.ONELEVEL_SCOPE:
                scope = SearchScope.SINGLE_LEVEL;
                break;
            case SearchControls.OBJECT_SCOPE:
                scope = SearchScope.BASE_OBJECT;
                break;
            case SearchControls.SUBTREE_SCOPE:
                scope = SearchScope.WHOLE_SUBTREE;
                break;
            default:
                Logger.FINE.log(this, "Unknown search scope {0}", Integer.valueOf(searchRequest.getScope()));
                break;
        }
        
        org.opends.sdk.requests.SearchRequest sr =
                Requests.newSearchRequest(searchRequest.getBaseDN(), scope, searchRequest.getFilter(),
                    searchRequest.getAttrs());
        
        // add any controls to this
        for (LdapControl ctrl : searchRequest.getControls()) {
            sr.addControl(new OpenDSControlWrapper(ctrl));
        }
        
        // The timeout value is passed on as the search time limit, and the log reports it in
        // seconds.
        if (cc.contains("service.OPERATION_TIMEOUT")) {
            int timeLimit = cc.getNumberValue("service.OPERATION_TIMEOUT", 0).intValue();
            sr.setTimeLimit(timeLimit);
            Logger.FINEST.log(this, "Time Limit: {0} seconds", Integer.valueOf(timeLimit));
        }
        
        // A count limit of 0 places no limit on the size, which is the same as leaving the key
        // unset.
        if (cc.contains("search.COUNT_LIMIT")) {
            int countLimit = cc.getNumberValue("search.COUNT_LIMIT", 0).intValue();
            Logger.FINEST.log(this, "Count Limit: {0}", Integer.valueOf(countLimit));
            sr.setSizeLimit(countLimit);
        } else {
            // no size limit
            sr.setSizeLimit(0);
        }
        
        AsyncSearchResults results = new AsyncSearchResults();
        // Entries go into the results queue through the reader set here. The response holds this
        // results object under "result.SEARCH" instead of a finished list of entries.
        results.setEntryReader(connection.search(sr, results.getResultsQueue()));
        
        DirectoryResponse response = new DirectoryResponse(cc);
        response.addResultData("result.SEARCH", results);
        
        return response;
    }
    
    /**
     * Executes a {@link Request.Type#COMPARE} operation.  A failed compare returns
     * the LDAP result code, a mismatch returns -1.
     */
    private DirectoryResponse compare(CompareRequest compareRequest) throws Exception {
        org.opends.sdk.requests.CompareRequest cr = Requests.newCompareRequest(compareRequest.getDN(),
                compareRequest.getAttributeName(), compareRequest.getAttributeValue());
        CompareResult result = connection.compare(cr);
        this.controlResponses = result.getControls();
        // An unsuccessful compare returns the LDAP result code, while a successful compare that
        // does not match returns -1. Only a match gives a default response.
        if (!result.isSuccess()) {
            Logger.FINE.log(this, "Failed to compare {0} for {1} [code:{2}]",
                    new Object[]{compareRequest.getAttributeName(), compareRequest.getDN(), result.getResultCode()});
            return new DirectoryResponse(result.getResultCode().intValue(), controls);
        }
        if (!result.matched()) {
            Logger.FINE.log(this, "Did NOT match {0} of {1}",
                    new Object[]{compareRequest.getAttributeName(), compareRequest.getDN()});
            return new DirectoryResponse(-1, controls);
        }
        Logger.FINEST.log(this, "Matched {0} of {1}",
                new Object[]{compareRequest.getAttributeName(), compareRequest.getDN()});
        return new DirectoryResponse(controls);
    }
    
    /**
     * Executes a {@link Request.Type#LOOKUP} operation
     */
    private DirectoryResponse lookup(LookupRequest lookupRequest) throws Exception {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    /**
     * Executes a {@link Request.Type#DELETE} operation
     */
    private DirectoryResponse delete(DeleteRequest deleteRequest) throws Exception {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    /**
     * Executes a {@link Request.Type#ADD} operation
     */
    private DirectoryResponse add(AddRequest addRequest) throws Exception {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    /**
     * Executes a {@link Request.Type#MODIFY} operation
     */
    private DirectoryResponse modify(ModifyRequest modifyRequest) throws Exception {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    /**
     * Executes a {@link Request.Type#EXTENDED} operation
     */
    private DirectoryResponse extendedOperation(LdapExtendedOperation extendedRequest) throws Exception {
        throw new UnsupportedOperationException("Not implemented");
    }
    
    /**
     * Tests connection parameters given as {@link com.sun.directoryservices.control.DirectoryControls}.
     * Currently a no-op.
     */
    public void testConnection(DirectoryControls testControls) throws Exception {
    }
    
    /**
     * Perform any post-processing needed for the {@link LdapControl} implementations
     */
    public void processControlResponses(DirectoryResponse response, LdapControl[] requestControls, DirectoryControls controls) throws Exception {
        Logger.FINE.log(this, "Processing control responses {0}", requestControls);
        // Nothing is done unless a bind has stored response controls and the request has controls
        // of its own.
        if (controlResponses == null || requestControls == null) {
            Logger.FINEST.log(this, "Skipping process of LDAP control responses : {0} / {1} ", 
                    new Object[]{controlResponses, requestControls});
            return;
        }
        // Each response control goes to the first request control that claims its OID. If a
        // control throws UnsupportedOperationException, the next candidate is tried. A null result
        // from the handler adds nothing to the response.
        for (Control respCtrl : controlResponses) {            
            DirectoryResponse ldapControlResponse = null;
            String responseId = null;
            for (LdapControl ctrl : requestControls) { 
                if (ctrl != null && ctrl.isResponseSupported(respCtrl.getOID())) {
                    try {
                        responseId = ctrl.getResponseID();
                        ldapControlResponse = ctrl.handleResponse(respCtrl, controls);
                        break;
                    } catch (UnsupportedOperationException e) {
                        Logger.FINER.log(this, "Unable to handle response for control {0}",
                                new Object[]{ctrl.getID()});
                    }
                }   
            }
            if (ldapControlResponse != null) {
                response.addResponse(responseId, ldapControlResponse);
            }
        }
    }    
}
