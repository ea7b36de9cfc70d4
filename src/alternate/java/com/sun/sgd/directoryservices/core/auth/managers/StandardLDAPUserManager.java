/*
 * Finds user entries for a credential and builds password-change modifications for a plain LDAP
 * directory. findUserObjects asks findCandidates for matches, and findCandidates searches the
 * subtree under the base from getBaseForCandidateSearch with each configured user-id filter in
 * turn; the DN of every match is collected. Here the base is empty, and subclasses supply a
 * different one by overriding getBaseForCandidateSearch.
 */
package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class StandardLDAPUserManager
    extends UserManager
{
    public StandardLDAPUserManager(GenericDirectoryService parentService) throws DirectoryServiceException
    {
        super(parentService);
        // getResourceId is overridable, so a subclass loads defaults under its own id, and the
        // call runs before that subclass's fields are initialized. Nothing is loaded while the
        // service is not connected.
        if(parentService.isConnected())
            parentService.loadDefaultsFor(this, getResourceId(), "");
    }


    /**
     * Sends one replace of the configured password attribute with the new password as a string;
     * the old password is not part of the request.
     */
    public ModificationItem[] getPasswordModificationItems(Credential credential)
    throws DirectoryServiceException
    {
        String userPasswordAttr = parentService.getControls(null).getStringValue("user.PASSWORD_ATTRIBUTE",
                                           0);
        return new ModificationItem[]
            {
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(userPasswordAttr, new String(credential.getNewPassword())))
         };
    }


    public String getResourceId()
    {
        return "standardldap";
    }


    @Override
    public Collection<String> findUserObjects(Credential credential, DirectoryControls requestControls)
        throws DirectoryServiceException
    {
        Collection<String> userDNs = new ArrayList<String>();
        DirectorySearchResults candidates = null;

        try
        {
            DirectoryControls srchControls = parentService.getControls(requestControls);
            // Asks for absolute DNs in the results, whose getNameInNamespace values become the
            // returned list.
            srchControls.add("search.FORCE_ABSOLUTE_DN", (Boolean)true);
            // No attributes are requested, since only entry names are collected.
            String[] attribs = new String[]{};

            candidates = findCandidates(credential, attribs, srchControls);
            while(candidates.hasMore())
            {
                userDNs.add(candidates.next().getNameInNamespace());
            }
        }
        catch(NamingException ne)
        {
            // Any naming error is converted to the API's exception type before it leaves this
            // method.
            throw DirectoryServiceUtils.getAPIException(ne);
        }

        return userDNs;
    }

    private DirectorySearchResults findCandidates(Credential credential, String[] attributesToReturn,
                                                  DirectoryControls requestControls)
                                                  throws NamingException
    {
        DirectorySearchResults candidates = null;
        String userBase = null;

        try
        {
            /* get baseDN to search on */
            userBase = getBaseForCandidateSearch(credential, requestControls);
        }
        catch (NameNotFoundException ne)
        {
            // A bad base is logged and rethrown as a new NameNotFoundException that wraps the
            // original and keeps its name.
            Logger.FINE.log(this, "Invalid base {0} to search for {1}", new Object[]{ne.getName(), credential});
            throw new NameNotFoundException("Unable to find baseDN for user", ne, ne.getName());
        }

        String[] userIdFilters = requestControls.getStringValues("auth.USER_ID_FILTER");
        boolean foundCandidates = false;

        // Filters are tried in configured order, and the loop stops at the first one whose search
        // finds something; when none match, the last filter's empty results are returned. For
        // example, with filters F1 and F2, if F1 finds nothing and F2 finds one entry, F2's
        // results are returned.
        for(int i = 0; i < userIdFilters.length && !foundCandidates; i++)
        {
            String srchFilter = getSearchFilter(userIdFilters[i], credential, requestControls);
            int searchScope = 2;        //subtree

            /* Search for candidate users */
            Logger.FINE.log(StandardLDAPUserManager.class, "Searching for auth candidates using filter: {0}", srchFilter);
            candidates = parentService.search(userBase, searchScope, srchFilter, attributesToReturn, requestControls);
            if(candidates.hasMore())
                foundCandidates = true;
        }

        //We create an empty set to return otherwise we need to manually do a
        //null check everywhere for the candidate results.
        return (candidates != null) ? candidates : new DirectorySearchResults();
    }


    protected String getBaseForCandidateSearch(Credential credential, DirectoryControls requestControls)
    throws DirectoryServiceException
    {
        // Empty base by default; ActiveDirectoryUserManager overrides this to derive the base from
        // the user's domain.
        return "";
    }
}
