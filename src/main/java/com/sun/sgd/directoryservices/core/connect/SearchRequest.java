package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.sgd.directoryservices.core.util.LdapControl;

import java.util.Arrays;

/**
 * SearchRequest object represents a <code>Request.Type.SEARCH</code> Directory operation.
 * <code>SearchRequest</code> objects offer a way to query a Directory.
 *
 */
public class SearchRequest extends Request {

    private final String baseDN;
    private final int scope;
    private final String filter;
    private final String[] attrs;
    private final DirectoryControls directoryControls;

    /**
     * Constructor that accepts relevant parameters for a Search.
     *
     * @param baseDN Distinguished Name representing the scope of the search
     * @param scope  ldap scope parameter ( 0, 1, 2 )
     * @param filter String representing an ldap filter.
     * @param attrs  An array of attributes that should be returned
     */
    public SearchRequest(String baseDN, int scope, String filter, String[] attrs) {
        this(baseDN, scope, filter, attrs, null, null);
    }

    /**
     * Constructor for a search with its own directory controls (such as a time or count limit)
     * and LDAP request controls.
     *
     * @param directoryControls controls of this search, merged over the connection's; may be null
     * @param controls LDAP request controls; may be null
     */
    public SearchRequest(String baseDN, int scope, String filter, String[] attrs,
            DirectoryControls directoryControls, LdapControl[] controls) {
        super(Request.Type.SEARCH, controls);
        this.baseDN = baseDN;
        // Scope is not range-checked here, so callers must pass 0, 1 or 2.
        this.scope = scope;
        this.filter = filter;
        // The attribute array is kept as passed, not copied.
        this.attrs = attrs;
        this.directoryControls = directoryControls;
    }

    /**
     * Returns the directory controls of this search, or null.
     */
    public DirectoryControls getDirectoryControls() {
        return directoryControls;
    }

    /**
     * Returns an array containing all the attributes this <code>SearchRequest</code>
     * wants returned.
     * @return Attributes that will be returned upon successful completion
     * of this <code>SearchRequest</code>
     */
    public String[] getAttrs() {
        return attrs;
    }

    /**
     * Returns the distinguished name this <code>SearchRequest</code> contains.
     *
     * @return DN string upon which this <code>SearchRequest</code> will search against
     */
    public String getBaseDN() {
        return baseDN;
    }

    /**
     * Returns the filter this <code>SearchRequest</code> will apply.
     *
     * @return Search filter for this <code>SearchRequest</code>
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Returns the scope this <code>SearchRequest</code> will run against.
     *
     * @return Search scope (0,1, or 2)
     */
    public int getScope() {
        return scope;
    }

    /**
     * Prints out all the parameters this <code>SearchRequest</code> represents.
     *
     * @return basic String representation of this <code>SearchRequest</code>
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Example: base "dc=example", scope 2, filter "(cn=*)" and attrs {"cn","mail"} give
        // "dc=example scope(2) filter((cn=*)) atts([cn, mail])". A null attrs prints "atts(null)".
        sb.append(baseDN).append(" scope(").append(scope).append(") filter(").append(filter).append(")");
        sb.append(" atts(").append(Arrays.toString(attrs)).append(")");
        return sb.toString();
    }
}
