package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.control.OIDPasswordPolicyControl;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.connect.OLDAPCConnection;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import oracle.ldap.util.AuthFailureException;
import oracle.ldap.util.User;
import oracle.ldap.util.UtilException;

/**
 * OLDAPC based authentication agent
 */
public class OLDAPCAuthAgent extends SimpleBindAuthAgent {
    /**
     * Must be set through setOLDAPC before authenticateUser runs; it stays null until then and
     * authenticateUser dereferences it.
     */
    private OLDAPCConnection oldapc = null;
    
    /**
     * Constructs a OLDAPCAuthAgent that uses the given UserManager to perform the authentication
     * @param userManager the UserManager to perform the authentication against
     * @throws DirectoryServiceException  if there is an error constructing the auth agent
     */
    public OLDAPCAuthAgent(UserManager userManager) throws DirectoryServiceException {
        super(userManager);
    }
    
    public void setOLDAPC(OLDAPCConnection oldapc) {
        this.oldapc = oldapc;
    }

    /**
     * Starts from a code 0 response. That response is returned even after a failed login if a
     * password-policy response was extracted, so the caller receives the policy details instead of
     * an exception.
     */
    @Override
    protected DirectoryResponse authenticateUser(Credential credential, DirectoryControls controls) throws NamingException {
        //get a response to pass back to the caller
        DirectoryResponse response = new DirectoryResponse(DirectoryResponse.SUCCESS, controls);
        LdapContext context = null;
        // Built once so the catch block decodes response controls against the same control array.
        LdapControl[] ctrlArray = getAuthControls(controls);
        
        try {
            User user = oldapc.getUser(credential.getDistinguishedName()); //get the User object to authenticate against
            context = oldapc.getContext(); //get the LDAPContext to use during authentication
            user.authenticateUser(context, User.CREDTYPE_PASSWD, new String(credential.getPassword())); //perform the authentication
            //processing the controls in the response provides for error extraction of the response controls like ppolicy
            Connection.processControlResponses(response, context.getResponseControls(), getAuthControls(controls), controls); 
        } catch (UtilException ex) {
            // The context is null when getUser or getContext failed; then there are no response
            // controls to read.
            if (context != null) {
                Connection.processControlResponses(response, context.getResponseControls(), ctrlArray, controls);
            }
            //If we got an error, with no extra information, then there probably wasn't a standard policy control sent. so throw it on.
            if (response.getResponse("response.PWDPOLICY") == null) {
                // The original failure is rethrown only when the response controls yielded no
                // password-policy entry.
                throw handleAuthFailure(credential, ex, ctrlArray, controls);
            }
        } finally { //be nice and close the context we used.
            try {
                // Closed on every path, including a rethrow. A close error is only logged, so it
                // never replaces the authentication outcome.
                if (context != null) { context.close(); }
            } catch (NamingException e) {
                Logger.FINE.log(this, "Failed to close context after auth", e);
            }
        }
        return response;
    }
    
    /**
     * Gets the LdapControls that are to be used during the authentication process.
     * @param controls the controls to be used during the processing of this method.
     * @throws DirectoryServiceException if an error is encountered constructing the controls
     * @return the array of LdapControls to use when performing authentication operations
     */
    @Override
    public LdapControl[] getAuthControls(DirectoryControls controls) throws DirectoryServiceException {
        // Unlike the parent, this always uses OIDPasswordPolicyControl rather than asking the
        // UserManager. The result is an empty array when auth.CHECK_PWD_POLICY is unset.
        ArrayList ctrlList = new ArrayList();
        //if standard password policy control was requested, add it in.
        if (controls.isSet("auth.CHECK_PWD_POLICY")) {
            ctrlList.add(new OIDPasswordPolicyControl());
        }
        return (LdapControl[])ctrlList.toArray(new LdapControl[ctrlList.size()]);
    }


    
    /**
     * Determines if a given exception is an authentication error or not.
     *@param e the exception to check
     *@return true if the exception is an authentication failure, false if not
     */
    @Override
    public boolean isAuthException(Exception e) {
        //Just look for the different places where we might have the authentication exception.
        if (e instanceof AuthFailureException) {
            return true;
        }
        else if (e instanceof UtilException) {
            // A UtilException counts only when it wraps a javax.naming.AuthenticationException.
            // Any other wrapped error maps to code 201 in handleAuthFailure.
            return ((UtilException)e).isNamingException() && ((UtilException)e).returnNamingException() instanceof javax.naming.AuthenticationException;
        }
        return false;
    }
}
