package com.sun.directoryservices.search;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.util.CacheMap;
import com.sun.sgd.directoryservices.search.EvalFilter;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * Caches entry attributes keyed by LdapName. A key mapped to null is a cached negative. A cached
 * entry may also hold the COMPLETE_SET marker and filler values, and getRealAttributes strips both
 * before anything is returned.
 */
public class DirectoryCacheMap extends CacheMap<LdapName, Attributes> {
    private static final long serialVersionUID = -7764692293957083410L;

    /**
     * When set, the cache is not read and the entry is fetched from the directory.
     */
    public static final String SKIP_CACHE = "dir-cache.SKIP_CACHE";

    /**
     * When set, only the cache is used. A lookup the cache cannot answer throws
     * NameNotFoundException.
     */
    public static final String SKIP_DIRECTORY = "dir-cache.SKIP_DIRECTORY";

    /**
     * When set, data fetched from the directory is returned but not stored.
     */
    public static final String CACHE_NO_RESULTS = "dir-cache.CACHE_NO_RESULTS";

    /**
     * Attribute ID stored in a cached entry once all of its attributes have been fetched. With it,
     * a requested ID that is absent from the entry counts as a hit and not a miss.
     */
    public static final String COMPLETE_SET = "cache.object.COMPLETE_SET";

    public static final String CONTROL_PREFIX = "dir-cache";

    /**
     * Not serialized. After deserialization it stays null until setDirectory is called, and any
     * directory lookup needs it.
     */
    protected transient DirContext directory = null;

    protected DirectoryControls controls;

    /**
     * A dummy object to use as a filler attribute value. The directory
     * returns nothing for attributes that have no value, so this filler is
     * stored in the cache for such requested attributes instead, recording
     * that they have been asked for without storing something like null.
     * Filler values are removed again before attributes are returned.
     * Users should make no assumptions about the content of this value
     */
    private static final Object FILLER_OBJECT = new Object() {
        // Used only when an entry is logged.
        public String toString(){ return "MissingAttribute"; }
    };
    
    public DirectoryCacheMap(DirectoryControls controls) throws DirectoryServiceException {
        // Only the "cache"-prefixed controls configure the underlying CacheMap.
        super(controls.getByPrefix("cache").asHashtable());
        this.controls = controls;
    }
    
    /**
     * Uses the default CacheMap setup and an empty set of controls.
     */
    public DirectoryCacheMap(DirContext directory){
        this.directory = directory;
        controls = new DirectoryControls();
    }
    
    public DirectoryCacheMap(DirContext directory, DirectoryControls controls) throws NamingException{
        super(controls.getByPrefix("cache").asHashtable());
        this.directory = directory;
        this.controls = controls;
    }
    
    /**
     * Expires all cache entries whose <code>SearchResult.getName()</code> matches
     * the filter passed in.
     * 
     * @param filter    The filter to evaluate
     * @param priority  Passed on to the removal from the underlying cache
     * @throws NamingException should the underlying search fail
     */
    public void expire(String filter, boolean priority) throws NamingException {
        Logger.FINE.log(this, "Expiring {0} from cache", filter);
        List<SearchResult> list = searchCache(filter);
        for(SearchResult result : list){
            LdapName name = new LdapName(result.getName());
            // The entry may already have gone between the search and the removal.
            if(cache.containsKey(name)) {
                cache.remove(name, priority);
                Logger.FINE.log(this, "Expired {0}", name);
            }
        }
    }
    
