package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.auth.AmbiguousLoginException;
import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.auth.AuthAgent;
import com.sun.sgd.directoryservices.core.auth.AuthType;
import com.sun.sgd.directoryservices.core.auth.password.PasswordUpdateType;
import com.sun.sgd.directoryservices.core.auth.password.PasswordUpdater;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.connect.ConnectionType;
import com.sun.sgd.directoryservices.core.error.ErrorHandler;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.ModificationItem;

/**
 * implementation specific class for operations such as user lookup,
 * finding out the user domain, etc.
 * subclasses capture the nuances of a particular directory.
 */
public abstract class UserManager {

    /**
     * control key used to specify the user manager impl
     */
    public static final String USER_MANAGER = "core.auth.USER_MANAGER";

    /**
     * usermanager specific error handling map id
     */
    public static final String ERROR_MAP_ID = "usermanager";

    /**
     * identifies the marker for variable filter attributes
     */
    public static final String FILTER_VAR_IDENTIFIER =
            "auth.FILTER_VAR_IDENTIFIER";

    /**
     * identifies the marker for variable filter attributes
     */
    public static final String FILTER_VAR_TERMINATOR =
            "auth.FILTER_VAR_TERMINATOR";

    /**
     * handle to parent directory service
     */
    protected GenericDirectoryService parentService;

    /**
     * authagent instance for auth operations
     */
    protected AuthAgent authAgent;

    /**
     * handler for usermanager specific error conditions
     */
    private ErrorHandler errorHandler;

    /**
     * the starting marker for identifying variable filter attributes
     */
    private String varIdentifier = null;

    /**
     * the ending marker for identifying variable filter attributes
     */
    private String varTerminator = null;

    /**
     * subclasses must implement this constructor
     */
    public UserManager(GenericDirectoryService service)
            throws DirectoryServiceException {

        // Assigned before AuthType.create receives this below, so the half-built manager already
        // returns its service from getService() during that call.
        this.parentService = service;

        //instantiate AuthAgent for this directory service instance
        try {
            // The agent is built from an empty DirectoryControls, not the service controls. Any
            // failure aborts construction as an API exception, and the error handler and filter
            // markers below are then never set.
            this.authAgent = AuthType.create(this,
                    new DirectoryControls());
        } catch (Exception ex) {
            Logger.throwing(this, "Failed to create AuthAgent for {0} : {1}",
                    new Object[]{this.parentService, ex});
            throw DirectoryServiceUtils.getAPIException(ex);
        }

        // The two markers delimit variables in the filter templates that getSearchFilter fills in;
        // only the first configured value of each is used.
        this.errorHandler = new ErrorHandler(
                ERROR_MAP_ID, this.parentService.getControls());
        //get variable markers
        varIdentifier = this.parentService.getControls()
                .getStringValue(FILTER_VAR_IDENTIFIER, 0);
        varTerminator = this.parentService.getControls()
                .getStringValue(FILTER_VAR_TERMINATOR, 0);

    }

    /**
     * looks up DNs for objects that match the specified Credentials
     *
     * @return List of String containing DNs, the List should contain
     * atleast 1 entry for the credentials to be considered valid. 0 results
     * imply user not found, more than 1 means credentials not unique
     */
    public abstract Collection<String> findUserObjects(Credential creds,
            DirectoryControls controls)
            throws DirectoryServiceException;

    /**
     * gets the ModificationItems to be used to update the password
     *
     * @return ModificationItem[] to update password
     */
    public abstract ModificationItem[]
            getPasswordModificationItems(Credential creds)
            throws DirectoryServiceException;

    /**
     * returns the AuthAgent for this dir service
     *
     * @return AuthAgent to be used for auth ops
     */
    public AuthAgent getAuthAgent() {
        return this.authAgent;
    }

    /**
     * gets the DirectoryService associated with this UserManager
     *
     * @return DirectoryService associated with this UserManager
     */
    public GenericDirectoryService getService() {
        return this.parentService;
    }

