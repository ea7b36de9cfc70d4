package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.auth.AmbiguousLoginException;
import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.auth.AuthAgent;
import com.sun.sgd.directoryservices.core.auth.AuthType;
import com.sun.sgd.directoryservices.core.auth.password.PasswordUpdateType;
import com.sun.sgd.directoryservices.core.auth.password.PasswordUpdater;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.error.ErrorHandler;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.ModificationItem;

/**
 * <code>UserManager</code> is an abstract superclass for operations
 * involving user or user-related objects, such as user update, user
 * authentication, home directory management etc. Subclasses should implement a 
 * suitable search scheme to locate a user using a {@link Credential}, as well
 * as specify any additional modification items for user updates.
 *
 * The base class provides common utility operations for subclasses.
 *
 */
public abstract class UserManager {

    public static final String USER_MANAGER = "core.auth.USER_MANAGER";
    public static final String ERROR_MAP_ID = "usermanager";
    public static final String FILTER_VAR_IDENTIFIER = "auth.FILTER_VAR_IDENTIFIER";
    public static final String FILTER_VAR_TERMINATOR = "auth.FILTER_VAR_TERMINATOR";
    protected GenericDirectoryService parentService;
    protected AuthAgent authAgent;

    /**
     * Creates a <code>UserManager</code> with the specified parent service
     * and initializes its <code>AuthAgent</code> using empty
     * <code>DirectoryControls</code>.
     *
     * @param parentService
     *        the parent directory service to use during operations
     *
     * @throws DirectoryServiceException
     *         if the <code>AuthAgent</code> creation fails for any reason 
     *
     * @see AuthAgent
     * @see AuthType
     */
    public UserManager(GenericDirectoryService parentService)
	    throws DirectoryServiceException {
	this.parentService = parentService;
        // initAuthAgent runs from the superclass constructor, before any subclass field
        // initializers. AuthType.create therefore receives this while subclass fields still hold
        // their default values.
        initAuthAgent(new DirectoryControls());
    }

