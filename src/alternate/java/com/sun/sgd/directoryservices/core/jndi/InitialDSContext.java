package com.sun.sgd.directoryservices.core.jndi;

import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryResponse;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 *  The initial operational directory context of the DirContext interface.
 */
public abstract class InitialDSContext implements DirContext {
    
    /** The environment properties of this context */
    protected Hashtable environment = new Hashtable();
    
    /**
     * Search the directory service using a SearchControls object rather than the SearchScope object
     * @see javax.naming.directory.DirContext#search
     */
    public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls controls) throws NamingException {
        // Only the scope and returning attributes are passed on. The count limit, time limit and
        // other SearchControls settings have no effect here. controls must not be null.
        return search(name, controls.getSearchScope(), filter, controls.getReturningAttributes());
    }
    
    /**
     * Lookup a specific DN for its attributes
     * @see javax.naming.directory.DirContext#getAttributes(String,String[])
     */
    public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
        DirectoryResponse response = lookup(name, attrIds);
        // The attributes are read from the "result.LOOKUP" entry of the response. Any other type
        // stored there fails the cast.
        return (Attributes)response.getResultData("result.LOOKUP");
    }
    
    /**
     * Bind an object with a DN
     * @see javax.naming.directory.DirContext#bind
     */
    public void bind(String name, Object obj, Attributes attrs) throws NamingException {
        // Without explicit attributes, the object itself is used when it is an Attributes instance
        if(attrs == null && obj instanceof Attributes)
            attrs = (Attributes)obj;
        
        // attrs can still be null here when no attributes were given and obj is not an Attributes
        // instance.
        add(name, attrs);
    }
    
    /**
     * Rebind an object with a DN
     * @see javax.naming.directory.DirContext#rebind
     */
    public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        // As in bind, the object itself is used when it is an Attributes instance and no
        // attributes are given
        if(attrs == null && obj instanceof Attributes)
            attrs = (Attributes)obj;

        // Should remove the DN
        delete(name);
        
        // The delete runs first. If add then throws, the old entry stays removed.
        add(name, attrs);
    }
    
    /**
     * Returns the top tree context
     * @see javax.naming.Context#getNameInNamespace
     */
    public String getNameInNamespace() throws NamingException {
        // An empty string is returned for zero or several base DNs. getBaseDNs is called twice, so
        // it must return the same array both times.
        if(getBaseDNs().length != 1)
            return ("");
        else
            return (getBaseDNs()[0]);
    }
    
    // ---------- DS Operations ----------
    /**
     * Returns an attribute response for a specific DN
     */
    public abstract DirectoryResponse lookup(String name, String[] attrIds) throws NamingException;
    
    /**
     * Perform a search using the default settings
     */
    public abstract DirectorySearchResults search(String name, int scope, String filter, String[] ret_attributes) throws NamingException;
    
    /**
     * Modify the attributes for a single DN
     */
    public abstract DirectoryResponse modify(String name, int operation, Attributes attrs) throws NamingException;
    
    /**
     * Modify the attributes for a single DN in bulk
     */
    public abstract DirectoryResponse modify(String name, ModificationItem[] mod_ops) throws NamingException;
    
    /**
     * Add a single DN and its attributes
     */
    public abstract DirectoryResponse add(String name,Attributes attrs) throws NamingException;
    
    /**
     * Delete a single DN
     */
    public abstract DirectoryResponse delete(String name) throws NamingException;
    
    /**
     * Disconnect from the directory service that has established the initial connection
     */
    public abstract DirectoryResponse disconnect() throws NamingException;
    
    /**
     * Returns an array of baseDNs
     */
    public abstract String[] getBaseDNs();
    
    // ---------- Remaining DirContext methods ----------
    
    // ---------- Basic Operations ----------
    // Get the attributes of an entry
    public Attributes getAttributes(Name name) throws NamingException {
        // Name overloads pass the name's string form. A null attrIds is the DirContext convention
        // for all attributes.
        return getAttributes(name.toString(), null);
    }
    public Attributes getAttributes(String name) throws NamingException {
        return getAttributes(name, null);
    }
    
    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
        return getAttributes(name.toString(), attrIds);
    }
    
    // Modify the attributes of an entry
    public void modifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
        modify(name.toString(), mod_op, attrs);
    }
    
    public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
        modify(name, mod_op, attrs);
    }
    
    public void modifyAttributes(Name name, ModificationItem[] mod_ops) throws NamingException {
        modify(name.toString(), mod_ops);
    }
    
    public void modifyAttributes(String name, ModificationItem[] mod_ops) throws NamingException {
        modify(name, mod_ops);
    }
    
    // Bind object to the directory service
    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj, null);
    }
    
    public void bind(String name, Object obj) throws NamingException {
        bind(name, obj, null);
    }
    
    public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
        bind(name.toString(), obj, attrs);
    }
    
    // Rebind an object to the directory service
    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj, null);
    }
    
    public void rebind(String name, Object obj) throws NamingException {
        rebind(name, obj, null);
    }
    
    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
        rebind(name.toString(), obj, attrs);
    }
    
    // Create a subcontext
    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
        // The unsupported operations throw the unchecked UnsupportedOperationException. Callers
        // that catch only NamingException will not catch it.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // Schema management
    public DirContext getSchema(Name name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public DirContext getSchema(String name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public DirContext getSchemaClassDefinition(Name name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public DirContext getSchemaClassDefinition(String name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    // ---------- Search Operations ----------
    // Search based on Attributes filter
    public NamingEnumeration<SearchResult> search(Name name, Attributes matchAttrs, String[] attrIds) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public NamingEnumeration<SearchResult> search(String name, Attributes matchAttrs, String[] attrIds) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public NamingEnumeration<SearchResult> search(Name name, Attributes matchAttrs) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public NamingEnumeration<SearchResult> search(String name, Attributes matchAttrs) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // Search based on a search filter
    public NamingEnumeration<SearchResult> search(Name name, String filterExpr, SearchControls searchCtls) throws NamingException {
        return search(name.toString(), filterExpr, searchCtls);
    }
    
    public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls searchCtls) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls searchCtls) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    // ---------- Basic Operations ----------
    // Lookup an entry in the directory
    public Object lookup(Name name) throws NamingException {
        // Returns the DirectoryResponse from the lookup, not a bound object.
        return lookup(name.toString(), null);
    }
    
    public Object lookup(String name) throws NamingException {
        return lookup(name, null);
    }
    
    
    // Unbind an entry in the directory
    public void unbind(Name name) throws NamingException {
        // Unbinding deletes the single entry named.
        delete(name.toString());
    }
    
    public void unbind(String name) throws NamingException {
        delete(name);
    }
    
    // Rename an entry
    public void rename(Name oldName, Name newName) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public void rename(String oldName, String newName) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // List the entries in the directory service
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // Destroy a subcontext
    public void destroySubcontext(Name name) throws NamingException {
        // Destroying a subcontext is the same single-entry delete as unbind.
        delete(name.toString());
    }
    
    public void destroySubcontext(String name) throws NamingException {
        delete(name);
    }
    
    
    // Create a subcontext
    public Context createSubcontext(Name name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public Context createSubcontext(String name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // Look up linked object
    public Object lookupLink(Name name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public Object lookupLink(String name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // Name parser
    public NameParser getNameParser(Name name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public NameParser getNameParser(String name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // Compose Name
    public Name composeName(Name name, Name prefix) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public String composeName(String name, String prefix) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // Manipulate the environment properties
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Returns the previous value, or null if there was none. Hashtable throws
        // NullPointerException for a null name or value.
        return (environment.put(propName, propVal));
    }
    
    public Object removeFromEnvironment(String propName) throws NamingException {
        return (environment.remove(propName));
    }
    
    public Hashtable<?,?> getEnvironment() throws NamingException {
        // The live table is returned, so a caller's changes alter this context's environment.
        return (environment);
    }
    
    // Close
    public void close() throws NamingException {
        // Closing only disconnects. The environment is kept.
        disconnect();
    }
}