    /**
     * helper method to find user object for the specified credentials
     *
     * @param creds
     * Credentials to use
     * @param controls
     * DirectoryControls to use
     *
     * @return the DN associated with the creds, null if not found
     * @throws NamingException
     * if lookup fails for any exception
     */
    public final String findUserObject(Credential creds,
            DirectoryControls controls)
            throws NamingException {

        //if DN is valid already, just return that
        if (creds.hasDN()) {
            // A DN already in the Credential is only checked for existence, since the lookup asks
            // for no attributes. Unlike the search path below, a failed or missing lookup yields
            // null instead of an exception.
            String dn = creds.getDistinguishedName();
            try {
                DirectoryResponse lookupDirRes =
                        getService().lookup(dn, new String[0], controls);

                if (!lookupDirRes.isSuccess()) {
                    Logger.FINE.log(this,
                            "Lookup failed for user object {0} : {1}",
                            new Object[]{dn, lookupDirRes});

                    dn = null;
                }
            } catch (NameNotFoundException nnfe) {
                Logger.FINE.log(this,
                        "Not found user object for DN {0}", dn);
                dn = null;
            }

            return dn;
        }

        //else look for relevant objects
        Collection<String> userDNObjs = findUserObjects(creds, controls);

        // Search path: no match throws NameNotFoundException, exactly one match is returned, and
        // two or more throw an AmbiguousLoginException naming attributes that could tell the
        // matches apart.
        String matchedDN = null;
        //0 means not found, 1 means all is okay, more implies ambiguity
        if (userDNObjs.isEmpty()) {
            throw new NameNotFoundException(
                    "User object not found",
                    null, creds.toString());
        } else if (userDNObjs.size() == 1) {
            matchedDN = userDNObjs.iterator().next();
        } else {
            // This looks up every matched DN again, so its cost grows with the number of matches.
            DirectoryServiceException dse = getAmbiguousLoginException(userDNObjs, creds, controls);

            throw dse;
        }

        return matchedDN;

    }

    /**
     * creates a connection for the specified credentials
     */
    public final Connection createConnectionAs(Credential creds,
            DirectoryControls controls)
            throws DirectoryServiceException {
        //use host:port from serviceURL with directory authentication type
        String server = this.parentService.getServiceHandler().getServer();
        //generate unique controls for connection
        DirectoryControls conControls = new DirectoryControls(controls);
        //add Credential
        conControls.add("service.AUTHENTICATION_CREDENTIALS",
                creds);

        // The protocol comes from the scheme of the service URI, evaluated with controls that
        // already carry the credential.
        String protocol = Connection.getProtocolForScheme(
                this.parentService.getServiceUri(), conControls);

        Connection connection = null;
        try {
            connection = ConnectionType.create(protocol,
                    server, conControls);
        } catch (Exception e) {
            // Any creation failure is rethrown as an API exception carrying a DirectoryResponse
            // with code 106 built from the connection controls.
            DirectoryResponse response = new DirectoryResponse(
                    106, conControls);

            DirectoryServiceException dse =
                    DirectoryServiceUtils.getAPIException(e);
            dse.setDirectoryResponse(response);

            Logger.throwing(this, "Failed to create connection to {0}:/{1} "
                    + "as {2} : {3}", new Object[]{
                        protocol, server, creds, dse
                    });

            //rethrow as API exception
            throw dse;
        }

        return connection;

    }

