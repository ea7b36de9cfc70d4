package com.sun.directoryservices.auth;

import com.sun.directoryservices.control.AdvancedControls;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.DirectoryServiceContext;
import com.sun.sgd.directoryservices.core.auth.password.MultiServicePasswordUpdate;
import com.sun.sgd.directoryservices.util.ResourceManager;

/**
 * Convenience API for authenticating users, updating passwords and searching for user accounts.
 */
public class LoginHelper {

    public static final String USER_ID_FILTER = "auth.USER_ID_FILTER";
    public static final String ALLOW_AUTH_WITHOUT_ID = "auth.ALLOW_AUTH_WITHOUT_ID";
    public static final String IGNORED_ID_ATTRIBUTES = "auth.IGNORED_ID_ATTRIBUTES";
    public static final String USER_BASE_DOMAIN = "auth.USER_BASE_DOMAIN";
    public static final String USER_DEFAULT_DOMAIN = "auth.USER_DEFAULT_DOMAIN";
    public static final String ATTEMPT_DISAMBIGUATION = "auth.ATTEMPT_DISAMBIGUATION";
    public static final String RETRIEVE_ALL_DISAMBIG_ATTRS = "auth.RETRIEVE_ALL_DISAMBIG_ATTRS";
    public static final String UNIQUE_USER_ATTRIBUTES = "auth.UNIQUE_USER_ATTRIBUTES";
    public static final String PASSWORD_CHANGE_REQUIRED = "auth.PASSWORD_CHANGE_REQUIRED";
    public static final String EXTRA_RESPONSE_ATTRS = "auth.EXTRA_RESPONSE_ATTRS";
    public static final String PASSWORD_UPDATE_MODE = "auth.PASSWORD_UPDATE_MODE";
    /**
     * Prefix of the resources loaded as default controls when a helper is created.
     */
    public static final String CONTROL_PREFIX = "auth";
    protected DirectoryService parent;
    protected DirectoryServiceContext serviceCtx;

    /**
     * Registers the default auth controls with the parent service's global controls.
     *
     * @throws DirectoryServiceException if the defaults cannot be loaded
     */
    public LoginHelper(DirectoryService parent) throws DirectoryServiceException {
        this.parent = parent;
        // The parent's context must be a DirectoryServiceContext, otherwise construction fails
        // with ClassCastException.
        this.serviceCtx = (DirectoryServiceContext) this.parent.getContext();

        final ResourceManager resMgr = ResourceManager.getManager(this);

        // Defaults are added to the parent's global controls rather than held by this helper.
        this.parent.getGlobalControls().addDefaults(resMgr.loadAll(CONTROL_PREFIX));
    }

    /**
     * @return parent DirectoryService object.
     */
    public DirectoryService getParent() {
        return this.parent;
    }

    /**
     * Process an authentication attempt for the given credential. 
     * 
     * @param cred Credential containing login information.
     * @return Login DirectoryResponse object.
     * @throws DirectoryServiceException if there is an issue while trying to authenticate the user
     */
    public DirectoryResponse authenticate(Credential cred) throws DirectoryServiceException {
        // No per-call controls are passed; the context decides which controls apply.
        return this.serviceCtx.authenticate(cred);
    }

    /**
     * Process an authentication attempt for the given credential. 
     * 
     * @param cred Credential containing login information.
     * @param props properties for this call
     * @return Response from login attempt.
     * @throws DirectoryServiceException if there is an issue while trying to authenticate the user
     */
    public DirectoryResponse authenticate(final Credential cred, final DirectoryControls props) 
        throws DirectoryServiceException {
        // The context receives a new instance built from props rather than the caller's object.
        final DirectoryControls controlsCopy = new DirectoryControls(props);
        
        return this.serviceCtx.authenticate(cred, controlsCopy);
    }
    
    /**
     * Update user password based on the information in the authentication credential object.
     * 
     * @param cred Credential containing password update info.
     * @return Directory response from password update.
     * @throws DirectoryServiceException if there is an issue while trying to update the user's password
     */
    public DirectoryResponse updatePassword(Credential cred) throws DirectoryServiceException {
        // Runs with an empty set of per-call controls.
        return this.updatePassword(cred, new DirectoryControls());
    }

    /**
     * Update user password based on the information in the authentication credential object.
     *
     * @param cred Credential containing password update info.
     * @param props properties for this call
     * @return Directory response from password update.
     * @throws DirectoryServiceException if there is an issue while trying to update the user's password
     */
    public DirectoryResponse updatePassword(Credential cred, DirectoryControls props)
        throws DirectoryServiceException {
        final MultiServicePasswordUpdate pwdUpdateCmd = new MultiServicePasswordUpdate(cred);
        // Dispatched as an extended operation on the parent service, not through the context that
        // authenticate uses.
        return this.parent.extendedOperation(pwdUpdateCmd, props);
    }
    
    /**
     * Searches for the user account corresponding to the credential.
     *
     * @param cred Credential containing user to search for.
     * @return Directory response containing the user account entry.
     * @throws DirectoryServiceException if there is an issue while trying to search for the user
     */    
    public DirectoryResponse searchForUser(final Credential cred)
        throws DirectoryServiceException {
        // Runs with an empty set of per-call controls.
        return this.searchForUser(cred, new DirectoryControls());
    }
    
    /**
     * Searches for the user account corresponding to the credential by authenticating in
     * permissive mode.
     *
     * @param cred Credential containing user to search for.
     * @param props properties for the search operation.
     * @return Directory response containing the user account entry.
     * @throws DirectoryServiceException if there is an issue while trying to search for the user
     */        
    public DirectoryResponse searchForUser(final Credential cred, final DirectoryControls props) 
        throws DirectoryServiceException {
        // The mode override below goes into this new instance, not into props, so the caller's
        // controls stay unchanged.
        final DirectoryControls controlsCopy = new DirectoryControls(props);
        
        // The search is an authentication run in permissive mode; the response carries the matched
        // account entry.
        controlsCopy.add(AdvancedControls.Auth.AUTH_MODE_OVERRIDES, "permissive");
        return this.authenticate(cred, controlsCopy);        
    }
}
