package com.sun.sgd.directoryservices.core.cache;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.directoryservices.util.Cache;
import com.sun.directoryservices.util.CacheMap;
import com.sun.directoryservices.util.CachedObject;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.PartialResultException;
import javax.naming.ldap.LdapName;

/**
 * Provides caching of groups and group membership
 */
public class GroupCache
        extends CacheMap<LdapName, GroupCache.GroupEntry> {

    /**
     * Caches group membership keyed by group DN. A group is present only once a member has been
     * added to it, so a group with no recorded members cannot be told apart from a group that was
     * never cached.
     */
    private static final long serialVersionUID = -3860926648325697598L;

    private long ttl;

    private long timeoutStamp = 0;

    
    /**
     * Constructs new <code>GroupCache</code> with specified 
     * <code>DirectoryControls</code>
     */
    public GroupCache(DirectoryControls controls)
            throws DirectoryServiceException {
        super(controls.asHashtable());

        // The base implementation is called directly here because the override below depends on
        // ttl. This reads the configured time to live, and a negative value means entries never
        // expire.
        ttl = super.getTimeout(environment);

        //Add group name to CacheId
        if (controls.contains("cache.CACHE_ID")) {
            // A supplied cache id gets the suffix, so "X" becomes "X DS:Group". Without one the id
            // is just "DS:Group".
            environment.put("cache.CACHE_ID",
                    controls.getStringValue("cache.CACHE_ID", 0) + " DS:Group");
        } else {
            environment.put("cache.CACHE_ID", "DS:Group");
        }

        // Runs after the cache id is written, so initialisation sees the final environment.
        initCache(environment);
    }

    /**
     * Returns the time left until the shared expiry stamp.  Once the
     * stamp has passed a new time to live period is started from now.
     */
    @Override
    protected long getTimeout(Hashtable hashtable) {
        // Every entry added during one period shares the same expiry stamp. With a ttl of 60000,
        // the first call at time T sets the stamp to T+60000 and returns about 60000. A call 20
        // seconds later returns about 40000.
        if (timeoutStamp < 0) {
            return -1;
        }

        long timeNow = System.currentTimeMillis();
        if (timeoutStamp <= timeNow) {
            // No stamp is stored for a negative ttl, so every call comes back through this branch.
            if (ttl < 0) {
                return -1;
            } else {
                timeoutStamp = System.currentTimeMillis() + ttl;
            }
        }

        return timeoutStamp - System.currentTimeMillis();
    }

    /**
     * Add a single member to a group cache
     *
     * @param memberName member DN to add to specified group
     * @param groupName  group to add the member to
     */
    public synchronized void addAsMember(String memberName, String groupName)
            throws DirectoryServiceException {
        // Creating the entry and adding the member happen under the cache lock. Adding the same
        // member twice has no extra effect. Any failure, including a malformed DN, is logged and
        // rethrown as a DirectoryServiceException.
        try {
            LdapName member = new LdapName(memberName);
            LdapName group = new LdapName(groupName);

            GroupEntry groupEnt = get(group);

            if (groupEnt == null) {
                groupEnt = new GroupEntry();
                put(group, groupEnt);
            }

            groupEnt.addMember(member);
        } catch (Exception e) {
            DirectoryServiceException dse =
                    DirectoryServiceUtils.getAPIException(e);

            Logger.throwing(this,
                    "Failed to add {0} as member of {1} to group cache : {2}",
                    new Object[]{memberName, groupName, e});

            throw dse;
        }
    }

    /**
     * Check if a member is in the specified group
     *
     * @param memberName member DN to find
     * @param groupName  group DN to check if member is in
     *
     * @return true if member is in specified group
     *
     * @throws NameNotFoundException if group not in cache
     */
    public boolean isMemberOf(String memberName, String groupName)
            throws DirectoryServiceException, PartialResultException,
            InvalidNameException {
        // A malformed DN throws InvalidNameException here, before the cache is consulted.
        LdapName member = new LdapName(memberName);
        LdapName group = new LdapName(groupName);

        GroupEntry ge = null;

        try {
            // A failing lookup is reported the same way as an absent group. Callers can therefore
            // rely on NameNotFoundException to mean "ask the directory", while false means the
            // group is cached without this member.
            ge = get(group);
        } catch (Exception e) {
            Logger.throwing(this,
                    "Failed to find {0} as member of {1} from group cache : {2}",
                    new Object[]{memberName, groupName, e});

            throw new NameNotFoundException("Group is not in group cache",
                    null, groupName);
        }

        if (ge == null) {
            throw new NameNotFoundException("Group is not in group cache",
                    null, groupName);
        }

        if (ge.isMemberOf(member)) {
            return true;
        }

        return false;
    }

    public static class GroupEntry
            implements CachedObject {

        /**
         * Membership is compared by LdapName equality rather than string equality. Spelling
         * differences such as attribute type case or spaces around separators still match.
         */
        Set<LdapName> members = Collections.synchronizedSet(new HashSet<LdapName>());


        protected void addMember(LdapName member) {
            members.add(member);
        }

        protected boolean isMemberOf(LdapName member) {
            return members.contains(member);
        }

        public void objectAdded(Cache cache, Object key) {
            Logger.FINEST.log(this, "Added to group cache {0}->{1}",
                    new Object[]{key, this});
        }

        public void objectRemoved(Cache cache, Object key) {
            Logger.FINEST.log(this, "Removed from group cache {0}->{1}",
                    new Object[]{key, this});
        }

        public void objectExpired(Cache cache, Object key) {
            Logger.FINEST.log(this, "Expired from group cache {0}->{1}",
                    new Object[]{key, this});
        }

    }

}