    /**
     * authenticates specified Credentials using specified controls
     * uses AuthAgent associated with this DS to do auth
     * resets state of Credential if required, uses others as required
     *
     * @param creds Credentials to use
     * @param controls DirectoryControls to use
     *
     * @return DirectoryResponse the DR for the auth operation
     */
    public DirectoryResponse authenticate(Credential creds,
            DirectoryControls controls)
            throws NamingException {

        // Service controls merged with the caller's. The raw controls still go to
        // prepareCredential, which in this class merges them again through getUserDomain.
        DirectoryControls dirControls =
                this.parentService.getControls(controls);

        //prepare Credential before auth
        prepareCredential(creds, controls);

        //check if override auth mode specified
        if (dirControls.contains("core.auth.MODE_OVERRIDE")) {
            // An override builds a fresh AuthAgent from the merged controls on every call; the
            // agent made in the constructor is not used.
            String mode = dirControls.getStringValue("core.auth.MODE_OVERRIDE", 0);
            Logger.FINER.log(this, "Using overridden auth mode {0}", mode);
            try {
                AuthAgent agentInUse = AuthType.create(this, dirControls);
                return agentInUse.authenticate(creds, dirControls);
            } catch (Exception ex) {
                DirectoryServiceException dse =
                        DirectoryServiceUtils.getAPIException(ex);
                // When getAPIException returns ex itself, that exception keeps its own response;
                // only a newly wrapped exception gets response code 201, built from the caller's
                // controls.
                if (dse != ex) {
                    DirectoryResponse response = new DirectoryResponse(
                            201, controls);
                    dse.setDirectoryResponse(response);
                }

                Logger.throwing(this, "Failed to create override AuthAgent {0}"
                        + " : {1}", new Object[]{mode, dse});

                throw dse;
            }
        }

        // Default path: the agent created once in the constructor, given the merged controls.
        DirectoryResponse response = this.authAgent.authenticate(creds, dirControls);

        return response;

    }

    /**
     * updates the password for specified Credentials
     *
     * @param creds Credentials to be used for specified auth credential
     * @param controls DirectoryControls to be used
     */
    public DirectoryResponse updatePassword(Credential creds,
            DirectoryControls controls)
            throws DirectoryServiceException {

        // The updater is chosen from auth.PASSWORD_UPDATE_MODE before the Credential is prepared;
        // it is null when creation failed.
        PasswordUpdater pwUpdater = getPasswordUpdater(controls);

        //prepare Credential before update password
        prepareCredential(creds, controls);

        DirectoryResponse response =
                pwUpdater.updatePassword(creds, controls);

        // The new password is promoted only after the directory accepted the update; a failed
        // update promotes nothing.
        if (response.isSuccess()) {
            Logger.FINER.log(this, "Password update successful for {0},"
                    + " promoting new password", creds);
            //promote new password which has been used successfully
            creds.promoteNewPassword();
        } else {
            Logger.FINE.log(this, "Password update failed for {0} : {1}",
                    new Object[]{creds, response});
        }

        return response;

    }

    /**
     * determines and returns the domain to be used for the specified creds
     *
     * @param creds Credentials to use
     * @param controls DirectoryControls to use
     *
     * @return String the domain that can be used for this user
     */
    public String getUserDomain(Credential creds,
            DirectoryControls controls)
            throws DirectoryServiceException {
        String userDomain = null;

        DirectoryControls dirControls =
                this.parentService.getControls(controls);

        //check if Credential specifies the domain
        userDomain = creds.getDomain();

        //if Credential does not specify domain, use default domain
        if ((userDomain == null) || (userDomain.length() == 0)) {
            // An empty Credential domain counts as absent. If the default is also missing or
            // empty, the result stays null or empty.
            String defaultDomain = dirControls.getStringValue(
                    "auth.USER_DEFAULT_DOMAIN", 0);
            if ((defaultDomain != null) && (defaultDomain.length() > 0)) {
                userDomain = defaultDomain;
            } else {
                Logger.FINE.log(this, "No default domain for {0}", creds);
            }
        } else if (!creds.containsSystemAttribute("domain")) {
            // Reached only when the Credential names a domain and has no "domain" system attribute
            // yet; once prepareCredential has added that attribute, the base domain is no longer
            // appended. Example: domain "sales" with base "example.com" gives "sales.example.com",
            // while "Sales.EXAMPLE.com" is kept as is because the suffix test ignores case.
            String baseDomain = dirControls.getStringValue(
                    "auth.USER_BASE_DOMAIN", 0);
            //if creds domain is part of baseDomain, no need to add
            if ((baseDomain != null) && (baseDomain.length() > 0)
                    && (!userDomain.matches(
                    "(?i)(.*\\.)?" + Pattern.quote(baseDomain)))) {

                userDomain += "." + baseDomain;
            }
        }

        return userDomain;
    }

