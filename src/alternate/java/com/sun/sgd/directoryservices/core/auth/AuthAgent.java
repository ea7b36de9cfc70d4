package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.service.ServiceURI;

import javax.naming.NamingException;

/**
 * AuthAgents are responsible for associating a {@link Credential} with an entry in
 * the directory, and validating credentials for that entry.
 */
public abstract class AuthAgent {

    // Special scheme property for selecting which type of Authagent to use.
    public static final String AUTH_METHOD = "AUTH_METHOD";

    // Known values for auth methods
    public static final String AUTH_BIND = "bind";
    /**
     * Each concrete agent's getAuthMode returns one of these values.
     */
    public static final String AUTH_KERBEROS = "kerb";
    public static final String AUTH_CERTIFICATE = "cert";
    public static final String AUTH_PERMISSIVE = "permissive";

    // Name of the control that overrides the AUTH_METHOD property
    public static final String AUTH_MODE_OVERRIDE = "core.auth.MODE_OVERRIDE";

    // Name of the system response property for holding result credentials
    public static final String AUTH_CREDENTIAL = "core.auth.AUTH_CREDENTIAL";

    // Default variable identifier string
    public static final String FILTER_VARIABLE_IDENTIFIER = "$";

    /**
     * Set once by the constructor; every directory search, bind and password update goes through
     * it.
     */
    protected UserManager userManager;

    /**
     * Creates an authentication agent that will use the specified userManager
     * to perform the necessary actions.
     *
     * @param userManager The user manager we are using.
     */
    public AuthAgent(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Attempt to verify the specified user.  If the user is found, the directory response
     * should contain a <code>result.AUTH_DN</code> property with the distinguished name of the user.
     *
     * @param credential The Credential object representing the user credentials to verify
     * @param controls Controls that will be used while searching for and validating credentials.
     * @return The valid DirectoryResponse.
     * @throws NamingException If the user was incorrect or not found.
     */
    public abstract DirectoryResponse authenticate(Credential credential, DirectoryControls controls) throws NamingException;

    public abstract String getAuthMode();

    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * Service-level controls, fetched from the service on every call rather than cached.
     */
    public DirectoryControls getControls() throws DirectoryServiceException {
        return userManager.getService().getControls();
    }

    /**
     * Acts only when auth.PASSWORD_CHANGE_REQUIRED is set, and otherwise returns null. When it
     * acts, it either returns the successful update response or throws PasswordUpdateException:
     * when the credential has no new password, or when the update fails.
     */
    protected DirectoryResponse passwordChangeIfRequired(Credential credential, DirectoryControls controls) throws DirectoryServiceException {
        DirectoryResponse response = null;
        if (controls.isSet("auth.PASSWORD_CHANGE_REQUIRED")) {
            if (credential.getNewPassword() == null) {
                DirectoryResponse incompleteResponse = new DirectoryResponse(314, controls);
                throw new PasswordUpdateException(incompleteResponse, credential, null, "New password missing from Credential");
            } else {
                // copy the service's password update mode into the controls if none was given
                if (!controls.contains("auth.PASSWORD_UPDATE_MODE") && getControls().contains("auth.PASSWORD_UPDATE_MODE"))
                    controls.add("auth.PASSWORD_UPDATE_MODE", getControls().getValue("auth.PASSWORD_UPDATE_MODE", 0));
                response = userManager.updatePassword(credential, controls);

                // password update unsuccessful
                if (!response.isSuccess()) {
                    throw new PasswordUpdateException(response, credential, null, "Update failed.");

                    // password update succeeded; promote newPassword
                } else {
                    // Promoted only after a successful update, so a failed update leaves the
                    // credential with its old password.
                    credential.promoteNewPassword();
                }
            }
        }
        return response;
    }

    /**
     * Return the authentication mode that should be used based on the default schemes and
     * any controls that are passed in.  The Controls can provide a
     * {@code core.auth.MODE_OVERRIDE} property to override the default based on the
     * request URI, and they can also override the property that is used to determine auth mode from the scheme.
     *
     * @param uri      The URI of the service being connected to.
     * @param controls Any controls passed in by the caller.
     * @return An auth mode.  Note that there is no validation of the auth mode.
     * @throws DirectoryServiceException If controls cannot be loaded from default schemes.
     */
    public static String getAuthModeForScheme(ServiceURI uri, DirectoryControls controls) throws DirectoryServiceException {

        // Merging the default schemes first lets the scheme property lookup below resolve even
        // when the caller supplies no scheme entries.
        controls = Connection.getDefaultSchemes().merge(controls);
        String scheme = uri.getScheme();
        String authMode;
        // Precedence is the override control, then the URI's auth method, then the
        // scheme.<scheme>.AUTH_METHOD property. An override set to an empty string skips the URI
        // method and goes straight to the scheme property.
        if (controls.contains(AUTH_MODE_OVERRIDE)) {
            authMode = controls.getStringValue(AUTH_MODE_OVERRIDE, 0);
        } else {
            authMode = uri.getAuthMethod();
        }
        if (authMode == null || authMode.length() == 0) {
            authMode = controls.getStringValue("scheme." + scheme + "." + AUTH_METHOD, 0);
        }

        // May be null or a name no agent handles; callers get no validation here.
        return authMode;
    }
}
