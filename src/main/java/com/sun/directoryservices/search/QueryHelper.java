package com.sun.directoryservices.search;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.cache.GroupCache;
import com.sun.sgd.directoryservices.search.EvalFilter;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

/**
 * A query helper used for searches. Can be used to locate objects such as
 * users or groups.
 *
 *
 */
public class QueryHelper {

    /**
         * {@value}. Defines the maximum depth to recurse into the structure for
         * group membership.
         */
    public static final String NESTED_GROUP_DEPTH = "search.NESTED_GROUP_DEPTH";
    /**
         * {@value}. Defines attributes to inspect for group membership.
         */
    public static final String GROUP_MEMBER_ATTRIBUTES = "search.GROUP_MEMBER_ATTRS";
    /**
         * {@value}. Defines attributes to inspect for object membership.
         */
    public static final String OBJECT_MEMBER_ATTRIBUTES = "search.OBJECT_MEMBER_ATTRS";
    /**
         * {@value}. Defines LDAP filter used to locate user objects.
         */
    public static final String USER_OBJECT_FILTER = "search.USER_OBJECT_FILTER";
    /**
         * {@value}. Defines LDAP filter used to locate group objects.
         */
    public static final String GROUP_OBJECT_FILTER = "search.GROUP_OBJECT_FILTER";
    /**
         * {@value}. Defines attributes of a member object to compare against the
         * member values of a group. This is used for groups with only short
         * names for members.
         */
    public static final String OBJECT_SHORT_ATTRIBUTES = "search.OBJECT_SHORT_ATTRS";
    /**
         * {@value}. Defines attributes of a group object to compare against the
         * membership values of an object. This is used for objects in groups
         * with only short names.
         */
    public static final String GROUP_SHORT_ATTRIBUTES = "search.GROUP_SHORT_ATTRS";
    /**
         * {@value}. Controls case sensitive comparison of values.
         */
    public static final String CASE_SENSITIVE_VALUES = "search.CASE_SENSITIVE_VALUES";
    /**
         * {@value}. Controls ignoring the lookups cache.
         */
    public static final String IGNORE_LOOKUPS_CACHE = "search.IGNORE_LOOKUPS_CACHE";
    /**
         * {@value}. Defines the timeout period for the lookups cache.
         */
    public static final String LOOKUP_CACHE_TIMEOUT = "search.LOOKUP_CACHE_TIMEOUT";

    public static final String IGNORE_GROUP_CACHE = "search.IGNORE_GROUP_CACHE";

    /**
         * {@value}. Defines the timeout period for the group cache.
         */
    public static final String GROUP_CACHE_TIMEOUT = "search.GROUP_CACHE_TIMEOUT";

    public static final String FORCE_ABSOLUTE_DN = "search.FORCE_ABSOLUTE_DN";


    /**
         * {@value}. The prefix of a name of a control for QueryHelper operations.
         */
    public static final String CONTROL_PREFIX = "search";

    protected DirectoryService parent;
    protected GroupCache groupCache;

    /**
         * Create a new query helper.
         * @param parent the parent provider that constructed this helper.
         * @throws DirectoryServiceException if the query helper cannot be properly
         * created and initialized.
         *
         */
    public QueryHelper(final DirectoryService parent) throws DirectoryServiceException {
        this.parent = parent;
        // Defaults under the "search" prefix go into the parent's global controls. This happens
        // before the group cache is built, so the cache receives controls that already hold them.
        getControls().addDefaults(ResourceManager.getManager(this).loadAll(CONTROL_PREFIX));

        groupCache = new GroupCache(getControls());


    }

    /**
     * Controls always come from the current parent, so setService also changes which controls
     * later calls use.
     */
    protected DirectoryControls getControls() {
        return parent.getGlobalControls();
    }

    /**
         * Matches two names. This may be used to optimize the name matching to
         * factor in equivalences such as aliases and partial DNs.
         * @param a the first name to test. This name should be realized where
         * possible.
         * @param b the second name to test. Specifics of the name should not be
         * considered.
         * @return {@code true} if they refer to the same object.
         *
         */
    public boolean nameMatches(final String a,
                               final String b) {
        // Equality is decided entirely by namesAreEqual.
        final boolean same = DirectoryServiceUtils.namesAreEqual(a, b);

        Logger.FINER.log(this, "Names {0} and {1} {2} the same", new Object[]{a, b, same ? "are" : "are not"});
        return same;
    }

