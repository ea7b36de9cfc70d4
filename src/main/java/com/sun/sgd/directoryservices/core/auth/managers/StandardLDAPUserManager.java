package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.auth.control.PasswordPolicyControl;
import com.sun.sgd.directoryservices.core.search.JNDISearchResults;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.ModificationItem;

/**
 * An extension to the UserManager that supports a standard directory server.
 *
 */
public class StandardLDAPUserManager extends UserManager {

    /**
     * Defaults are loaded only when connected. getResourceId is dispatched dynamically, so a
     * subclass's id is used here.
     */
    public StandardLDAPUserManager(GenericDirectoryService serviceReference) throws DirectoryServiceException {
        super(serviceReference);
        if (serviceReference.isConnected()) {
            serviceReference.loadDefaultsFor(this, getResourceId(), "");
        }
    }

    /**When restting a password, there is only one operation to be done (modify on password attribute), so return that.*/
    @Override
    public ModificationItem[] getPasswordModificationItems(Credential c) throws DirectoryServiceException {
        // A single replace sets the new password without supplying the old one.
        String passwordAttribute = parentService.getControls(null).getStringValue("user.PASSWORD_ATTRIBUTE", 0);
        ModificationItem[] pwdModItem = {new ModificationItem(javax.naming.directory.DirContext.REPLACE_ATTRIBUTE,
                  new BasicAttribute(passwordAttribute,new String(c.getNewPassword())))};
        return pwdModItem;
    }

    @Override
    public String getResourceId() {
        return "standardldap";
    }

    /**
     * The draft-Behera password policy control, which binds send when auth.CHECK_PWD_POLICY is set.
     */
    @Override
    public LdapControl getPasswordPolicyControl() {
        return new PasswordPolicyControl();
    }

    /**
     * Returns all of the directory objects that match the supplied credentials
     * if they were bound as those credentials
     *
     * @param cred a credential with the authentication data provided
     * by the caller.
     * @param requestControls the controls of the request
     * @return a collection of Fully Qualified DNs where the directory service needed to
     * be bound to in order to verify the caller's credentials.
     * @throws com.sun.directoryservices.service.DirectoryServiceException in
     * case there is any processing problem.
     */
    @Override
    public Collection<String> findUserObjects(Credential cred, DirectoryControls requestControls) throws DirectoryServiceException {
        ArrayList al = new ArrayList();
        try {
            DirectoryControls serviceControls = parentService.getControls(requestControls);
            // Absolute DNs are forced so that getNameInNamespace returns full DNs for the
            // collection.
            serviceControls.add("search.FORCE_ABSOLUTE_DN", Boolean.valueOf(true));
            DirectorySearchResults dsr = findCandidates(cred, new String[0], serviceControls);
            String dn;
            while (dsr.hasMore()) {
                dn = dsr.next().getNameInNamespace();
                al.add(dn);
            }
        } catch (NamingException ne) {
            throw DirectoryServiceUtils.getAPIException(ne);
        }
        return al;
    }


    /**
     * Filters are tried in order, and the first one with results wins. If none match, the last
     * empty result is returned. With no filters, an empty JNDISearchResults is returned.
     */
    private DirectorySearchResults findCandidates(Credential cred, String[] attribNames, DirectoryControls requestControls) throws NamingException {
        DirectorySearchResults dsr = null;
        boolean found = false;
        // Find the search base to be used for authentication
        String candidatesSearchBase = null;
        String[] userIDFilters = null;

        try {
            candidatesSearchBase = getBaseForCandidateSearch(cred, requestControls);
        } catch (NameNotFoundException nnfe) {
            Logger.FINE.log(this, "Invalid base {0} to search for {1}", new Object[]{nnfe.getName(), cred});
            // This rethrow keeps the unresolved name and adds the original exception as the cause.
            throw new NameNotFoundException("Unable to find baseDN for user", nnfe, nnfe.getName());
        }

        userIDFilters = requestControls.getStringValues("auth.USER_ID_FILTER");
        int i = 0;
        // Try each filter in turn until one finds candidates
        while (i < userIDFilters.length && !found) {
            String candidateSearchFilter = getSearchFilter(userIDFilters[i], cred, requestControls);
            int searchScope = javax.naming.directory.SearchControls.SUBTREE_SCOPE;
            Logger.FINE.log(StandardLDAPUserManager.class, "Searching for auth candidates using filter: {0}", candidateSearchFilter);
            dsr = parentService.search(candidatesSearchBase, searchScope, candidateSearchFilter, attribNames, requestControls);
            if (dsr.hasMore()) {
                found = true;
            } else {
                i++;
            }
        }
        if (dsr != null) {
            return dsr;
        } else {
            return new JNDISearchResults();
        }
    }

    /**
     * An empty string is the default base. Subclasses may return a domain DN instead.
     */
    protected String getBaseForCandidateSearch(Credential c, DirectoryControls requestControls) throws DirectoryServiceException {
        return "";
    }
}
