/*
 * Authentication failure for a credential that matched ambiguously. At construction it copies the
 * given attribute names into its own list, and getDisambiguationAttributes returns a new array on
 * each call.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Authentication failure caused by an ambiguous credential. Carries the attributes that can be used
 * for disambiguation.
 */
public class AmbiguousLoginException extends AuthenticationException {

    private static final long serialVersionUID = -130221875295681852L;
    
    @SuppressWarnings("FieldMayBeFinal")
    protected List<String> disambigAttrs = new ArrayList<String>();

    public AmbiguousLoginException(String[] disambiguationAttributes, DirectoryResponse response, Credential cred) {
        super("Ambiguous Credential", null, response, cred);
        // Names are appended in order and duplicates are kept; a null array throws
        // NullPointerException here.
        for (String attribute : disambiguationAttributes) {
            this.disambigAttrs.add(attribute);
        }
    }

    public String[] getDisambiguationAttributes() {
       return this.disambigAttrs.toArray(new String[this.disambigAttrs.size()]);
    }
}