    /**
     * Initializes an AuthAgent for subsequent authentication operations.
     *
     * @param controls
     *        the directory controls determining the appropriate auth agent
     */
    protected void initAuthAgent(DirectoryControls controls) 
            throws DirectoryServiceException {

        try {
            authAgent = AuthType.create(this, controls);
        } catch (Exception e) {
            // Any failure, checked or not, is logged and converted by getAPIException, so callers
            // only ever see a DirectoryServiceException.
            Logger.throwing(this, "Failed to create AuthAgent for {0} : {1}", 
                new Object[]{parentService, e});
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }

    /**
     * Returns a <code>Collection</code> of user object strings corresponding
     * to the specified credential. Subclasses should implement a valid scheme 
     * to search for the user objects corresponding to the credential.
     *
     * Multiple objects may be returned to avoid selecting an object randomly
     * in case of collisions. The collection may be empty, if the credential
     * does not correspond to any user object.
     *
     * @param credential
     *        the <code>Credential</code> to locate a user object with
     *
     * @param controls
     *        the <code>DirectoryControls</code> overriding any default
     *
     * @return a <code>Collection</code> of user object strings corresponding
     *         to the specified credential
     *
     * @throws DirectoryServiceException
     *         If the search for the user object failed for any reason
     */
    public abstract Collection<String> findUserObjects(Credential credential, 
            DirectoryControls controls) throws DirectoryServiceException;

    /**
     * Returns a list of modification items to update a user's password,
     * using the credential to populate data elements if required. 
     *
     * May return null if no password update is necessary. Subclasses should
     * modify attribute values within the credential as required to generate 
     * the modification items.
     *
     * @param credential
     *        the <code>Credential</code> to update the password for
     *
     * @return the <code>ModificationItem[]</code> array for updating the user
     *         password, or <code>null</code> if password update is impossible
     *
     * @throws DirectoryServiceException
     *         if the array creation fails for any reason
     */
    public abstract ModificationItem[] getPasswordModificationItems(
            Credential credential) throws DirectoryServiceException;

    /**
     * Returns a resource identifier for this <code>UserManager</code>,
     * generally the scheme and address of the live directory server being
     * invoked with (e.g.) <em>ldap:ldap.example:389</em>.
     */
    public abstract String getResourceId();

    /** 
     * Returns the <code>AuthAgent</code> currently associated with this
     * <code>UserManager</code>.
     */
    public AuthAgent getAuthAgent() {
        return authAgent;
    }

    /** 
     * Returns the <code>GenericDirectoryService</code> instance currently
     * associated with this <code>UserManager</code>.
     */
    public GenericDirectoryService getService() {
        return parentService;
    }

    /**
     * Returns a valid user object name for the specified credential
     * Returns <i>null</i> if no valid object can be found.
     *
     * @param credential
     *        the <code>Credential</code> to locate a user object with
     *
     * @param controls
     *        the <code>DirectoryControls</code> to override any defaults
     *
     * @return the DN of the located user object, or <code>null</code> if 
     *         the user object was not found
     *
     * @throws NamingException
     *         If the search for the user object failed for any reason
     *
     * @see #findUserObjects(Credential, DirectoryControls)
     */
    public final String findUserObject(Credential credential, 
	    DirectoryControls controls) throws NamingException {

	String result = null;

	// A DN-identified credential that cannot be found yields null, while a searched credential
	// with no match throws NameNotFoundException. Callers must handle both outcomes.
	if (credential.hasDN()) {
	    // do a lookup instead of a search for a DN-identified user
	    result = credential.getDistinguishedName();
	    try {
		DirectoryResponse dr = getService().lookup(result,
		    new String[0], controls);

		// if lookup failed, return null instead of throwing namenotfound
		if (!dr.isSuccess()) {
		    Logger.FINE.log(this, "Lookup failed for user object {0} : {1}",
			new Object[]{result, dr});
		    result = null;
		}
	    } catch (NameNotFoundException ne) {
		Logger.FINE.log(this, "Not found user object for DN {0}", result);
		result = null;
	    }
	} else {
	    // no DN, so search for the object
	    Collection r = findUserObjects(credential, controls);
	    if (r.isEmpty()) {
		throw new NameNotFoundException("User object not found",
		        null, credential.toString());
	    } else if (r.size() == 1) {
		result = (String)r.iterator().next();
	    } else {
		// The base disambiguateUsers returns null for more than one element. Unless a subclass
		// overrides it, multiple matches always end in an AmbiguousLoginException here.
		result = disambiguateUsers(credential, r, controls);
		if (result == null) {
		    throw getAmbiguousLoginException(r, credential, controls);
		}
	    }
	}

	return result;
    }

    /**
     * Returns a new <code>Connection</code> authenticated as the specified
     * <code>Credential</code>. 
     *
     * @param credential
     *        the <code>Credential</code> to authenticate with
     *
     * @param controls
     *        the <code>DirectoryControls</code> to override any defaults
     *
     * @return the <code>Connection</code> generated for the credential
     *
     * @throws DirectoryServiceException
     *         if the connection attempt fails for any reason
     */
    public final Connection createConnectionAs(Credential credential,
            DirectoryControls controls) throws DirectoryServiceException {

        // The credential is added to a new DirectoryControls built from controls, not to controls
        // itself.
        DirectoryControls directoryControls = new DirectoryControls(controls);
        directoryControls.add(
            "service.AUTHENTICATION_CREDENTIALS", credential);

        return parentService.getConnector().createConnection(directoryControls);
    }

    /**
     * Authenticates a credential by binding to the directory. 
     *
     * @param credential
     *        the <code>Credential</code> to authenticate
     *
     * @param controls
     *        the </code>DirectoryControls</code> to override defaults
     *
     * @return the <code>DirectoryResponse</code> packing a status code
     *         and any other operation specific response data
     *
     * @throws DirectoryServiceException
     *         if the connection attempt fails for any reason
     *
     * @see AuthAgent#authenticate(Credential, DirectoryControls)
     */
    public DirectoryResponse authenticate(Credential credential,
            DirectoryControls controls) throws NamingException {

        // must override global control, if any, before operation
        DirectoryControls serviceControls = parentService.getControls(controls);
        // prepareCredential receives the caller's controls and merges them with the service
        // controls itself. It runs before either agent is invoked, so the credential already
        // carries the domain system attribute.
        prepareCredential(credential, controls);
        DirectoryResponse result = null;
        // check control whether to use the existing auth agent or one of the
        // pre-registered override modes, if any
        if (serviceControls.contains("core.auth.MODE_OVERRIDE")) {
            String amo = serviceControls.getStringValue("core.auth.MODE_OVERRIDE",0);
            Logger.FINER.log(this, "Using overridden auth mode {0}", amo);
            try {
                // With the override control, a fresh AuthAgent is created from the merged controls
                // on every call, and the one built in the constructor is bypassed. The catch
                // covers both the creation and the authenticate call.
                result = AuthType.create(this, serviceControls).authenticate(
                    credential, serviceControls);
            } catch (Exception e) {
                DirectoryServiceException e2 = DirectoryServiceUtils.getAPIException(e);
                // A response with code 201 is attached only when the caught exception was
                // converted into a different object. An exception already of the API type keeps
                // its own response.
                if (e2 != e)
                    e2.setDirectoryResponse(new DirectoryResponse(
                        201, controls));
                Logger.throwing(this, "Failed to create override AuthAgent {0} : {1}", 
                    new Object[]{amo, e2});
                throw e2;
            }
        } else {
            result = authAgent.authenticate(credential, serviceControls);
        }

        return result;
    }

    /**
     * Updates a credential's password. The credential must be successfully
     * authenticated before an operation to update its password.
     *
     * @param credential
     *        the <code>Credential</code> to update the password of
     *
     * @param controls
     *        the <code>DirectoryControls</code> to override defaults
     *
     * @return the <code>DirectoryResponse</code> representing the result of 
     *         the password update attempt
     *
     * @throws DirectoryServiceException
     *         if the operation fails
     */
    public DirectoryResponse updatePassword(Credential credential,
            DirectoryControls controls) throws DirectoryServiceException {

        PasswordUpdater pu = getPasswordUpdater(controls);
        prepareCredential(credential, controls);
        DirectoryResponse dr = pu.updatePassword(credential, controls);
        if (dr.isSuccess()) {
            Logger.FINER.log(this, "Password update successful for {0}, promoting new password", 
                credential);
            // promoteNewPassword is called only when the directory reports success; a failed
            // update just logs and returns the response.
            credential.promoteNewPassword();
        } else {
            Logger.FINE.log(this, "Password update failed for {0} : {1}", 
                new Object[]{credential, dr});
        }
        return dr;
    }

    /**
     * Returns the domain value for the specified credential, determined
     * using the specified directory controls.
     *
     * @param credential
     *        the <code>Credential</code> to determine the domain for
     *
     * @param controls
     *        the <code>DirectoryControls</code> providing configuration values
     *
     * @return the determined domain, may be <code>null</code>
     *
     * @throws DirectoryServiceException
     *         if the domain determination fails for any reason
     */
    public String getUserDomain(Credential credential, 
            DirectoryControls controls) throws DirectoryServiceException {

        // must override global control, if any, before operation
        controls = parentService.getControls(controls);
        String domain = credential.getDomain();
        // A null or empty domain takes auth.USER_DEFAULT_DOMAIN instead. If that is also unset,
        // the result stays null or empty.
        if (domain == null || domain.length() == 0) {
            String defDom = controls.getStringValue(
                "auth.USER_DEFAULT_DOMAIN", 0);

            if (defDom != null && defDom.length() > 0) {
                domain = defDom;
            } else {
                Logger.FINE.log(this, "No default domain for {0}", credential);
            }
        } else {
            // dont append USER_BASE_DOMAIN if the domain system attribute is
            // already set or the domain already ends with the base domain,
            // to allow for non-matching user objects
            // for e.g.: a.b and a.b.otherdomain.com
            if (!credential.containsSystemAttribute("domain")) {
                String baseDom = controls.getStringValue(
                        "auth.USER_BASE_DOMAIN", 0);
                if (baseDom != null && baseDom.length() > 0
                        && !domain.matches("(?i)(.*\\.)?" + Pattern.quote(baseDom))) {
                    domain += "." + baseDom;
                }
            }
        }

        return domain;
    }

    /**
     * Returns a valid user object corresponding to the credential from 
     * user names in the specified <code>Collection<code>. Returns <i>null<i> 
     * if no valid object can be found. Subclasses must implement a valid
     * scheme to generate user object names from the <code>Credential</code>
     * and confirm whether the names correspond to valid user objects.
     *
     * Subclasses must implement appropriate semantics and schema-specific
     * algorithms to locate the user object in case of ambiguity.
     *
     * @param credential
     *        the <code>Credential</code> to locate a user object with
     *
     * @param userObjects
     *        the <code>Collection</code> of user objects to determine the
     *        valid object from
     * 
     * @param controls
     *        the <code>DirectoryControls</code> overriding any defaults
     *
     * @return the disambiguated user object, or <code>null</code> if no valid
     *         object could be determined
     *
     * @throws NamingException
     *         If the search for the user object failed for any reason
     */
    public String disambiguateUsers(Credential credential, 
            Collection<String> userObjects, DirectoryControls controls) 
            throws NamingException {

        // Only a single candidate is accepted. More than one yields null, which findUserObject
        // turns into an AmbiguousLoginException.
        if (userObjects.size() == 1) {
            return userObjects.iterator().next();
        } else {
            Logger.FINE.log(this, "Cannot disambiguate {0} with {1}", new Object[]{credential, this});
            return null;
        }
    }

    /**
     * Returns an appropriate <code>AmbiguousLoginException</code>,
     * counting unique value of attributes from the specified user objects to
     * determine the appropriate error message to return. Performs a search
     * on the user objects itself by default.
     *
     * Subclasses that already have queried values for the unique attributes
     * in their user objects should provide their own implementation, to 
     * prevent unnecessary lookups.
     *
     * @param userObjects
     *        the set of user objects to retrieve unqiue attributes for
     * 
     * @param credential
     *        the <code>Credential</code> used to locate the objects
     * 
     * @param controls
     *        the <code>DirectoryControls</code> to override any defaults
     *
     * @return the <code>AmbiguousLoginException</code> to be thrown
     *
     * @throws NamingException
     *         if an error occurs during processing
     */
    public AmbiguousLoginException getAmbiguousLoginException(
            Collection<String> userObjects, Credential credential,
            DirectoryControls controls) throws NamingException {

        String[] uniqueAttributes = 
                controls.getStringValues("auth.UNIQUE_USER_ATTRIBUTES");
        // fetch the unique attributes of each user object once here
        HashMap<String, Attributes> userEntries = 
                new HashMap<String, Attributes>();
        // There is one lookup per user object, fetching only the unique-user attributes. The
        // static overload then works on these results without further directory access.
        for (String udn : userObjects) {
            userEntries.put(udn, (Attributes)parentService.lookup(udn, uniqueAttributes, controls)
                    .getResultData("result.LOOKUP"));
        }

        return getAmbiguousLoginException(userEntries, credential, controls);
    }

    /**
     * Returns an appropriate <code>AmbiguousLoginException</code>,
     * counting unique value of attributes specified in a pre-filled 
     * <code>HashMap</code> mapping user object names to their attributes.
     *
     * @param userEntries
     *        the <code>HashMap</code> containing user object-attribute mappings
     * 
     * @param credential
     *        the <code>Credential</code> used to locate the objects
     * 
     * @param controls
     *        the <code>DirectoryControls</code> determining query attributes
     *
     * @return the <code>AmbiguousLoginException</code> to be thrown
     *
     * @throws DirectoryServiceException
     *         if an error occurs during processing
     */
    public static AmbiguousLoginException getAmbiguousLoginException(
            HashMap<String, Attributes> userEntries, Credential credential,
            DirectoryControls controls) throws DirectoryServiceException {

        String[] uniqueAttributes = 
                controls.getStringValues("auth.UNIQUE_USER_ATTRIBUTES");
        boolean supportsMultiple = controls.isSet(
                "auth.RETRIEVE_ALL_DISAMBIG_ATTRS");
        // count unique values of each attribute to determine which ones
        // to use for disambiguating the login error
        ArrayList<String> aeList = new ArrayList<String>();
        // Attributes are tried in the order of auth.UNIQUE_USER_ATTRIBUTES. Without
        // auth.RETRIEVE_ALL_DISAMBIG_ATTRS the result is the first attribute that either separates
        // all objects or shows at least two values. If none differs, or all are already in the
        // credential, the exception carries an empty array.
        for (String attrName : uniqueAttributes) {
            // dont add to list if credential already has the attribute
            // since this attribute works for disambiguation, although it
            // did fail the login due to another error
            if (credential.containsAttribute(attrName)) {
                continue;
            }

            HashSet<String> uniqueValues = new HashSet<String>();
            for (Map.Entry<String, Attributes> entry : userEntries.entrySet()) {
                try {                    
                    Attributes userEntry = entry.getValue();
                    Attribute attribute = userEntry.get(attrName);
                    // Only the first value of each attribute counts. Objects lacking the attribute
                    // all collapse into the single value "", so two such objects count once. An
                    // entry whose read fails adds nothing, which keeps the set below
                    // userEntries.size().
                    uniqueValues.add((attribute != null && attribute.size() > 0) 
                                                    ? attribute.get().toString() : "");
                } catch (NamingException ne) {
                    Logger.FINER.log(UserManager.class, 
                            "Failed to add {0} to disamb attrs : {1}", 
                            new Object[]{entry.getKey(), ne});
                }
            }

            // When every object yields a distinct value, this one attribute alone tells all of
            // them apart. It replaces anything gathered so far and the scan stops. For three
            // objects with values 1, 2 and 3 the set holds 3 entries, equal to userEntries.size(). With
            // an empty map both sizes are 0, so the first attribute the credential lacks is
            // chosen.
            if (uniqueValues.size() == userEntries.size()) {
                aeList.clear();
                aeList.add(attrName);
                break;
            } else if (uniqueValues.size() > 1) {
                aeList.add(attrName);
                if (!supportsMultiple) {
                    break;
                }
            }
        }

        return new AmbiguousLoginException( 
                aeList.toArray(new String[aeList.size()]), 
                new DirectoryResponse(208, controls), credential);
    }

    /**
     * Returns a valid search filter from the specified initial filter,
     * parsing it using the variable identifier and terminator configured
     * under <code>FILTER_VAR_IDENTIFIER</code> and
     * <code>FILTER_VAR_TERMINATOR</code> in the parent service controls.
     *
     * @param baseFilter
     *        the initial base filter to process
     *
     * @param credential
     *        the <code>Credential</code> used to locate the objects
     *
     * @param controls
     *        the <code>DirectoryControls</code> to override any defaults
     *
     * @return the parsed filter corresponding to the credential
     *
     * @throws NamingException
     *         If the search filter could not be parsed for any reason
     */
    public String getSearchFilter(String baseFilter, 
            Credential credential, DirectoryControls controls) 
            throws NamingException {

        // Identifier and terminator come from the service-wide controls, not from the controls
        // argument, so a per-call override cannot change them. auth.IGNORED_ID_ATTRIBUTES below
        // does come from the argument.
        String filterVarId = parentService.getControls(
            ).getStringValue(FILTER_VAR_IDENTIFIER, 0);

        String filterVarTerm = parentService.getControls(
            ).getStringValue(FILTER_VAR_TERMINATOR, 0);

        // enclose the base user filter in brackets if it is not already an 
        // RFC-2255 compliant URL filter, since it might be evaluated as a
        // URL filter along with the additional filter for the domain form
        if (!QueryHelper.URL_FILTER_PATTERN.matcher(baseFilter).matches()) {

            // Only a missing parenthesis is added at each end, so "uid=x" becomes "(uid=x)" and an
            // already bracketed filter is unchanged. URL-form filters are left as they are.
            if (!baseFilter.startsWith("(")) {
                baseFilter = "(" + baseFilter;
            }

            if (!baseFilter.endsWith(")")) {
                baseFilter = baseFilter + ")";
            }
        }

        Logger.FINEST.log(UserManager.class, "Generating user filter {0} for {1}", 
            new Object[]{baseFilter, credential});

        // replace all variables in the filter with that in the credential
        int filterVarOffset = baseFilter.indexOf(filterVarId);
        // Every identifier must be followed later by the terminator, otherwise indexOf returns -1
        // and substring throws. For example, with identifier "${" and terminator "}",
        // "uid=${name}" first becomes "(uid=${name})". It then becomes "(uid=jdoe)" when the
        // credential's name attribute holds jdoe. A variable with no matching credential attribute
        // is left in the filter unchanged.
        while (filterVarOffset != -1) {
            String filterAttr = baseFilter.substring(
                filterVarOffset += filterVarId.length(),
                baseFilter.indexOf(filterVarTerm, filterVarOffset));

            Attribute filterAttrValue = null;
            // A system attribute, such as the domain stored by prepareCredential, takes precedence
            // over an ordinary attribute of the same name.
            if (credential.containsSystemAttribute(filterAttr)) {
                filterAttrValue = credential.getSystemAttribute(filterAttr);
            } else if (credential.containsAttribute(filterAttr)) {
                filterAttrValue = credential.getAttribute(filterAttr);
            }

            if (filterAttrValue != null && filterAttrValue.size() > 0) {
                // Values are escaped before insertion. A *, parenthesis, backslash or NUL in a
                // credential value then matches literally instead of acting as a wildcard or
                // altering the filter structure.
                String filterAttrValueStr = 
                    escapeFilterValue(filterAttrValue.get().toString());
                // replace the entire variable, including terminators and
                // identifiers from the filter
                baseFilter = baseFilter.replace(
                    filterVarId + filterAttr + filterVarTerm, 
                    filterAttrValueStr);
            }

            filterVarOffset = baseFilter.indexOf(filterVarId, filterVarOffset);
        }

        NamingEnumeration<? extends Attribute> e = credential.getAttributes();
        // generate a new filter using just the credential attributes if any
        StringBuilder addonFilter = new StringBuilder();
        // Every remaining credential attribute becomes an equality term on its first value, and
        // all terms are ANDed with the base filter. Password attributes are skipped, so they never
        // appear in the filter or in the FINEST log.
        while (e.hasMoreElements()) {
            Attribute a = e.next();
            String aid = a.getID();

            // ignore passwords and any selected attributes
            if (aid.equals("password")
                || aid.equals("newPassword")
                || aid.equals("oldPassword")
                || controls.getValuesList("auth.IGNORED_ID_ATTRIBUTES", 
                    new ArrayList<String>()).contains(aid)) {
                continue;
            }

            addonFilter.append("(").append(aid).append("=")
                .append(escapeFilterValue(String.valueOf(a.get()))).append(")");
        }

        Logger.FINEST.log(UserManager.class, 
                "Generated user filter {0} for {1}", new Object[]{baseFilter, credential});
        if (addonFilter.length() != 0) {
            Logger.FINEST.log(UserManager.class, 
                "Using addon filter {0} for {1}", new Object[]{addonFilter, credential});
            return "(&" + baseFilter + addonFilter + ")";
        } else {
            return baseFilter;
        }
    }

    /**
     * Escapes the characters that are special in an LDAP filter value
     * (RFC 4515).
     */
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Perfoms exception handling after an error occurs during the specified
     * operation. The method may choose to absorb the exception for the 
     * operation to proceed, or throw it to stop any further processing.
     *
     * @param credential
     *        the <code>Credential</code> operated upon
     * 
     * @param e
     *        the <code>Exception</code> to handle
     *
     * @throws DirectoryServiceException
     *         if exception processing indicates that the
     *         the <code>Exception</code> be thrown
     */
    public void handleException(Credential credential, Exception e) 
            throws DirectoryServiceException {

        ErrorHandler eh = new ErrorHandler(ERROR_MAP_ID, parentService.getControls());
        DirectoryControls controls = getService().getControls();
        controls.add("errorhandler.AUTH_CREDENTIAL", credential);
        ErrorHandler.RequiredAction action = eh.handleError(e, controls);
        
        // Only an AuthenticationException is rethrown, and only on QUIT. Any other exception, or
        // any other action, is absorbed so the operation continues.
        if (action == ErrorHandler.RequiredAction.QUIT
                && e instanceof AuthenticationException) {
            Logger.throwing(this, "QUIT for AuthenticationException : {0}", new Object[]{e});
            throw (AuthenticationException)e;
        }
    }

    /**
     * Prepares the credential by encoding attributes to be used in operations.
     * The domain value is stored in a system attribute of the credential.
     */
    public void prepareCredential(Credential credential, DirectoryControls controls) 
            throws DirectoryServiceException {
        
        String userDomain = getUserDomain(credential, controls);
        // The attribute is stored even when the domain is null or empty. After that, getUserDomain
        // no longer appends the base domain to a non-empty domain of this credential.
        credential.addSystemAttribute(new BasicAttribute("domain", 
            userDomain));
    }

    /**
     * Creates the appropriate <code>PasswordUpdater</code> to process a
     * password update request.
     */
    public PasswordUpdater getPasswordUpdater(DirectoryControls controls)
            throws DirectoryServiceException {

        try {
            return PasswordUpdateType.create(parentService.getControls(controls).
                getStringValue("auth.PASSWORD_UPDATE_MODE", 0), this);
        } catch (Exception e) {
            Logger.FINE.log(this, "Failed to create password updater");
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }

    /**
     * <p>
     * Returns the <code>LdapControl</code> used for getting password policy
     * information, or <i>null</i> if no such control is used by this manager.
     * </p>
     */
    public LdapControl getPasswordPolicyControl() {
        return null;
    }
}
