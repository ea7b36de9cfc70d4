/*
 * Holds a login name and passwords in one JNDI attribute set, and lookup results such as DN or
 * domain in a second, replaceable set. The constructors derive USER from the name, and also DOMAIN
 * for names of the form user@domain. The getters read typed values back and pass JNDI failures to
 * DirectoryServiceUtils.getAPIException. getDomain and getDistinguishedName choose between the two
 * sets. promoteNewPassword moves a pending new password into place, and hasDN and toString build
 * on the same lookups.
 */
package com.sun.directoryservices.auth;

import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Object containing an authentication credential (name and passwords), further attributes and
 * system attributes such as the DN. Note: add* and set* methods are generally not thread safe.
 */
public class Credential implements Serializable {

    private static final long serialVersionUID = 2955545259956927170L;
    public static final String DN = "dn";
    public static final String NAME = "name";
    public static final String PASSWORD = "password";
    public static final String NEW_PASSWORD = "newPassword";
    public static final String OLD_PASSWORD = "oldPassword";
    public static final String DOMAIN = "domain";
    public static final String USER = "user";
    private static final Pattern NAME_WITH_DOMAIN = Pattern.compile("^(.[^@]+)@(\\p{ASCII}+)$");
    /**
     * The Attributes object passed to the constructor is stored and written to, not copied.
     */
    private final Attributes attributes;
    /**
     * Not final, so that flushSystemAttributes can swap in an empty set.
     */
    private Attributes systemAttributes;
    /**
     * Fixed at construction; when true, the name itself serves as the DN.
     */
    private final boolean isNameDN;

    public Credential(String name, char[] password, boolean isNameDN) {
        this(name, password, new BasicAttributes(), isNameDN);
    }

    public Credential(String name, char[] password, char[] newPassword, boolean isNameDN) {
        this(name, password, newPassword, new BasicAttributes(), isNameDN);
    }
    
    /**
     * Each put replaces any attribute of the same name already in the supplied set, so NAME and
     * PASSWORD always reflect the arguments. A DOMAIN already in the set survives when the name
     * has no domain part.
     */
    public Credential(String name, final char[] password, final Attributes attributes, boolean isNameDN) {
        this.isNameDN = isNameDN;
        this.systemAttributes = new BasicAttributes(); //start empty
        this.attributes = attributes;
        this.attributes.put(new BasicAttribute(NAME, name));
        this.attributes.put(new BasicAttribute(PASSWORD, password));
        if (isNameDN) {
            this.attributes.put(new BasicAttribute(DN, name));
        }
        // A null name skips the split, so no USER is added and getUser returns null unless the
        // supplied set already had one.
        if (name != null) {
            Matcher nameMatcher = NAME_WITH_DOMAIN.matcher(name);

            if (nameMatcher.matches()) {
                this.attributes.put(new BasicAttribute(USER, nameMatcher.group(1)));
                this.attributes.put(new BasicAttribute(DOMAIN, nameMatcher.group(2)));
            } else {
                this.attributes.put(new BasicAttribute(USER, name));
            }
        }
    }
    
    public Credential(String name, final char[] password, final char[] newPassword, 
            final Attributes attributes, boolean isNameDN) {
        this(name, password, attributes, isNameDN);
        // Put after the delegated constructor, so any newPassword already in the supplied set is
        // overwritten.
        this.attributes.put(new BasicAttribute(NEW_PASSWORD, newPassword));
    }

    public String getUser() throws DirectoryServiceException {
        return (String) getAttributeValue(USER);
    }

    public String getName() throws DirectoryServiceException {
        return (String) getAttributeValue(NAME);
    }

    /**
     * A DOMAIN system attribute takes precedence over the one parsed from the name; the result is
     * null when neither exists.
     */
    public String getDomain() throws DirectoryServiceException {
        if (containsSystemAttribute(DOMAIN)) {
            return (String) getSystemAttributeValue(DOMAIN);
        } else if (containsAttribute(DOMAIN)) {
            return (String) getAttributeValue(DOMAIN);
        } else {
            return null;
        }
    }

    /**
     * When isNameDN, the DN is the name given at construction and system attributes are ignored;
     * otherwise it comes from a DN system attribute, else null.
     */
    public String getDistinguishedName() throws DirectoryServiceException {                
        if (isNameDN) {
            return (String) getAttributeValue(DN);
        } else if (containsSystemAttribute(DN)) {
            return (String) getSystemAttributeValue(DN);
        } else {
            return null;
        }
    }