    /**
     * Uses this cache to perform a query, without going to the directory.
     *
     * @param filter - the filter to use for the search
     * @exception NamingException - thrown when a naming exception occurs
     * 
     * @return the list of search results that this search returns
     */
    public List<SearchResult> searchCache(String filter) throws NamingException {
        
        Logger.FINE.log(this, "Searching cache for {0}", filter);
        
        // only look at what is cached, never go to the directory
        DirectoryControls cacheControls = new DirectoryControls(controls);
        // With SKIP_DIRECTORY set, the full fetch below never queries the directory. An entry that
        // is not known complete takes the partial-result path, which then returns only what is
        // cached.
        cacheControls.add(new BasicAttribute(DirectoryCacheMap.SKIP_DIRECTORY, Boolean.TRUE));
        
        Set<LdapName> keySet = keySet();
        List<SearchResult> result = new LinkedList<SearchResult>();
        String dn;
        EvalFilter cacheFilter = new EvalFilter(filter);
        
        // go through all the elements in the cache and filter off each one
        for(LdapName name : keySet) {
            try {
                
                Attributes a = null;
                
                // only fetch the attributes the filter needs to match
                try {
                    // On a partial hit, the filter is evaluated against whatever attributes the
                    // cache holds.
                    a = getFromCache(name, cacheFilter.getAttributesNeededForMatch());
                } catch (PartialResultException e) {
                    Logger.FINE.log(this, "Cache cannot provide all attributes needed");
                    // The resolved object is the cached subset with fillers stripped. Any other
                    // partial result is rethrown.
                    if(e.getResolvedObj() instanceof Attributes){
                        a = (Attributes) e.getResolvedObj();
                    } else {
                        throw e;
                    }
                }
                // a cached negative has no attributes to match
                if (a == null) {
                    continue;
                }
                // this asks the exposed form of the DN not the key form of it
                dn = name.toString();
                
                if (cacheFilter.evaluate(new String[]{dn},true,a)) {
                    
                    // fetch the full entry from the cache for the result
                    a = this.get(name, null, cacheControls);
                    SearchResult newEntry = new SearchResult(dn,null,a);
                    // The result name stays as the key, but the name in the namespace is made
                    // absolute.
                    newEntry.setNameInNamespace(getFullDN(name.toString()));
                    result.add(newEntry);
                }
                
            } catch (NameNotFoundException e2) {
                // the entry is not available from the cache - just continue to the next one
                Logger.FINER.log(this, "Search cache miss : {0}", name);
            }
                
        }
        return result;
    }

    /**
     * The get overloads without controls use the controls given at construction.
     */
    public Attributes get(String name) throws NamingException {
        return get(new LdapName(name), null, controls);
    }

    @Override
    public Attributes get(LdapName name) throws NamingException {
        return get(name, null, controls);
    }
    
    public Attributes get(LdapName name, String[] attrIDs) throws NamingException {
        return get(name, attrIDs, controls);
    }
    
    public Attributes get(String name, String[] attrIDs) throws NamingException {
        return get(new LdapName(name), attrIDs, controls);
    }
    
    public Attributes get(String name,String[] attrIDs, DirectoryControls cont) throws NamingException {
        return get(new LdapName(name),attrIDs, cont);
    }
    
    /**
     * @param name The name to lookup
     * @param attrIDs The attributes to lookup, or null for all attributes
     * @param cont Directory controls, merged with the controls of this cache
     */
    public Attributes get(LdapName name, String[] attrIDs, DirectoryControls cont) throws NamingException {
        
        Attributes cacheData = null;
        DirectoryControls cacheControls = controls.merge(cont);

        if(!cacheControls.isSet(SKIP_CACHE)){
        
            // get what we can from cache
            try {
                cacheData = getFromCache(name, attrIDs);
                if(cacheData != null) return cacheData;
                // null without exception is a cached negative or a miss, so go to the directory
            } catch(PartialResultException e){
                // can't take e.getResolvedObj() as it's just what we got out of the cache
                Logger.FINER.log(this, "Cached set incomplete");
                // A refresh re-reads every cached ID plus the requested ones, or the whole entry
                // when all are requested. If SKIP_DIRECTORY is set, it answers from the cache alone.
                return refreshEntry(name, attrIDs, cacheControls);
            }
        } else { Logger.FINER.log(this,"Skipping the cache for {0}", name); }

        if(cacheControls.isSet(SKIP_DIRECTORY)) {
            Logger.FINE.log(this, "Not using directory, skip flag is set. Not found : " + name);
            throw new NameNotFoundException(name.toString());
        }
        
        // go looking in directory
        Attributes dirData = getFromDirectory(name, attrIDs);

        // formatResults adds 'dn' and either fillers or the COMPLETE_SET marker to dirData itself.
        // It must run before mergePut so that those markers are cached.
        Attributes retVal = formatResults(name, attrIDs, dirData);

        if(cacheControls.isSet(CACHE_NO_RESULTS)) {
            Logger.FINER.log(this, "Not caching results for {0}", name);
            return retVal;
        }
        
        // now put the data from the directory in the cache
        mergePut(name, dirData, cacheControls);
        Logger.FINER.log(this, "Cached attributes for \"{0}\" (ttl: {1})ms", new Object[]{ name, getTimeout(cacheControls.asHashtable()) });
        return retVal;
    }
    
