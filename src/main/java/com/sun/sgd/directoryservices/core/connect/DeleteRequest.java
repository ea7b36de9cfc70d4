/*
 * Delete request carrying only the entry name and the LDAP controls, tagged DELETE for the
 * connection.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

/**
 * Holds the name of an entry to delete.
 */
public class DeleteRequest extends Request {
    private final String name;

    public DeleteRequest(String name, LdapControl[] ctls) {
        super(Type.DELETE, ctls);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
