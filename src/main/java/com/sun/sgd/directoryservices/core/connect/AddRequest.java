/*
 * An immutable ADD request: both constructors tag it with Type.ADD and fix the name and
 * attributes, and the second also hands optional LDAP controls to Request.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

import javax.naming.directory.Attributes;

/**
 * Holds the name and attributes for an entry to create. Connection.add passes both to
 * createSubcontext unchanged.
 */
public class AddRequest extends Request {
    private final String name;
    private final Attributes attrs;

    public AddRequest(String name, Attributes attrs) {
        super(Type.ADD);
        this.name = name;
        this.attrs = attrs;
    }

    /**
     * The controls go to the Request superclass; only the name and attributes are kept here.
     */
    public AddRequest(String name, Attributes attrs, LdapControl[] ctls) {
        super(Type.ADD, ctls);
        this.name = name;
        this.attrs = attrs;
    }

    public String getName() {
        return name;
    }

    public Attributes getAttrs() {
        return attrs;
    }

    @Override
    public String toString() {
        // A null attrs prints as "attrs(null)".
        return name + " attrs(" + attrs + ")";
    }
}