    protected Attributes formatResults(LdapName name, String[] attrIDs, Attributes dirData) throws NamingException {
        // A null idSet means all attributes were requested.
        HashSet<String> idSet = null;
        if(attrIDs != null) idSet = new HashSet<String>(Arrays.asList(attrIDs));
        return formatResults(name, attrIDs, idSet, dirData);
    }
    
    protected Attributes formatResults(LdapName name, String[] attrIDs, Set<String> idSet, Attributes dirData) throws NamingException {
        // A missing entry stays null and gets no markers.
        if(dirData == null) { return null; }
        Attributes retVal = new BasicAttributes();
        List<String> missing = new LinkedList<String>();

        // make sure the entry carries its 'dn'
        if(dirData.get("dn")==null) {
            String namespace = getNameInNamespace();
            String key = getNameFromKey(name);
            // For example, key "cn=a" with namespace "o=x" gives "cn=a,o=x". An empty namespace
            // leaves the key alone.
            String absoluteName = namespace.length()==0 ? key : key + "," + namespace;
            dirData.put(new BasicAttribute("dn", absoluteName));
        }
        
        /* The data from the directory is adjusted so that it can be cached and later
         * returned out of the cache as if it came right from the directory. Requested
         * attributes the directory did not return are padded with filler objects, so
         * the cache knows they have been asked for before and can re-use this data in
         * another query.
         */
        
        // a) if dn is not in the Attributes set, it has been placed there above
        // b) for each attribute ID asked for that is not returned, a filler value is put there instead
        // c) prune the attributes for requested attIDs from dirData to only return a subset
        // d) if no values were asked for, we memorize the whole thing and mark it complete
        if(idSet == null){
            Logger.FINER.log(this, "Got all attributes from directory");
            // 'false' makes the marker unordered. It is only ever read back through
            // getKnownComplete.
            dirData.put(new BasicAttribute(DirectoryCacheMap.COMPLETE_SET, Boolean.valueOf(true), false));
        } else {
            // for each attribute asked for
            for(String id : idSet) {
                // see if it came back from the directory 
                if(dirData.get(id) == null) { 
                    Logger.FINER.log(this, "Attribute {0} not in directory",id);
                    missing.add(id);
                }
            }
            // mark the ones the directory did not return
            for(String id : missing) {
                // For example, asking for "cn" and "mail" when only "cn" comes back caches "mail"
                // as a filler. A later request for "mail" is then a full cache hit that returns no
                // "mail".
                dirData.put(new BasicAttribute(id, FILLER_OBJECT));
            }
        }

        if(attrIDs == null) {
            retVal = (Attributes)dirData.clone();
        } else {
            // only pull out the ones requested from the entry just fetched from the directory
            // since we may have asked for less than what the entry has
            for(String id : attrIDs) {
                if(dirData.get(id) != null)
                    retVal.put(dirData.get(id));
            }
        }
        
        // strip the completeness marker and filler values
        return getRealAttributes(retVal);
    }
    