    /**
     * Catches every exception, so a stored value that is not a char[] reaches getAPIException as a
     * ClassCastException, just like a NamingException.
     */
    public char[] getPassword() throws DirectoryServiceException {
        try {
            final Attribute password = this.attributes.get(PASSWORD);

            if (password == null) {
                return null;
            } else {
                return (char[]) password.get();
            }
        } catch (Exception e) {
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }
    
    public char[] getNewPassword() throws DirectoryServiceException {
        try {
            final Attribute password = this.attributes.get(NEW_PASSWORD);

            if (password == null) {
                return null;
            } else {
                return (char[]) password.get();
            }
        } catch (Exception e) {
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }

    public void setNewPassword(char[] newPassword) {
        this.attributes.put(new BasicAttribute(NEW_PASSWORD, newPassword));
    }
    
    public char[] getOldPassword() throws DirectoryServiceException {
        try {
            final Attribute password = this.attributes.get(OLD_PASSWORD);

            if (password == null) {
                return null;
            } else {
                return (char[]) password.get();
            }
        } catch (Exception e) {
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }

    public NamingEnumeration<? extends Attribute> getAttributes() {
        return this.attributes.getAll();
    }

    /**
     * Returns the first value, or null both for an absent attribute and for one with no values.
     */
    public Object getAttributeValue(String name) throws DirectoryServiceException {
        try {
            final Attribute a = this.attributes.get(name);

            if (a == null || a.size() == 0) {
                return null;
            } else {
                return a.get();
            }
        } catch (NamingException e) {
            throw DirectoryServiceUtils.getAPIException(e);
        }
    }

    public Attribute getAttribute(String name) {
        return this.attributes.get(name);
    }

    public void addAttribute(Attribute attr) {
        this.attributes.put(attr);
    }

    public void addAttribute(String name, Object value) {
        this.attributes.put(new BasicAttribute(name, value));
    }
  
    public void addSystemAttribute(Attribute attr) {
        this.systemAttributes.put(attr);
    }

    public Attribute getSystemAttribute(String name) {
        return this.systemAttributes.get(name);
    }
    
    /**
     * Expects the attribute to exist; getDomain and getDistinguishedName call
     * containsSystemAttribute first.
     */
    public Object getSystemAttributeValue(String name) throws DirectoryServiceException {
        try {
            return this.systemAttributes.get(name).get();
        } catch (NamingException ex) {
            throw DirectoryServiceUtils.getAPIException(ex);
        }
    }

    public boolean containsSystemAttribute(String name) {
        if (this.systemAttributes.get(name) != null) {
            return true;
        } else {
            return false;
        }
    }

    public Attribute removeSystemAttribute(String name) {
        return this.systemAttributes.remove(name);
    }

    public boolean containsAttribute(String name) {
        return this.attributes.get(name) != null;
    }

    /**
     * Acts only when a new password is pending. With password 'a' and new password 'b', it leaves
     * PASSWORD 'b', OLD_PASSWORD 'a' and NEW_PASSWORD still 'b'.
     */
    public void promoteNewPassword() throws DirectoryServiceException {
        final char[] oldPass = getPassword();
        final char[] newPass = getNewPassword();

        if (newPass != null) {
            // put(String, Object) replaces the existing attribute rather than adding a second
            // value.
            this.attributes.put(PASSWORD, newPass);
            this.attributes.put(OLD_PASSWORD, oldPass);
        }
    }

    public boolean hasDN() {
       return (this.isNameDN || this.containsSystemAttribute(DN));
    }
    
    /**
     * Drops any DN or DOMAIN gathered into the system set, so hasDN afterwards depends only on
     * isNameDN.
     */
    public void flushSystemAttributes() {
        this.systemAttributes = new BasicAttributes();
    }
    
    @Override
    public String toString() {
        try {
            if (this.hasDN()) {
                return this.getName() + "(DN:" + this.getDistinguishedName() + ")";
            } else {
                return this.getName();
            }
        } catch (DirectoryServiceException e) {
            // Falls back to the default Object form when a lookup throws.
            return super.toString();
        }
    }      
}
