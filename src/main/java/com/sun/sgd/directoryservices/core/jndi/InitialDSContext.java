/*
 * Implements JNDI DirContext on top of a small set of abstract operations that subclasses supply:
 * search by scope, lookup, add, delete, both forms of modify, disconnect and getBaseDNs. Each Name
 * overload converts the name with toString and forwards to the String form. bind and rebind become
 * add, or delete then add. unbind and destroySubcontext become delete, and close becomes
 * disconnect. The DirectoryResponse these calls return is dropped wherever the JNDI signature
 * returns void. The environment is a plain Hashtable that only the three environment methods
 * touch.
 */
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
 * An implementation of {@link DirContext} for DirectoryServices.  This implementation
 * organizes itself around {@link DirectoryResponse} instances, especially
 * when searches are invoked
 */
public abstract class InitialDSContext implements DirContext {

    /**
     * Filled only by addToEnvironment and emptied by removeFromEnvironment. getEnvironment hands
     * out a clone, so callers cannot change this table through the returned object.
     */
    protected Hashtable environment = new Hashtable();

    /**
     * Performs a search using the {@link SearchControls}
     */
    public NamingEnumeration<SearchResult> search(String name, String filter, SearchControls cons) throws NamingException {
        // Only the scope and the returning attributes are taken from cons; any count or time limit
        // set in cons is not passed on. A null cons throws NullPointerException here. The abstract
        // overload's DirectorySearchResults has to be a NamingEnumeration<SearchResult> for this
        // return to compile.
        return search(name, cons.getSearchScope(), filter, cons.getReturningAttributes());
    }

    /**
     * Core search that subclasses implement; every search overload that is supported ends here.
     * attrIDs may be null, as passed from a SearchControls whose returning attributes were never
     * set.
     */
    public abstract DirectorySearchResults search(String name, int scope, String filter, String[] attrIDs) throws NamingException;

    /**
     * Performs a lookup and zooms into the returning {@link DirectoryResponse} associated
     * with LOOKUP controls
     */
    public Attributes getAttributes(String name, String[] attrs) throws NamingException {
        // The Attributes are read from the lookup response under the "result.LOOKUP" key. If that
        // entry holds some other type, the cast throws ClassCastException; if it is absent,
        // whatever getResultData gives back for a missing key is returned.
        return (Attributes) this.lookup(name, attrs).getResultData("result.LOOKUP");
    }

    /**
     * Receives null for attrs from every overload that takes no attribute list, and from
     * lookup(String).
     */
    public abstract DirectoryResponse lookup(String name, String[] attrs) throws NamingException;

    /**
     * Adds the entry.  If no attributes are given and the object is an
     * {@link Attributes}, the object is used as the attributes.
     */
    public void bind(String name, Object obj, Attributes attrs) throws NamingException {
        // Explicit attrs win and obj is then ignored. When attrs is null and obj is not
        // Attributes, add is called with null attributes.
        if (attrs == null && obj instanceof Attributes) {
            attrs = (Attributes) obj;
        }
        // The DirectoryResponse from add is discarded; only a thrown NamingException reports
        // failure.
        add(name, attrs);
    }