    /*
     * Looks in the cache portion, either throwing a PartialResultException if
     * it exists but does not contain all the requested attributes, or
     * returning the entry that is fully satisfied from cache.
     * @return matching entry, null if not in cache
     * @throws PartialResultException if what's in the cache is insufficient to satisfy the request
     */
    protected Attributes getFromCache(LdapName name, String[] attrIDs) throws NamingException {

        // try looking in the cache for the item
        Logger.FINER.log(this, "Querying cache for \"{0}\"", name);
        Attributes cacheData = cache.get(name);
        Attributes retVal = new BasicAttributes();
        
        if(cacheData != null) {
            // if we have it we need to make sure we have all the attributes queried for
            
            // this flag decides whether a PartialResultException is thrown
            boolean completeHit = true;
            
            // is the set known to be complete?
            boolean completeSet = getKnownComplete(cacheData);
            
            // case: everything is wanted but the cached set is not known complete
            if(!completeSet && (attrIDs ==null || attrIDs.length==0)) completeHit = false;
            
            // case: specific attributes are wanted .. check what we can
            else if(!(attrIDs ==null || attrIDs.length==0)){
                
                // check the IDs one by one from the cache to see if it contains all the attributes asked for 
                for(String id : attrIDs) {
                    // With a complete set, an absent ID means the entry has no such attribute, so
                    // the miss is ignored.
                    if(cacheData.get(id) == null) {
                        Logger.FINER.log(this, "Cache miss for attribute {0} of \"{1}\"", new Object[]{id, name});
                        if(!completeSet) { completeHit = false; break; }
                        else { Logger.FINER.log(this, "Ignoring miss {0} of \"{1}\", all atts cached", new Object[]{id,name}); }
                    } else {
                        Logger.FINER.log(this, "Cache hit for attribute {0} of \"{1}\"", new Object[]{id, name});
                        // May be a filler. getRealAttributes removes it before the result is
                        // returned.
                        retVal.put(cacheData.get(id));
                    }
                }
                
            } else {
                // case: we're looking for everything, and we already have the complete set
                retVal = (Attributes)cacheData.clone();
            }
            
            
            if(!completeHit) {
                // the cache does not satisfy the request, pass on what we do have
                Logger.FINER.log(this, "Partial cache hit for \"{0}\"", name);
                PartialResultException e = new PartialResultException();
                // Callers can still use the attributes that were found.
                e.setResolvedObj(getRealAttributes(retVal));
                throw e;
            } else {
                // it is complete, all conditions have been satisfied by our cache
                Logger.FINE.log(this, "Cache hit for \"{0}\"",name);
                Logger.FINEST.log(this, "From cache: {0}",cacheData);
                return getRealAttributes(retVal);
            }
            
        } else if(cache.containsKey(name)) {
            // NOTE: this is the case where this is a cached negative
            Logger.FINER.log(this, "Empty cache value for \"{0}\"", name);
            return null;
        } else {
            // this is a 'true' cache miss, there's not even a negative there
            Logger.FINE.log(this, "Cache miss for \"{0}\"",name);
            return null;
        }
    }
    
    protected Attributes getFromDirectory(LdapName name, String[] attrIDs) throws NamingException {
        String partialName = null;
        
        Attributes retVal = null;
        try {
            // With FORCE_ABSOLUTE_DN set, the namespace is stripped from the key before the
            // directory is queried.
            partialName = getNameFromKey(name);
            // let a NamingException thrown here flow up and kill search instead of just appearing as a miss
            Logger.FINE.log(this, "Querying directory for \"{0}\"", partialName);
            retVal = directory.getAttributes(partialName,attrIDs);
            Logger.FINE.log(this, "Directory hit for \"{0}\"",partialName);
            Logger.FINEST.log(this, "From directory: \"{0}\"",retVal);
        } catch (NameNotFoundException | com.sun.directoryservices.service.NameNotFoundException e) {
            Logger.FINE.log(this, "\"{0}\" not in directory",partialName);
        } catch (NamingException e) {
            // any other exception than NameNotFound, i.e. larger problem with directory
            Logger.throwing(this, "Error getting {0} from directory : {1}", new Object[]{name, e});
            throw e;
        }

        return retVal;    
    }
        
    
    /**
     * Re-reads a cached entry from the directory, asking for every attribute
     * already cached for it plus the ones requested now (the whole entry when
     * all are requested), and merges the result back into the cache. If the
     * SKIP_DIRECTORY flag is set, a copy of the cached data is formatted for
     * the requested IDs and returned.
     * 
     * @param key - the location in the cache of the entry
     * @param attrIDs - the attributes requested, or null for all attributes
     * @param cont - directory controls, merged with the controls of this cache
     * 
     * @return The new Attributes based on what was requested
     * @throws NameNotFoundException if the entry has no data in the cache
     */
    protected Attributes refreshEntry(LdapName key, String[] attrIDs, DirectoryControls cont) throws NamingException {

        DirectoryControls merged = controls.merge(cont);        
        Attributes cacheData = cache.get(key);
        if(cacheData == null) {
            Logger.FINE.log(this, "Data in cache is null for \"{0}\" on refresh", key);
            throw new NameNotFoundException(key.toString());
        } else if (merged.isSet(SKIP_DIRECTORY)) {
            Logger.FINE.log(this, "Refresh failed, skip directory flag set");
            // Nothing is fetched; a copy of the cached data is formatted for the requested IDs.
            return formatResults(key, attrIDs, (Attributes) cacheData.clone());
        }
        
        // assemble a complete list of what was queried originally:
        // everything that is in the cache so far plus what we
        // are asking for now
        Set<String> queryAttrs = new HashSet<String>();

        // everything that we have from a previous get
        NamingEnumeration a = cacheData.getIDs();
        while(a.hasMore()) {
            queryAttrs.add((String) a.next());
        }
        
        // if we're not asking for all attributes, include what we just asked for
        if(attrIDs !=null && attrIDs.length > 0) {
            queryAttrs.addAll(Arrays.asList(attrIDs));
        }

        // when all attributes are asked for, the whole entry is read and marked complete
        if(attrIDs == null) queryAttrs = null;

        // let a NamingException thrown here flow up and kill search instead of just appearing as a miss
        Attributes dirData = getFromDirectory(key, queryAttrs == null ? null : queryAttrs.toArray(new String[queryAttrs.size()]));
        // queryAttrs is passed as the ID set, so every queried ID the directory does not return
        // gets a filler. The return value is still limited to attrIDs.
        Attributes formatted = formatResults(key, attrIDs, queryAttrs, dirData);
        
        // now put the data from the directory in the cache
        mergePut(key, dirData, cont);
        
        Logger.FINE.log(this, "Refreshed cache entry \"{0}\"",key);
        return formatted;
    }
    
