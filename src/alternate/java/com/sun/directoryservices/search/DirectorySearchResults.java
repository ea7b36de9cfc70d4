package com.sun.directoryservices.search;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * Container class for search operation results.
 */

public class DirectorySearchResults implements NamingEnumeration<SearchResult>, Iterator<SearchResult>, Iterable<SearchResult>
{

    /**
     * Returns the enumerations in the order they were added, dropping each one from the front once
     * it is exhausted.
     */
    private DirectoryResponse dirResponse;
    // LinkedList of the different namespace result enumerations
    private LinkedList< NamingEnumeration<SearchResult> > resultList = new LinkedList< NamingEnumeration<SearchResult> >();
    private boolean forceAbsoluteName = false;
    private LdapName baseName = null;
    /**
     * Once any nested DirectorySearchResults is added, no result names are adjusted, including
     * those coming from plain enumerations.
     */
    private boolean isDSLeaf = true;
    
    public void addResultEnumeration(String namespaceName, NamingEnumeration<SearchResult> enumeration)
    {       
        // the namespace name is ignored
        // nested DirectorySearchResults fix up their own names, so this is no longer a leaf
        if(enumeration instanceof DirectorySearchResults)
            isDSLeaf = false;
        
        resultList.add(enumeration);
    }
    
    public void setForceAbsoluteName(boolean absoluteNameFlag) {
        forceAbsoluteName = absoluteNameFlag;
    }
    
    public boolean isForceAbsoluteName() { return forceAbsoluteName; }
    
    public void setBaseName(String baseName) throws InvalidNameException {
        this.baseName = new LdapName(baseName);
    }
    
    public String getBaseName() {
        return baseName==null ? "" : baseName.toString();
    }
    
    /**
     * Drops exhausted enumerations without closing them. hasMore and hasMoreElements close them
     * through pop.
     */
    public boolean hasNext()
    {
        while(resultList.size()>0){
            if(resultList.peek().hasMoreElements()) return true;
            else {
                resultList.removeFirst();
            }
        }
        
        return false;
    }
    
    private void pop() {
        NamingEnumeration<SearchResult> popd = resultList.removeFirst();
        try {
            popd.close();
        } catch (NamingException e) {
            Logger.FINE.log(this,"Failed to close popped search results enum : {0}", e);
        }
    }
    
    public SearchResult next() throws NoSuchElementException
    {
        while(resultList.size()>0)
        {
            if(resultList.peek().hasMoreElements())
            {
                SearchResult next = resultList.peek().nextElement();
                
                /* Fix up the namespace and dn of each item returned.
                 * 
                 * Forcing or dropping the absolute name format happens here since it depends on
                 * which portion of the tree was queried.
                 */
                // this is true when the enumerations added are not themselves DirectorySearchResults,
                // so every SearchResult is seen relative to the baseName; nested results
                // have already adjusted their names
                 
                if(isDSLeaf){
                
                    Object key = null;
                    // fall back to getName() when getNameInNamespace() is not supported
                    try {
                        key = next.getNameInNamespace();
                    } catch (UnsupportedOperationException e) {
                        key = next.getName();
                    }
                        String remaining = key.toString();
                        if(baseName!=null) {
                            boolean baseIsChild = DirectoryServiceUtils.containsBaseDN(remaining,baseName);
                            // take rel to abs
                            if(forceAbsoluteName && !baseIsChild) {
                                // For example, "cn=a" with base "o=x" becomes "cn=a,o=x".
                                remaining = remaining + "," + baseName.toString();
                            } else {
                                // take abs to rel
                                if(baseIsChild && !forceAbsoluteName) remaining=DirectoryServiceUtils.getRelativeName(remaining,baseName);
                            } 
                        }
                        
                        next.setNameInNamespace(remaining);
                        
                        // for our internal record, make sure all attrs have a 'dn' attr
                        Attributes a = next.getAttributes();
                        // Overwrites any existing 'dn' with the adjusted name.
                        a.put("dn",next.getNameInNamespace());
                        next.setAttributes(a);
                } 
                
                return next;
            }
            // current enumeration is exhausted, kill it
            else {
                pop();
            }
        }
        
        throw new NoSuchElementException();
    }
    
    public void remove() throws UnsupportedOperationException, IllegalStateException
    {
        throw new UnsupportedOperationException();
    }
    
    public Iterator<SearchResult> iterator() {
        // Returns this same object, so the results can be iterated only once, and iterating
        // consumes them.
        return this;
    }
    
    /**
     * Enumerations already popped were closed at that time; only the remaining ones are closed
     * here.
     */
    public void close() throws NamingException {
        // close all the result sets
        Iterator<NamingEnumeration<SearchResult>> i = resultList.iterator();
        while(i.hasNext()) {
            NamingEnumeration<SearchResult> ne = i.next();
            ne.close();
        }
    }

    public boolean hasMore() throws NamingException {
        while(resultList.size()>0) {
            // if a PartialResultException is thrown from any of the enumerations,
            // it is logged and the next enumeration is tried
            try {
                // A PartialResultException ends only that enumeration, which is then popped. It
                // does not end the whole search.
                if(resultList.peek().hasMore()) {
                    return true;
                }
            } catch (PartialResultException e) {
                Logger.FINE.log(this, "Partial result in {0}. Resolved {1}, remaining {2} : {3}",
                                new Object[] {baseName, e.getResolvedName(), e.getRemainingName(), e });
            }
            // go to the next enumeration
            pop();
        }
        
        return false;
    }
    
    public boolean hasMoreElements() {
        while(resultList.size()>0) {
            if(resultList.peek().hasMoreElements()) return true;
            pop();
        }
        return false;
    }

    public SearchResult nextElement() throws NoSuchElementException { 	return next(); }
    
    public DirectoryResponse getDirectoryResponse() throws DirectoryServiceException {

    	if (null == dirResponse) {
    		// A new empty response is created on each call while none is set, and it is not
    		// stored.
    		return new DirectoryResponse(new DirectoryControls());
    	}
    	
    	return dirResponse;
    }
    
    public void setDirectoryResponse(DirectoryResponse response) {
    	this.dirResponse = response;
    }
}