    /**
     * Removes the entry and adds it back in.
     */
    public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        // As in bind, the object is used as the attributes when none are given. The entry is
        // deleted before it is added again. If add fails, the entry stays deleted.
        if (attrs == null && obj instanceof Attributes) {
            attrs = (Attributes) obj;
        }
        // Both responses are discarded here, as in bind.
        delete(name);
        add(name, attrs);
    }

    /**
     * Deletes a specified entry - based on its dn
     */
    public abstract DirectoryResponse delete(String dn) throws NamingException;

    /**
     * Add an entry
     */
    public abstract DirectoryResponse add(String dn, Attributes attrs) throws NamingException;

    /**
     * Disconnect this session
     */
    public abstract DirectoryResponse disconnect() throws NamingException;

    /**
     * Gets the list of base DNs supported by this context
     */
    public abstract String[] getBaseDNs();

    /**
     * The only supported base DN, or an empty string if there is not exactly one
     */
    public String getNameInNamespace() throws NamingException {
        // getBaseDNs is called twice, so the subclass should return the same array each time. For
        // {"o=a"} the result is "o=a"; for an empty array or one with two entries it is "". A null
        // array throws NullPointerException.
        return getBaseDNs().length != 1 ? "" : getBaseDNs()[0];
    }

    /**
     * Modifies the attribute
     */
    public abstract DirectoryResponse modify(String name, int modType, Attributes attrs) throws NamingException;

    /**
     * Modifies the attributes
     */
    public abstract DirectoryResponse modify(String name, ModificationItem[] mods) throws NamingException;

    //==========================================================
    //   Methods that call the Abstract methods
    //==========================================================
    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
        // The Name is converted with toString, and that string is what the String overload and the
        // subclass receive.
        return getAttributes(name.toString(), attrIds);
    }

    public Attributes getAttributes(String name) throws NamingException {
        // Passes null for the attribute list, which under the DirContext contract asks for all
        // attributes.
        return getAttributes(name, null);
    }

    public Attributes getAttributes(Name name) throws NamingException {
        return getAttributes(name.toString(), null);
    }

    public void modifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
        // mod_op is passed through unchanged, so it must be a value such as
        // DirContext.ADD_ATTRIBUTE, REPLACE_ATTRIBUTE or REMOVE_ATTRIBUTE that the subclass's
        // modify accepts.
        modify(name.toString(), mod_op, attrs);
    }

    public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
        modify(name, mod_op, attrs);
    }

    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
        // Same forwarding as above, with the modifications given as an array of ModificationItem.
        modify(name.toString(), mods);
    }

    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
        modify(name, mods);
    }

    public void bind(Name name, Object obj) throws NamingException {
        // With attrs null, bind uses obj as the attributes when obj is an Attributes.
        bind(name.toString(), obj, null);
    }

    public void bind(String name, Object obj) throws NamingException {
        bind(name, obj, null);
    }

    public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
        bind(name.toString(), obj, attrs);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        // As with bind, a null attrs lets an Attributes obj serve as the entry's attributes after
        // the delete.
        rebind(name.toString(), obj, null);
    }

    public void rebind(String name, Object obj) throws NamingException {
        rebind(name, obj, null);
    }

    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
        rebind(name.toString(), obj, attrs);
    }

    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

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

    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public NamingEnumeration<SearchResult> search(Name name, Attributes matchingAttributes) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public NamingEnumeration<SearchResult> search(Name name, String filter, SearchControls cons) throws NamingException {
        // Forwards through the SearchControls overload, so the same limits on which controls are
        // honoured apply.
        return search(name.toString(), filter, cons);
    }

    public NamingEnumeration<SearchResult> search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public NamingEnumeration<SearchResult> search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object lookup(Name name) throws NamingException {
        // Returns the whole DirectoryResponse from the abstract lookup rather than the Attributes
        // inside it. getAttributes is the method that unwraps "result.LOOKUP".
        return this.lookup(name.toString(), null);
    }

    public Object lookup(String name) throws NamingException {
        return this.lookup(name, null);
    }

    public void unbind(Name name) throws NamingException {
        // Unbinding deletes the directory entry by its DN; the DirectoryResponse is discarded.
        this.delete(name.toString());
    }

    public void unbind(String name) throws NamingException {
        this.delete(name);
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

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

    public void destroySubcontext(Name name) throws NamingException {
        // The named entry itself is deleted, just as unbind does.
        delete(name.toString());
    }

    public void destroySubcontext(String name) throws NamingException {
        delete(name);
    }

    public Context createSubcontext(Name name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Context createSubcontext(String name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object lookupLink(Name name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object lookupLink(String name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public NameParser getNameParser(Name name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public NameParser getNameParser(String name) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String composeName(String name, String prefix) throws NamingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Returns the previous value for propName, or null if there was none. Hashtable throws
        // NullPointerException for a null name or value.
        return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        // Returns the removed value, or null if propName was not set.
        return environment.remove(propName);
    }

    public Hashtable<?, ?> getEnvironment() throws NamingException {
        // Hashtable.clone is shallow, so the keys and values themselves are shared with the
        // internal table.
        return (Hashtable) environment.clone();
    }

    public void close() throws NamingException {
        // Closing ends the session through the subclass's disconnect; its response is discarded.
        this.disconnect();
    }
}