    /**
     * helper method to construct ambiguous login exception
     *
     * @param userDNObjs List of String containing user DNs
     * @param creds Credential to use
     * @param controls DirectoryControls to use
     *
     * @return AmbiguousLoginException constructed using the specified args
     */
    public AmbiguousLoginException getAmbiguousLoginException(
            Collection<String> userDNObjs, Credential creds,
            DirectoryControls controls)
            throws NamingException {
        //string array for attributes to get
        String[] attributes = controls.getStringValues(
                "auth.UNIQUE_USER_ATTRIBUTES");

        //populate a map with Objects and return Attr of those
        HashMap<String, Attributes> userAttrMap =
                new HashMap<String, Attributes>();

        // One lookup per candidate DN, fetching only auth.UNIQUE_USER_ATTRIBUTES. The map is keyed
        // by DN, so a repeated DN is kept once.
        for (String userDN : userDNObjs) {
            DirectoryResponse userAttrList =
                    this.parentService.lookup(userDN, attributes, controls);
            userAttrMap.put(userDN, (Attributes) userAttrList.
                    getResultData("result.LOOKUP"));

        }

        //build the exception from the collected attributes
        AmbiguousLoginException auEx =
                UserManager.getAmbiguousLoginException(
                userAttrMap, creds, controls);

        return auEx;
    }

    /**
     * static utility method for creating the AmbiguousLoginException
     */
    public static AmbiguousLoginException getAmbiguousLoginException(
            HashMap<String, Attributes> userAttrMap, Credential creds,
            DirectoryControls controls)
            throws DirectoryServiceException {
        //get primary keys to look for
        String[] uniqueAttrs = controls.getStringValues(
                "auth.UNIQUE_USER_ATTRIBUTES");
        //check for queryAll fetch
        boolean queryAll = controls.isSet(
                "auth.RETRIEVE_ALL_DISAMBIG_ATTRS");


        //get some disambig attributes
        ArrayList<String> disambAttrs = new ArrayList<String>();
        //check which attributes don't match Credentials, and show a few of them
        for (String thisAttr : uniqueAttrs) {
            //skip attributes that are present in  Credentials already
            if (creds.containsAttribute(thisAttr)) {
                // Attributes the Credential already holds are never suggested.
                continue;
            }
            //get all the values
            Set<String> attrVals = new HashSet<String>();
            for (Map.Entry<String, Attributes> entry : userAttrMap.entrySet()) {
                try {
                    Attribute entryAttr = entry.getValue().get(thisAttr);
                    // Only the first value counts, and every entry lacking the attribute
                    // contributes "", so all such entries look alike. An entry whose read fails
                    // adds nothing, lowering the distinct count.
                    String attrVal = "";
                    if ((entryAttr != null) && entryAttr.size() > 0) {
                        attrVal = entryAttr.get().toString();
                    }
                    attrVals.add(attrVal);
                } catch (NamingException nex) {
                    //ignore
                    Logger.FINER.log(UserManager.class,
                            "Failed to add {0} to disamb attrs : {1}",
                            new Object[]{entry.getKey(), nex});
                    continue;
                }
            }

            /**
             * if every result has a distinct value for this attribute,
             * this attribute alone is enough to disambiguate
             */
            if (attrVals.size() == userAttrMap.size()) {
                // Distinct count equals entry count, so this attribute alone separates every
                // match: it replaces earlier picks and ends the scan. Example: three matches with
                // mail values a, b, c give 3 == 3. With no entries at all, 0 == 0 picks the first
                // unchecked attribute.
                disambAttrs.clear();
                disambAttrs.add(thisAttr);
                break;
            } else if (attrVals.size() > 1) {
                // Some but not all values differ (ou values x, x, y give 2 of 3), so it is kept as
                // a partial hint. Without auth.RETRIEVE_ALL_DISAMBIG_ATTRS the scan stops at the
                // first such attribute. A value shared by all entries is never kept.
                disambAttrs.add(thisAttr);
                if (!queryAll) {
                    break;
                }
            }
        }

        // The array is empty when no attribute varies across the matches; the response code is
        // 208.
        AmbiguousLoginException auEx = new AmbiguousLoginException(
                disambAttrs.toArray(new String[disambAttrs.size()]),
                new DirectoryResponse(
                208, controls), creds);
        return auEx;
    }