    /**
         * Tests if an object is member of some group. This method can be invoked
         * without providing any controls; as such, it establishes a set of
         * defaults based on the LDAP specification of group membership as well as
         * following some generally established practices. The controls
         * {@value #GROUP_MEMBER_ATTRIBUTES},
         * {@value #NESTED_GROUP_DEPTH}, and
         * {@value #OBJECT_MEMBER_ATTRIBUTES}
         * establish the details of the attributes to examine. If group objects use
         * only relative naming, then
         * {@value #OBJECT_SHORT_ATTRIBUTES}
         * and
         * {@value #GROUP_SHORT_ATTRIBUTES}
         * are used to match the membership values.
         * @param object the object to test. This may be qualified or relative to
         * a base context in the global controls.
         * @param group the group to test.
         * @return {@code true} if the object is in the group. The result may be
         * inaccurate if members store short names without extra clarification in
         * the group; the controls here help resolve this.
         * @throws DirectoryServiceException if the membership cannot be verified.
         *
         */
    public boolean isMemberOf(final String object,
                              final String group) throws DirectoryServiceException {
        return isMemberOf(object, group, getControls());
    }


    /**
         * Tests if an object is member of some group under the specified controls.
         * This method can be invoked without providing any controls; as such, it
         * establishes a set of defaults based on the LDAP specification of group
         * membership as well as following some generally established practices.
         * The controls
         * {@value #GROUP_MEMBER_ATTRIBUTES},
         * {@value #NESTED_GROUP_DEPTH}, and
         * {@value #OBJECT_MEMBER_ATTRIBUTES}
         * establish the details of the attributes to examine. If group objects use
         * only relative naming, then
         * {@value #OBJECT_SHORT_ATTRIBUTES}
         * and
         * {@value #GROUP_SHORT_ATTRIBUTES}
         * are used to match the membership values.
         * @param object the object to test. This may be qualified or relative to
         * a base context in the global controls.
         * @param group the group to test.
         * @param controls used to tailor the match.
         * @return {@code true} if the object is in the group. The result may be
         * inaccurate if members store short names without extra clarification in
         * the group; the controls here help resolve this.
         * @throws DirectoryServiceException if the membership cannot be verified.
         *
         */
    public boolean isMemberOf(final String object,
                              final String group,
                              final DirectoryControls controls) throws DirectoryServiceException {

        final DirectoryControls c = getControls().merge(controls);

        boolean matched = false;
        try {
            try {
                // Only positive matches are recorded in the cache, so a cache miss never means
                // "not a member" and the directory is always consulted next.
                matched = groupCache.isMemberOf(object, group);
                if (matched) {
                    Logger.FINER.log(this, "Object {0} is cached member of group {1}", new Object[]{object, group});
                    return true;
                }
            } catch (NameNotFoundException e) {
                Logger.FINER.log(this, "Group {0} not cached", group);
            }

            // With token groups enabled, the object's token-group attributes join the object
            // membership attributes, and the first OBJECTSID_ATTRIBUTES value joins the group
            // short attributes. The object-side check then compares the object's token groups with
            // the group's value of that attribute.
            if (c.isSet("search.USE_TOKEN_GROUPS")) {
                final List ogAtts = c.getValuesList("search.OBJECT_MEMBER_ATTRS", new ArrayList());
                final List gsAtts = c.getValuesList("search.GROUP_SHORT_ATTRS", new ArrayList());

                ogAtts.addAll(Arrays.asList(c.getStringValues("search.TOKENGROUPS_ATTRIBUTES")));
                gsAtts.add(c.getStringValue("search.OBJECTSID_ATTRIBUTES", 0));

                // These are stored in the merged controls c, which both checks below read.
                c.add("search.OBJECT_MEMBER_ATTRS", ogAtts);
                c.add("search.GROUP_SHORT_ATTRS", gsAtts);
            }

            // The object-side attributes are tried first. The group-side check, which may walk
            // nested groups, runs only if that fails.
            matched = objectMembershipMatch(object, group, c);
            if (matched) {
                Logger.FINER.log(this, "Object {0} is member of group {1}", new Object[]{object, group});
                return true;
            } else {
                matched = groupMembershipMatch(group, object, c);
                if (matched) {
                    Logger.FINER.log(this, "Group {0} has member {1}", new Object[]{group, object});
                    return true;
                }
            }
        } catch (NamingException e) {
            // An object or group that does not exist counts as "not a member" rather than an
            // error.
            if (e instanceof NameNotFoundException
                    || e.getCause() instanceof javax.naming.NameNotFoundException) {
                return false;
            }
            throw DirectoryServiceUtils.getAPIException(e);
        }

        Logger.FINER.log(this, "Object {0} is not member of group {1}", new Object[]{object, group});
        return matched;
    }

