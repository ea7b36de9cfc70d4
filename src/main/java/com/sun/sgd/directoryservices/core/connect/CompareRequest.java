/*
 * Request for an LDAP compare. It holds the entry DN, the attribute name and the value to check,
 * set once, plus the LDAP controls passed on to Request.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

/**
 * Holds an LDAP compare: does the entry hold the value in the attribute.
 */
public class CompareRequest extends Request {
    private final String dn;
    private final String attributeName;
    private final String attributeValue;

    public CompareRequest(String dn, String attributeName, String attributeValue,
            LdapControl[] ctls) {
        // Tags the request as COMPARE so a connection can tell which operation to run.
        super(Type.COMPARE, ctls);
        this.dn = dn;
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
    }

    public String getDN() {
        return dn;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    @Override
    public String toString() {
        // The compared value is left out of the text form.
        return dn + " compare(" + attributeName + ")";
    }
}