    /**
     * generates search filter for the specified creds,
     * and provided filter template
     */
    public String getSearchFilter(String filter, Credential creds,
            DirectoryControls controls)
            throws NamingException {
        //prepare the filter
        String userFilter = filter;
        // Wraps a bare template in parentheses so it can be joined into the AND filter below:
        // "uid=x" becomes "(uid=x)".
        if (!userFilter.startsWith("(")) {
            userFilter = "(" + userFilter;
        }
        if (!userFilter.endsWith(")")) {
            userFilter += ")";
        }

        Logger.FINEST.log(UserManager.class,
                "Generating user filter {0} for {1}",
                new Object[]{userFilter, creds});

        //replace variables
        int startPos = userFilter.indexOf(varIdentifier);
        // Each variable is the text between the identifier and terminator markers. System
        // attributes win over ordinary ones, the first value is escaped, and replace() fills every
        // occurrence of that variable at once. A variable with no value stays literal and the
        // search moves on past it. Example, with markers "<" and ">": template "uid=<user>" and
        // Credential user "jo*" give "(uid=jo\2a)".
        while (startPos != -1) {
            //get the attribute name between markers
            int attrStartPos = startPos + varIdentifier.length();
            String attr = userFilter.substring(attrStartPos,
                    userFilter.indexOf(varTerminator, attrStartPos));

            Attribute attrObject = null;
            //check system attrs first
            if (creds.containsSystemAttribute(attr)) {
                attrObject = creds.getSystemAttribute(attr);
            } else if (creds.containsAttribute(attr)) {
                attrObject = creds.getAttribute(attr);
            }
            if ((attrObject != null) && (attrObject.size() > 0)) {
                String attrVal = escapeFilterValue(attrObject.get().toString());
                userFilter = userFilter.replace(varIdentifier
                        + attr + varTerminator, attrVal);
            }

            //increment position
            startPos = userFilter.indexOf(varIdentifier, attrStartPos);
        }

        //if no Credential was present for variable, leave it in filter and let
        //match fail

        //check for some attributes in Credential, and make them part of filter
        StringBuilder addonAttrs = new StringBuilder();
        // Every remaining Credential attribute is also ANDed in as an equality term on its first
        // value, including one already substituted above: a Credential holding only user "jo" with
        // template "(uid=<user>)" yields "(&(uid=jo)(user=jo))".
        for (NamingEnumeration<? extends Attribute> me =
                creds.getAttributes(); me.hasMoreElements();) {
            Attribute attr = me.next();
            String attrID = attr.getID();

            //ignore special attributes for filter
            if (attrID.equals("password")
                    || attrID.equals("newPassword")
                    || attrID.equals("oldPassword")) {
                // Password values are never put into a search filter.
                continue;
            }

            //ignore attrs specified in controls
            if (controls.getValuesList(
                    "auth.IGNORED_ID_ATTRIBUTES",
                    new ArrayList<String>()).contains(attrID)) {
                // auth.IGNORED_ID_ATTRIBUTES lists further attribute IDs kept out of the filter;
                // the list is read again for each attribute.
                continue;
            }

            addonAttrs.append("(" + attrID + "="
                    + escapeFilterValue(String.valueOf(attr.get())) + ")");
        }

        Logger.FINEST.log(UserManager.class,
                "Generated user filter {0} for {1}",
                new Object[]{userFilter, creds});

        //if addon attrs were present, use those
        if (addonAttrs.length() != 0) {
            Logger.FINEST.log(UserManager.class,
                    "Using addon filter {0} for {1}",
                    new Object[]{addonAttrs, creds});

            // With no addon terms the template filter is returned alone.
            userFilter = "(&" + userFilter + addonAttrs.toString() + ")";
        }

        return userFilter;
    }

