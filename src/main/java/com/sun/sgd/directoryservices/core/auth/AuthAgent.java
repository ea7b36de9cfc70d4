package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.DirectoryConnector;
import com.sun.sgd.directoryservices.core.service.ServiceURI;

import javax.naming.NamingException;

/**
 * Base for authentication agents: subclasses supply authenticate and getAuthMode, and share the
 * user manager and the password change step below.
 */
public abstract class AuthAgent {

    /**
     * The name of the attribute to read in order to discover the MAS for a user or connection.
     */
    public static final String AUTH_METHOD = "AUTH_METHOD";

    /**
     * The java instantiable format of the Bind authentication agent.
     */
    public static final String AUTH_BIND = "bind";

    /**
     * Do a compare operation to determine if the user provided password matched the userPassword
     * value.
     */
    public static final String AUTH_COMPARE = "compare";

    /**
     * Use the Open DS special bind control to retrieve more info.
     */
    public static final String AUTH_OPENDS_BIND = "odsbind";

    /**
     * Oracle directory specific authentication with controls support.
     */
    public static final String AUTH_OLDAPC = "oldapc";

    /**
     * Bind via a kerberos username and password.
     */
    public static final String AUTH_KERBEROS = "kerb";

    /**
     * Bind via a certificate.
     */
    public static final String AUTH_CERTIFICATE = "cert";

    /**
     * Authentication will always succeed.
     */
    public static final String AUTH_PERMISSIVE = "permissive";

    /**
     * Used to override the AUTH_METHOD attribut value
     */
    public static final String AUTH_MODE_OVERRIDE = "core.auth.MODE_OVERRIDE";
    public static final String AUTH_CREDENTIAL = "core.auth.AUTH_CREDENTIAL";
    public static final String FILTER_VARIABLE_IDENTIFIER = "$";

    protected UserManager userManager;

    /**
     * Initialize this authentication agent.
     *
     * @param userManager  the user manager instance making the call.
     */
    public AuthAgent(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Tries to authenticate the credentials against the underlying directory service.  If the
     * credentials are not authenticated an authentication failure exception is thrown otherwise a
     * sucessful response is returned.
     *
     * @param credential  the credentials to be authenticated.
     * @param controls    the request controls.
     *
     * @return the response.
     */
    public abstract DirectoryResponse authenticate(Credential credential, DirectoryControls controls)
            throws NamingException;

    public abstract String getAuthMode();

    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * Read from the user manager's service on every call; nothing is cached in this class.
     */
    public DirectoryControls getControls() throws DirectoryServiceException {
        return userManager.getService().getControls();
    }

    /**
     * Handles the password change (if needed).
     *
     * @param credential
     * @param controls
     *
     * @return the successful response or null if no work was done.
     *
     * @throws DirectoryServiceException
     */
    protected DirectoryResponse passwordChangeIfRequired(Credential credential,
            DirectoryControls controls) throws DirectoryServiceException {
        // Stays null when no password change is requested, which is how callers tell that no work
        // was done.
        DirectoryResponse response = null;

        if (controls.isSet("auth.PASSWORD_CHANGE_REQUIRED")) {
            // verify a new password to set
            if (credential.getNewPassword() == null) {
                // This response only carries code 314 into the exception; no update is attempted
                // without a new password.
                response = new DirectoryResponse(314, controls);
                throw new PasswordUpdateException(response, credential, null,
                        "New password missing from Credential");
            }

            // set a default password update mode if one has not already been set.
            if (!controls.contains("auth.PASSWORD_UPDATE_MODE")
                    && getControls().contains("auth.PASSWORD_UPDATE_MODE")) {
                // A value already in the request wins. The service value (its first entry) is
                // copied in only when the request has none.
                controls.add("auth.PASSWORD_UPDATE_MODE", getControls()
                        .getValue("auth.PASSWORD_UPDATE_MODE", 0));
            }

            // try to update the password; the user manager promotes the new password after a
            // successful update, so a failed update leaves the credential's password in place.
            response = userManager.updatePassword(credential, controls);

            if (!response.isSuccess()) {
                throw new PasswordUpdateException(response, credential, null, "Update failed.");
            }
        }

        return response;
    }

    /**
     * Looks up the AUTH_METHOD for the URI scheme.
     *
     * @param serviceUri the service uri instance.
     *
     * @return the agent to use.
     *
     * @throws DirectoryServiceException
     */
    public static String getAuthModeForScheme(ServiceURI serviceUri, DirectoryControls controls)
            throws DirectoryServiceException {
        // The default scheme settings are merged in before any lookup, so the scheme fallback
        // below can resolve.
        controls = DirectoryConnector.getDefaultSchemes().merge(controls);
        String scheme = serviceUri.getScheme();
        String authMode;

        // Precedence is the override control, then the URI's auth method, then the scheme setting.
        if (controls.contains(AUTH_MODE_OVERRIDE)) {
            authMode = controls.getStringValue(AUTH_MODE_OVERRIDE, 0);
        } else {
            authMode = serviceUri.getAuthMethod();
        }

        // An empty string counts as unset. For example, scheme "ldaps" with no override and no URI
        // method reads "scheme.ldaps.AUTH_METHOD".
        if (authMode == null || authMode.length() == 0) {
            authMode = controls.getStringValue("scheme" + "." + scheme + "." + AUTH_METHOD, 0);
        }

        return authMode;
    }
}