    /**
     * Only a Boolean true marks an entry complete. A missing flag, a non-Boolean value or a read
     * failure all count as incomplete.
     */
    protected boolean getKnownComplete(Attributes a){
        Attribute completeFlag = a.get(DirectoryCacheMap.COMPLETE_SET);
        if(completeFlag == null) return false;
        try {
            Object value = completeFlag.get();
            if(!(value instanceof Boolean)) return false;
            else return ((Boolean)value).booleanValue();
        } catch (NamingException e){
            Logger.throwing(this, "Checking completeness failed : {0}",new Object[]{e});
            return false;
        }
    }
    
    protected Attributes getRealAttributes(Attributes as) throws NamingException{
        // create CaseMatters Attributes from these ones
        Attributes real = new BasicAttributes(true);
        NamingEnumeration i = as.getAll();
        Attribute a;
        while(i.hasMore()){
            a = (Attribute)i.next();
            // Fillers are recognised by identity on the first value. An attribute with no values
            // is kept.
            if(a != null && !a.getID().equals(COMPLETE_SET) && !((a.size()>0 && a.get() == FILLER_OBJECT))){
                // don't return 'COMPLETE_SET' or filler values; 'dn' is returned relative
                // to the namespace unless absolute names are forced
                if(a.getID().equalsIgnoreCase("dn") && !controls.getBooleanValue("search.FORCE_ABSOLUTE_DN", 0)){
                    // For example, "cn=a,o=x" with namespace "o=x" becomes "cn=a". A 'dn' outside
                    // the namespace throws NameNotFoundException.
                    real.put("dn", getPartialName((String)a.get()));
                    continue;
                }
                
                // set case sensitivity here, the general case is implemented inside DirectoryAttribute to use 'equalsIgnoreCase'
                boolean caseMatters = !ignoreAttValueCase(a.getID());
                
                // When 'a' is itself a DirectoryAttribute, its value list is shared and not
                // copied.
                real.put(new DirectoryAttribute(a, caseMatters));
            }
        }
        return real;
    }
    
    /**
     * Case matters only for IDs listed in the search.CASE_SENSITIVE_VALUES control. The IDs are
     * compared ignoring case, and non-String entries are skipped.
     */
    protected boolean ignoreAttValueCase(String attID) throws NamingException{
        Attribute caseControl = controls.get("search.CASE_SENSITIVE_VALUES");
        if(caseControl == null){
            // assume case insensitive values when nothing is configured
            return true;
        }
        NamingEnumeration i = caseControl.getAll();
        while(i.hasMore()){
            Object cs = i.next();
            if(!(cs instanceof String)) continue;
            else if(((String)cs).equalsIgnoreCase(attID)) return false;
        }
        return true;
    }    
    
    public void put(LdapName key, Attributes atts) throws NamingException {
        put(key, atts, controls);
    }
        