    /**
     * escapes the LDAP filter special characters in the specified value
     *
     * @param value String value to be placed in a filter
     *
     * @return String the escaped value
     */
    private static String escapeFilterValue(String value) {
        // LDAP filter escaping as in RFC 4515: each of \ * ( ) and NUL becomes a backslash plus
        // two hex digits. Working one character at a time means an added backslash is never
        // escaped again. Example: "a*(b)" gives "a\2a\28b\29". value must not be null.
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * handles the specified exception for specified auth Credential
     *
     * @param creds Credential to use
     * @param exception Exception to be handled
     */
    public void handleException(Credential creds,
            Exception exception)
            throws DirectoryServiceException {
        //adjust controls to add auth credential
        DirectoryControls useControls = getService().getControls();
        // The Credential is passed to the error handler through the controls under
        // errorhandler.AUTH_CREDENTIAL.
        useControls.add(
                "errorhandler.AUTH_CREDENTIAL",
                creds);

        ErrorHandler.RequiredAction action = errorHandler.handleError(exception, useControls);

        // Only a QUIT verdict on an AuthenticationException is rethrown; any other action or
        // exception type returns normally and leaves the next step to the caller.
        if (action == ErrorHandler.RequiredAction.QUIT
                && exception instanceof AuthenticationException) {
            Logger.throwing(this, "QUIT for AuthenticationException : {0}",
                    new Object[]{exception});
            throw (AuthenticationException) exception;
        }

    }

    /**
     * prepares the specified Credential for use,
     * like adding attributes, generating DN, etc.
     * subclasses can customize as need be
     * called before authentication or password operations
     *
     * @param creds Credentials to be adjusted
     * @param controls DirectoryControls to be used
     */
    public void prepareCredential(Credential creds,
            DirectoryControls controls)
            throws DirectoryServiceException {
        // The value may be null when neither the Credential nor auth.USER_DEFAULT_DOMAIN supplies
        // a domain. This system attribute stops getUserDomain from appending the base domain on
        // later calls and is the value a domain variable takes in getSearchFilter.
        Attribute userDomain = new BasicAttribute("domain",
                getUserDomain(creds, controls));
        creds.addSystemAttribute(userDomain);
    }

    /**
     * returns the PasswordUpdater to be used
     *
     * @param controls DirectoryControls to determine type
     */
    public PasswordUpdater getPasswordUpdater(DirectoryControls controls)
            throws DirectoryServiceException {

        // Any exception while merging controls or creating the updater is logged at FINE and
        // thrown as an API exception, so callers never receive null.
        PasswordUpdater pwUpdater = null;
        try {
            DirectoryControls dirControls =
                    this.parentService.getControls(controls);

            pwUpdater = PasswordUpdateType.create(dirControls
                    .getStringValue("auth.PASSWORD_UPDATE_MODE", 0),
                    this);

        } catch (Exception e) {
            Logger.FINE.log(this, "Failed to create password updater");
            throw DirectoryServiceUtils.getAPIException(e);
        }

        return pwUpdater;
    }
}