    /**
         * Tests if an object given as a DN matches an LDAP filter. If the filter
         * is invalid, then it is considered a URL format. The scope of the URL
         * needs to match the object before doing the filter match.
         * @param object the object to match.
         * @param filter the filter to apply.
         * @return {@code true} if the object matches the filter.
         * @throws DirectoryServiceException if the match cannot be done.
         *
         */
    public boolean matches(final String object,
                           final String filter) throws DirectoryServiceException {
        return matches(object, filter, getControls());
    }

    /**
         * Tests if an object given as a DN matches an LDAP filter under the
         * provided controls. If the filter
         * is invalid, then it is considered a URL format. The scope of the URL
         * needs to match the object before doing the filter match.
         * @param object the object to match.
         * @param filter the filter to apply.
         * @param controls the controls for the match.
         * @return {@code true} if the object matches the filter.
         * @throws DirectoryServiceException if the match cannot be done.
         *
         */
    public boolean matches(final String object,
                           final String filter,
                           final DirectoryControls controls) throws DirectoryServiceException {

        final DirectoryControls c = getControls().merge(controls);


        try {
            EvalFilter ef = null;
            try {
                // A string that is not a valid LDAP filter is retried as an LDAP URL. One that is
                // neither raises InvalidSearchFilterException, which the outer catch reports as an
                // error.
                ef = new EvalFilter(filter);
            } catch (InvalidSearchFilterException e) {
                try {
                    ef = getFilterForUrl(object, filter);
                } catch (UrlFilterFailedException e1) {
                    return false;
                }
            }

            // Only the attributes the filter needs are fetched.
            final DirectoryResponse resp = parent.lookup(object, ef.getAttributesNeededForMatch(), c);
            final Attributes atts = getLookupAtts(resp);

            final boolean matched = ef.evaluate(new String[]{object}, false, atts);
            Logger.FINER.log(this, "Object {0} matches filter {1}", new Object[]{object, filter});
            return matched;
        } catch (NamingException e) {
            if (e instanceof NameNotFoundException
                    || e.getCause() instanceof javax.naming.NameNotFoundException) {
                return false;
            }
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }

    /**
         * Tests if an object is a group object.
         * @param object the object to check. This can be a fully qualified name or
         * relative to a bind base context.
         * @return {@code true} if the object is of a type that is used to contain
         * other objects.
         * @throws DirectoryServiceException if the check cannot be done. Note
         * that an object that is not found may be interpreted as says the object
         * is not a group object.
         *
         */
    public boolean isGroupObject(final String object) throws DirectoryServiceException {
        // A malformed name is reported as not a group instead of raising an error.
        if (!isValidName(object)) {
            return false;
        }
        final DirectoryControls c = getControls();
        final String[] fq = c.getStringValues(GROUP_OBJECT_FILTER);
        return matchesAllFilters(object, fq, c);


    }

    /**
         * Tests if an object is a user object.
         * @param object the object to check. This can be a fully qualified name or
         * relative to a bind base context.
         * @return {@code true} if the object is a user object.
         * @throws DirectoryServiceException if the check cannot be done. Note that
         * an object that is not found may be interpreted as says the object is not
         * a user object.
         *
         */
    public boolean isUserObject(final String object) throws DirectoryServiceException {
        if (!isValidName(object)) {
            return false;
        }
        final DirectoryControls c = getControls();
        final String[] fq = c.getStringValues(USER_OBJECT_FILTER);
        return matchesAllFilters(object, fq, c);


    }

    /**
         * Tests if an object is a group object under the specified controls.
         * @param object the object to check. This can be a fully qualified name or
         * relative to a bind base context.
         * @param controls the controls for the test.
         * @return {@code true} if the object is of a type that is used to contain
         * other objects.
         * @throws DirectoryServiceException if the check cannot be done. Note that
         * an object that is not found may be interpreted as says the object is not
         * a group object.
         *
         */
    public boolean isGroupObject(final String object,
                                 final DirectoryControls controls) throws DirectoryServiceException {
        // The merged controls supply GROUP_OBJECT_FILTER and are also passed on to the filter
        // match.
        final DirectoryControls c = getControls().merge(controls);

        if (!isValidName(object)) {
            return false;
        }
        final String[] fq = c.getStringValues(GROUP_OBJECT_FILTER);
        return matchesAllFilters(object, fq, c);


    }

    /**
         * Tests if an object is a user object under the specified controls.
         * @param object the object to check. This can be a fully qualified name or
         * relative to a bind base context.
         * @param controls the controls for the test.
         * @return {@code true} if the object is a user object.
         * @throws DirectoryServiceException if the check cannot be done. Note that
         * an object that is not found may be interpreted as says the object is not
         * a user object.
         *
         */
    public boolean isUserObject(final String object,
                                final DirectoryControls controls) throws DirectoryServiceException {
        final DirectoryControls c = getControls().merge(controls);

        if (!isValidName(object)) {
            return false;
        }
        final String[] fq = c.getStringValues(USER_OBJECT_FILTER);
        return matchesAllFilters(object, fq, c);


    }

    /**
         * Tests if a candidate entry is in scope for a search. This is done
         * locally, using string comparisons on the object and base context. The
         * values should be valid names. URLs will not work.
         * @param object the object to be compared.
         * @param baseObject the base object of the scope of the search.
         * @param scope the type of scope.
         * @return {@code true} if the object is in scope.
         * @throws DirectoryServiceException if the determination cannot be made
         * due to name problems or unknown scope.
         *
         */
    public boolean isObjectInScope(final String object,
                                   final String baseObject,
                                   final int scope) throws DirectoryServiceException {
        // A null name or base is reported as out of scope rather than as an error.
        if (object == null || baseObject == null) {
            return false;
        }

        try {
            final Name obj = DirectoryServiceUtils.getNameFromString(object);
            final Name base = DirectoryServiceUtils.getNameFromString(baseObject);
            switch (scope) {
                case SearchControls.OBJECT_SCOPE:
                    return obj.equals(base);


                case SearchControls.ONELEVEL_SCOPE:
                    // One-level scope means the object extends the base by exactly one name
                    // component. With base "dc=example,dc=com" (2 components),
                    // "cn=a,dc=example,dc=com" (3) is in scope, while
                    // "cn=b,ou=x,dc=example,dc=com" (4) is only in subtree scope.
                    return obj.startsWith(base) && obj.size() == base.size() + 1;


                case SearchControls.SUBTREE_SCOPE:
                    // The base itself is in subtree scope, since a name starts with itself.
                    return obj.startsWith(base);


                default:
                    // An unknown scope code becomes a NamingException, which the catch below turns
                    // into a DirectoryServiceException.
                    throw new InvalidSearchFilterException("Invalid scope : " + scope);
            }
        } catch (NamingException e) {
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }

    protected boolean matchesAllFilters(final String object,
                                        final String[] filters,
                                        final DirectoryControls c) throws DirectoryServiceException {
        if (filters == null || filters.length == 0) {
            return false;
        }

        // All filters must hold, so ["objectclass=group", "(cn=x)"] becomes
        // "(&(objectclass=group)(cn=x))". A null or empty list means no object matches, so an
        // unset USER_OBJECT_FILTER or GROUP_OBJECT_FILTER makes every type test false.
        final StringBuilder tmp = new StringBuilder("(&");
        for (String filter : filters) {
            // A filter is wrapped only when it neither starts with "(" nor ends with ")".
            if (!filter.startsWith("(") && !filter.endsWith(")")) {
                tmp.append("(").append(filter).append(")");
            } else {
                tmp.append(filter);
            }
        }
        tmp.append(")");
        return matches(object, tmp.toString(), c);
    }

    protected static class UrlFilterFailedException extends NamingException {
        private static final long serialVersionUID = -8027916084936562472L;
    }

    /**
     * An LDAP URL with a base, a scope and a filter, as matches() takes in place of a filter.
     */
    public static final Pattern URL_FILTER_PATTERN = Pattern.compile("^\\p{ASCII}*://(\\p{ASCII}*)/(.*)\\?\\p{ASCII}*\\?(sub|one|obj|base)\\?(.*$)");

    protected EvalFilter getFilterForUrl(final String object,
                                         final String url) throws NamingException {
        final Matcher m = URL_FILTER_PATTERN.matcher(url);

        if (!m.matches()) {
            throw new InvalidSearchFilterException(url);
        }

        final String dn = m.group(2);
        final String scopeName = m.group(3);
        final String filterText = m.group(4);
        // The regex admits only the four scope words, so one branch below always sets the scope.
        // "base" and "obj" both mean the object itself.
        int scope = SearchControls.SUBTREE_SCOPE;
        if (scopeName.equalsIgnoreCase("sub")) {
            scope = SearchControls.SUBTREE_SCOPE;
        } else if (scopeName.equalsIgnoreCase("one")) {
            scope = SearchControls.ONELEVEL_SCOPE;
        } else if (scopeName.equalsIgnoreCase("base") || scopeName.equalsIgnoreCase("obj")) {
            scope = SearchControls.OBJECT_SCOPE;
        }


        // An object outside the URL's scope is a non-match rather than an error, because matches()
        // catches this exception and returns false.
        if (!isObjectInScope(object, dn, scope)) {
            Logger.FINE.log(this, "{0} not in scope {1}?{2}", new Object[]{object, dn, scopeName});
            throw new UrlFilterFailedException();
        }

        // An empty filter part matches every entry, and a filter without enclosing parentheses is
        // wrapped in them.
        if (filterText == null || filterText.length() == 0) {
            return new EvalFilter("(objectclass=*)");
        }
        if (filterText.startsWith("(") && filterText.endsWith(")")) {
            return new EvalFilter(filterText);
        }

        return new EvalFilter("(" + filterText + ")");
    }

    /**
         * Tests if an object has an objectclass attribute with any of a set of
         * strings. String matches are case insensitive. The object is retrieved
         * with just the objectclass attribute. The object is then tested against
         * an LDAP filter. A value starting with a '!' is considered a NOT
         * operator.
         * @param object the object to test.
         * @param objectTypes the classes that the object must be at this level.
         * @param controls the controls for the test.
         * @return {@code true} if the object is an appropriate type.
         * @throws DirectoryServiceException if the test cannot be done.
         *
         */
    public boolean isOfType(final String object,
                            final String[] objectTypes,
                            final DirectoryControls controls) throws DirectoryServiceException {
        if (objectTypes == null || objectTypes.length == 0) {
            return false;
        }

        // Any listed type suffices, so {"group", "!computer"} becomes
        // "(|(objectclass=group)(!(objectclass=computer)))". With a negated entry, any object
        // lacking that class also matches.
        final StringBuilder filter = new StringBuilder("(|");
        for (String o : objectTypes) {
            if (o.startsWith("!")) {
                filter.append("(!(objectclass=").append(o.substring(1)).append("))");
            } else {
                filter.append("(objectclass=").append(o).append(")");
            }

        }
        filter.append(")");

        try {
            EvalFilter ef = new EvalFilter(filter.toString());

            final String[] id = {"objectclass"};
            // This uses the controls as passed, without merging in the global controls. Every
            // NamingException is rethrown here, with no special case for a missing object.
            final DirectoryResponse resp = parent.lookup(object, id, controls);
            final Attributes atts = getLookupAtts(resp);
            // An object without objectclass values never matches, even against a negated type.
            if (atts == null || atts.size() == 0) {
                return false;
            }

            return ef.evaluate(new String[]{object}, false, atts);
        } catch (NamingException e) {
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }

    /**
         * Sets the parent directory service for this helper.
         * @param ds the new directory service this helper should use.
         *
         */
    public void setService(final DirectoryService ds) {
        // Only the service is replaced, and the group cache is not rebuilt.
        parent = ds;
    }

    /**
         * Returns the parent directory service for this helper.
         * @return the service this helper uses for its data.
         *
         */
    public DirectoryService getService() {
        return parent;
    }
    /**
         * Marks an interface as being part of the special query extended operations set.
         *
         */
    public static interface QueryExtendedOp extends ExtendedOp {
    }
    /**
         * Marks an interface as being part of the restricted group cache extended operations set.
         *
         */
    public static interface GroupsCacheExtendedOp extends ExtendedOp {
    }

    public DirectoryResponse extendedOperation(final ExtendedOp operation) throws DirectoryServiceException {
        // GroupsCacheExtendedOp is tested first, so an operation marked with both interfaces
        // receives the group cache, not this helper.
        if (operation instanceof GroupsCacheExtendedOp) {
            final DirectoryControls c = new DirectoryControls();
            c.add("extended.OP_OBJECT", groupCache);
            return operation.execute(c);
        } else if (operation instanceof QueryExtendedOp) {
            final DirectoryControls c = new DirectoryControls();
            c.add("extended.OP_OBJECT", this);
            return operation.execute(c);
        }

        // Any other operation is logged and rejected as an OperationNotSupportedException wrapped
        // in a DirectoryServiceException.
        final DirectoryServiceException dse = DirectoryServiceUtils.getAPIException(new OperationNotSupportedException("Unknown query operation"));
        Logger.throwing(this, "Unsupported extended operation {0} : {1}", new Object[]{operation, dse});
        throw dse;

    }
    /**
         * Returns the members of a group.
         * @param group the group to search.
         * @param controls any controls to apply to the listing.
         * @return the member attributes of the group, flattened into an array.
         * @throws DirectoryServiceException if the group cannot be listed.
         *
         */
    public String[] getMembers(final String group,
                               final DirectoryControls controls) throws DirectoryServiceException {
        try {
            // The walk starts at depth 0, with the given controls merged over the global ones.
            final ArrayList r = getGroupMemberObjects(group, 0, getControls().merge(controls));
            return (String[]) r.toArray(new String[r.size()]);
        } catch (NamingException e) {
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }

    public boolean isValidName(final String object) throws DirectoryServiceException {
        try {
            DirectoryServiceUtils.getNameFromString(object);
            return true;
        } catch (InvalidNameException e) {
            // Only a malformed name counts as invalid, and other naming failures are rethrown.
            Logger.FINEST.log(this, "Object {0} to match is not a DN", object);
            return false;
        } catch (NamingException e) {
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }


    /**
     * Collects every member attribute value of object, then appends the members of nested groups
     * while currentDepth is below NESTED_GROUP_DEPTH. Duplicates are kept, so a member reached
     * through two groups is listed twice. The depth limit also ends cycles between groups.
     */
    protected ArrayList<String> getGroupMemberObjects(final String object,
                                                      final int currentDepth,
                                                      final DirectoryControls c) throws NamingException {

        final String[] gm = c.getStringValues(GROUP_MEMBER_ATTRIBUTES);
        final DirectoryResponse resp = parent.lookup(object, gm, c);
        final Attributes atts = getLookupAtts(resp);

        final ArrayList<String> members = new ArrayList<String>();

        if (atts == null) {
            return members;
        }

        for (NamingEnumeration<String> b = atts.getIDs(); b.hasMore();) {
            final String id = b.next();
            final Attribute att = atts.get(id);
            for (NamingEnumeration vn = att.getAll(); vn.hasMore();) {

                final String an = vn.next().toString();
                members.add(an);
                // Each direct member named by a DN is recorded in the group cache as a member of
                // object, so a listing fills the cache used by isMemberOf.
                if (isValidName(an)) {
                    groupCache.addAsMember(an, object);
                }

                // The group test here uses the global controls, not c.
                if (currentDepth < getMaxGroupDepth(c) && isGroupObject(an)) {
                    members.addAll(getGroupMemberObjects(an, currentDepth + 1, c));
                }
            }
        }


        return members;
    }

    protected boolean objectMembershipMatch(final String object,
                                            final String group,
                                            final DirectoryControls c) throws NamingException {
        boolean matched = false;


        final String[] ogAtts = c.getStringValues(OBJECT_MEMBER_ATTRIBUTES);
        final String[] baseDNs = parent.getBaseDNs();
        String groupDN = group;
        // With exactly one base DN, a group name that lacks it is made absolute, so "cn=admins"
        // with base "dc=example,dc=com" becomes "cn=admins,dc=example,dc=com". With no base DN or
        // several, the name is used unchanged.
        if (baseDNs.length == 1 && !DirectoryServiceUtils.containsBaseDN(group, baseDNs[0])) {
            groupDN = group + "," + baseDNs[0];
        }
        // Object-side values are compared as DNs, and nested groups are not followed (findGroup is
        // false).
        matched = attributesMatch(object, groupDN, ogAtts, c, false, 0, true);
        if (matched) {
            groupCache.addAsMember(object, group);
            return true;
        } else {
            // The short-name fallback runs only when GROUP_SHORT_ATTRIBUTES is configured. Each
            // short value of the group is compared with the object's membership values ignoring
            // case and surrounding whitespace.
            if (!c.contains(QueryHelper.GROUP_SHORT_ATTRIBUTES)) {
                return false;
            }

            final String[] gsAtts = c.getStringValues(GROUP_SHORT_ATTRIBUTES);
            final DirectoryResponse resp = parent.lookup(group, gsAtts, c);
            final Attributes atts = getLookupAtts(resp);

            if (atts == null || atts.size() == 0) {
                return false;
            }

            for (NamingEnumeration<String> b = atts.getIDs(); !matched && b.hasMore();) {
                final String id = b.next();
                final Attribute att = atts.get(id);
                final NamingEnumeration vn = att.getAll();
                while (vn.hasMore()) {
                    final Object av = vn.next();
                    matched = attributesMatch(object, av, ogAtts, c, false, 0, false);
                    if (matched) {
                        break;
                    }
                }
            }

            if (matched) {
                groupCache.addAsMember(object, group);
                return true;
            }
        }
        return matched;
    }

    protected boolean groupMembershipMatch(final String group,
                                          final String object,
                                          final DirectoryControls c) throws NamingException {

        final String[] gmAtts = c.getStringValues(GROUP_MEMBER_ATTRIBUTES);

        final String[] baseDNs = parent.getBaseDNs();
        String objectDN = object;
        // This applies the same base DN completion as objectMembershipMatch, here to the object,
        // and the completed name is also what gets cached.
        if (baseDNs.length == 1 && !DirectoryServiceUtils.containsBaseDN(object, baseDNs[0])) {
            objectDN = object + "," + baseDNs[0];
        }
        // Group-side values are compared as DNs, and nested groups are followed (findGroup is
        // true) up to NESTED_GROUP_DEPTH.
        if (attributesMatch(group, objectDN, gmAtts, c, true, 0, true)) {
            groupCache.addAsMember(objectDN, group);
            return true;
        }

        // handle the fact that a group may contain a short name
        if (!c.contains(QueryHelper.OBJECT_SHORT_ATTRIBUTES)) {
            return false;
        }

        // The object is looked up by its completed DN to get its short names, which are then
        // compared with the group's member values as plain strings, still following nested groups.
        final String[] osAtts = c.getStringValues(OBJECT_SHORT_ATTRIBUTES);
        final DirectoryResponse resp = parent.lookup(objectDN, osAtts, c);
        final Attributes atts = getLookupAtts(resp);
        if (atts == null || atts.size() == 0) {
            return false;
        }

        boolean matched = false;
        for (NamingEnumeration<String> b = atts.getIDs(); !matched && b.hasMore();) {
            final String id = b.next();
            final Attribute att = atts.get(id);
            final NamingEnumeration vn = att.getAll();
            while (vn.hasMore()) {
                final Object av = vn.next();
                matched = attributesMatch(group, av, gmAtts, c, true, 0, false);
                if (matched) {
                    break;
                }
            }
        }

        if (matched) {
            groupCache.addAsMember(objectDN, group);
            return true;
        }

        return matched;
    }


    // looks up the attributes of a and compares their values with b; nested groups are followed when findGroup is set
    protected boolean attributesMatch(final String a,
                                      final Object b,
                                      final String[] ogAtts,
                                      final DirectoryControls c,
                                      final boolean findGroup,
                                      final int currentGroupDepth,
                                      final boolean searchValueIsdn) throws NamingException {
        // When searchValueIsdn is set, b must parse as a name before any lookup is done, and a
        // malformed DN is a non-match, not an error.
        if (searchValueIsdn && !isValidName(b.toString())) {
            Logger.FINEST.log(this, "Object {0} is not valid DN", b);
            return false;
        }

        final DirectoryResponse resp = parent.lookup(a, ogAtts, c);
        final Attributes atts = getLookupAtts(resp);

        if (atts == null) {
            return false;
        }

        for (NamingEnumeration<String> e = atts.getIDs(); e.hasMore();) {
            final String id = e.next();
            final Attribute att = atts.get(id);
            for (NamingEnumeration<?> vn = att.getAll(); vn.hasMore();) {
                final Object av = vn.next();

                if ((av instanceof String) && (b instanceof String)) {
                    // quick compare, then compare of names
                    String as = (String) av;
                    final String bs = (String) b;
                    // DN values are compared through namesAreEqual. Short values are compared
                    // ignoring case and surrounding whitespace, so " Admins" matches "admins".
                    if (searchValueIsdn && DirectoryServiceUtils.namesAreEqual(as, bs)) {
                        return true;
                    } else if (!searchValueIsdn && (as.equalsIgnoreCase(bs) ||
                            as.trim().equalsIgnoreCase(bs.trim()))) {
                        return true;
                    } else if (findGroup && // if searching groups
                            currentGroupDepth < getMaxGroupDepth(c) && // and not too deep yet
                            isGroupObject(as, c) && // and the object is a group
                            attributesMatch(as, bs, ogAtts, c, true, currentGroupDepth + 1, searchValueIsdn)) { // and its members match the object
                        // transitive membership validated
                        return true;
                    }
                } else if ((av instanceof byte[]) && (b instanceof byte[])) {
                    // equals on byte[] is identity, so binary values are compared by content here.
                    if (Arrays.equals((byte[]) av, (byte[]) b)) {
                        return true;
                    }
                } else if (av.equals(b)) {
                    return true;
                }
            }
        }

        return false;
    }

    protected int getMaxGroupDepth(final DirectoryControls c) throws NamingException {
        final String depth = c.getStringValue(NESTED_GROUP_DEPTH, 0);
        // A missing NESTED_GROUP_DEPTH yields 0, which turns off nested lookups everywhere. A
        // non-numeric value throws NumberFormatException, which is not a NamingException and so is
        // not wrapped by callers.
        return (depth == null) ? 0 : Integer.parseInt(depth);
    }

    protected Attributes getLookupAtts(final DirectoryResponse resp) throws NamingException {
        // Callers treat a null result as having no attributes.
        return (Attributes) resp.getResultData("result.LOOKUP");
    }

    /**
         * A task that replaces the group cache.
         *
         */
    public class SwitchGroupCacheTask implements ExtendedOp {

        public DirectoryResponse execute(final DirectoryControls c) throws DirectoryServiceException {
            Object o = c.getValue("extended.OP_OBJECT", 0);
            if (!(o instanceof GroupCache)) {
                final ControlConfigException cce = new ControlConfigException("Switch group cache failed: Incorrect operation object : ", null, c.get("extended.OP_OBJECT"));
                Logger.throwing(this, "Incorrect operation object {0} : {1}", new Object[]{o, cce});
                throw cce;
            }
            // The new cache is installed before the old one is flushed.
            final GroupCache gc = QueryHelper.this.groupCache;
            QueryHelper.this.groupCache = (GroupCache) o;
            gc.flush();
            return new DirectoryResponse(c);
        }
    }

    /**
         * A task that reports the groups held in the group cache.
         *
         */
    public class QueryGroupCacheTask implements ExtendedOp {
        /**
                 * The total number of groups cached.
                 */
        public static final String SIZE = "query.GROUP_CACHE_SIZE";
        /**
                 * A result attribute containing the groups cached. Only groups can be cached.
                 */
        public static final String CACHED_GROUPS = "search.CACHED_GROUPS";

        public DirectoryResponse execute(final DirectoryControls c) throws DirectoryServiceException {
            final DirectoryResponse resp = new DirectoryResponse(c);

            final Set memberGroups = QueryHelper.this.groupCache.keySet();
            final String[] groups = new String[memberGroups.size()];
            int i = 0;

            // Keys are cast to LdapName, so a key of another type would throw ClassCastException.
            for (LdapName name : (Set<LdapName>) memberGroups) {
                groups[i++] = name.toString();
            }
            resp.addResultData(CACHED_GROUPS, groups);
            resp.addResultData(SIZE, groups.length);

            return resp;
        }
    }
}
