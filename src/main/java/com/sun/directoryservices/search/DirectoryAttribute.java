package com.sun.directoryservices.search;

import java.util.Iterator;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/**
 * Attribute whose String values can be matched without regard to case. The value list is
 * unordered, and 'caseMatters' only changes how 'contains' compares.
 */
public class DirectoryAttribute extends BasicAttribute {
    private static final long serialVersionUID = 3506142898567518654L;
    protected boolean caseMatters;
        
    public DirectoryAttribute(String attrID, Object val, boolean caseMatters){
        // 'false' makes the value list unordered.
        super(attrID, val, false);
        this.caseMatters = caseMatters;
    } 
    
    public DirectoryAttribute(Attribute oldAtt, boolean caseMatters) throws NamingException {
        // Starts with no values; the values are then shared with or copied from 'oldAtt'.
        super(oldAtt.getID(), false);        
        this.caseMatters = caseMatters;

        // share the value list of another DirectoryAttribute instead of copying it
        if (oldAtt instanceof DirectoryAttribute)
            this.values = ((DirectoryAttribute)oldAtt).values;
        else for (int i = 0; i < oldAtt.size(); i++)
            this.values.add(oldAtt.get(i));
    }
    
    /**
     * Adds case insensitivity: From Attribute API
     * 
     * Determines whether a value is in the set of values of this attribute.
     * 
     * When comparing two values for equality you should be aware of at least
     * the following general approaches such a comparison could be based on:
     * 
     * 1. reference equality such as ((a == b) || (a == null && b == null))
     * 2. object equality defined by the equals(Object) method such as
     * ((a.equals(b)) || (a == null && b == null))
     * 3. equivalence as defined by some appropriate equivalence matching rule
     * that is typically based on the object's syntax such as (using the
     * caseIgnoreMatch rule)
     * (a.toUpperCase().equals(b.toUpperCase()) || (a == null && b == null))
     * 
     * In this class, the case of a String value is ignored unless
     * 'caseMatters' is set. If it is set, or the value is not a String, the
     * standard containment check of the superclass is used.
     */
    public boolean contains(Object val) {
        // compare strings ignoring case unless case matters
        if (!caseMatters && val instanceof String) { return containsIgnoreCase((String)val); }
        
        // otherwise, use the default containment functionality
        else { return super.contains(val); }
    }
    
    /**
     * Checks whether the given value is one of this attribute's values,
     * comparing String values without regard to case. The standard
     * 'contains' method calls this when case does not matter.
     * 
     * @param val the value to look for
     * @return - 'true' if the value, ignoring case, is an element of this
     *         attribute, 'false' otherwise.
     */
    public boolean containsIgnoreCase(String val){
        // An exact match is tried first so that the case-insensitive scan runs only on a miss.
        if (this.values.contains(val)) return true;
        else {
            Iterator i = this.values.iterator();
            while (i.hasNext()) {
                Object member = i.next();
                if (member instanceof String) {
                    if (val.equalsIgnoreCase((String) member)) return true;
                } else {
                    // non-string values cannot match a case insensitive comparison
                    continue;
                }
            }
        }
        return false;
    }

    /**
     * Equal only to another DirectoryAttribute. A plain BasicAttribute with the same ID and values
     * is not equal.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof DirectoryAttribute)) return false;
        else return super.equals(obj);
    }
    
    public int hashCode() {
        // equals ignores the case setting, so the hash leaves it out too.
        return super.hashCode();
    }
    
}