    public void put(LdapName key, Attributes atts, Hashtable cont) throws NamingException {
        try {
            // These controls are passed as given. The DirectoryControls overload passes only the
            // "cache" prefix.
            super.put(key,atts,cont);            
        } catch (Exception e){   
            // any caching problems with this call are aggregated & wrapped for throwing purposes
            NamingException cacheExc = new NamingException(e.getMessage());
            cacheExc.setRootCause(e);
            throw cacheExc;
        }
    }
    
    public void put(LdapName key, Attributes atts, DirectoryControls cont) throws NamingException {
        
        // merge these controls with the controls given at construction 
        cont = controls.merge(cont);
        try {
            super.put(key, atts, cont.getByPrefix("cache").asHashtable());
        } catch (Exception e) {
            // any caching problems with this call are aggregated & wrapped for throwing purposes
            NamingException cacheExc = new NamingException(e.getMessage());
            cacheExc.setRootCause(e);
            throw cacheExc;
        }
    }
    
    /**
     * Merge the given set with the cached set so that we don't lose attributes when we did a partial lookup.
     * 
     * NOTE: attributes in the given set take precedence over the cached ones.
     */
    public void mergePut(LdapName key, Attributes atts, DirectoryControls cont) throws NamingException {

        cont = controls.merge(cont);        

        // include anything already cached for the same DN that is missing in the new attributes
        synchronized (cache) {
            cache.takeWriteLock();
            try {
                Attributes cacheAtts = cache.get(key);
                // With no new attributes the entry is gone, and a negative is cached instead.
                if ( cacheAtts != null && atts != null) {
                    for (NamingEnumeration e = cacheAtts.getAll(); e.hasMore(); ) {
                        Attribute a = (Attribute) e.next();
                        if (atts.get(a.getID()) == null) // does atts have the attribute ID?
                            atts.put(a);                 // no, add the attribute from cacheAtts
                    }
                }

                // now everything from the cache that is missing in atts has been added, call the actual put
                super.put(key,atts,cont.getByPrefix("cache").asHashtable());
            } catch (Exception e){
                // any caching problems with this call are aggregated & wrapped for throwing purposes
                NamingException cacheExc = new NamingException(e.getMessage());
                cacheExc.setRootCause(e);
                throw cacheExc;
            } finally {
                cache.releaseWriteLock();
            }
        }
    }

    protected String getNameFromKey(LdapName key) throws NamingException {
        // With FORCE_ABSOLUTE_DN set, keys hold absolute names and the namespace is stripped.
        // Otherwise the key is used as it is.
        return controls.getBooleanValue("search.FORCE_ABSOLUTE_DN", 0) ? getPartialName(key.toString()) : key.toString();
    }
    
    protected String getNameInNamespace() throws NamingException {
        return directory.getNameInNamespace();
    }
    
    public String getFullDN(String partialName) throws NamingException {
        
        // blank namespace check: the name is returned as it is
        String nameSpace = getNameInNamespace();
        if(nameSpace == null || nameSpace.length()==0) return partialName;

        // check whether already absolute
        if(partialName.endsWith(nameSpace)) return partialName;
        
        // append the namespace
        return partialName + ("," + nameSpace);
    }
    
    public String getPartialName(String fullName) throws NamingException {
        
        // blank/no name check, returns ""
        if(fullName==null || fullName.length()==0) return "";
        
        // blank namespace check: the name is returned as it is
        String nameSpace = getNameInNamespace();
        if(nameSpace == null || nameSpace.length()==0) return fullName;
        
        
        // namespace equivalency check (handles case of the root itself being passed in)
        if(fullName.equalsIgnoreCase(nameSpace)) return "";
        
        // For example, "cn=a,o=x" with namespace "o=x" gives "cn=a". A name that does not end with
        // ",o=x", in any case, throws NameNotFoundException.
        int idx = fullName.length() - nameSpace.length() - 1;
        if(idx > -1 && fullName.regionMatches(true, idx, "," + nameSpace, 0, nameSpace.length() + 1)){ 
            return fullName.substring(0, idx);
        } else {
            throw new NameNotFoundException("Not found " + nameSpace + " in " + fullName);
        }
           
    }

    public DirectoryControls getControls() {
        return controls;
    }
    
    public void setDirectory(DirContext directory) { this.directory = directory; }
    
    public DirContext getDirectory() { return directory; }
}
