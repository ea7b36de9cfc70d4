package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

import java.util.Arrays;

/**
 * Controller for lookup operation
 */
public class LookupRequest extends Request
{
   private final String name;
   /**
    * The array is kept by reference, so later changes by the caller show through getLookupAttrs. A
    * null array means all attributes.
    */
   private String []lookupAttrs;

   /**
    * Constructor
    *
    * @param name directory name to lookup
    * @param lookupAttrs names of requested attributes. Request all if null
    */
   public LookupRequest(String name, String []lookupAttrs)
   {
      super(Type.LOOKUP);

      this.name = name;
      this.lookupAttrs = lookupAttrs;
   }

   /**
    * Constructor
    *
    * @param name directory name to lookup
    * @param lookupAttrs names of requested attributes. Request all if null
    * @param extraControls list of controls to add to the request
    */
   public LookupRequest(String name, String[] lookupAttrs,
         LdapControl[] extraControls)
   {
      super(Type.LOOKUP, extraControls);

      this.name = name;
      this.lookupAttrs = lookupAttrs;
   }

   /**
    * Constructor for full object lookup of name.
    *
    * @param name directory name to lookup
    */
   public LookupRequest(String name)
   {
      this(name, null);
   }

   /**
    * Get the String name to lookup in the directory
    */
   public String getName()
   {
      return name;
   }

   /**
    * Get the array of attribute names to get in lookup
    */
   public String[] getLookupAttrs()
   {
      return lookupAttrs;
   }

   @Override
   public String toString()
   {
      // Arrays.toString prints "null" for a null array, giving for example "uid=a attrs(null)".
      return name + " attrs(" + Arrays.toString(lookupAttrs) + ")";
   }
}
