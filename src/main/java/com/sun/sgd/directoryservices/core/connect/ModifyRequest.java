package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

import java.util.Arrays;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;

/**
 * Request class for modify operation.
 */
public class ModifyRequest extends Request
{
   private final String name;
   /**
    * Arrays passed to the array constructors are kept by reference, not copied.
    */
   private final ModificationItem []modItems;

   /**
    * Constructor
    *
    * @param name JNDI String identifier for entry
    * @param modItems array of modification items to execute
    */
   public ModifyRequest(String name, ModificationItem []modItems)
   {
      this(name, modItems, null);
   }

   /**
    * Constructor
    *
    * @param name JNDI String identifier for entry
    * @param modItems array of modification items to execute
    * @param extraControls extra controls for this request
    */
   public ModifyRequest(String name, ModificationItem []modItems,
         LdapControl[] extraControls)
   {
      super(Type.MODIFY, extraControls);

      this.name = name;
      this.modItems = modItems;
   }

   /**
    * Constructor
    *
    * @param name JNDI String identifier for entry
    * @param modOp LDAP modification operation directive
    * @param attrs attributes to modify
    *
    * @exception NamingException if the given attributes are invalid
    */
   public ModifyRequest(String name, int modOp, Attributes attrs)
      throws NamingException
   {
      this(name, modOp, attrs, null);
   }

   /**
    * Constructor
    *
    * @param name JNDI String identifier for entry
    * @param modOp LDAP modification operation directive
    * @param attrs attributes to modify
    * @param extraControls extra controls for this request
    *
    * @exception NamingException if the given attributes are invalid
    */
   public ModifyRequest(String name, int modOp, Attributes attrs,
         LdapControl[] extraControls) throws NamingException
   {
      super(Type.MODIFY, extraControls);
      this.name = name;

      // One item is made per attribute, all with the same modOp. Three attributes with
      // REPLACE_ATTRIBUTE give three replace items, in the order attrs.getAll() returns them.
      // Empty attrs gives a zero-length array.
      modItems = new ModificationItem[attrs.size()];
      NamingEnumeration attrIter = attrs.getAll();
      int i = 0;
      while( attrIter.hasMore() )
      {
         Attribute attr = (Attribute)attrIter.next();
         modItems[i++] = new ModificationItem(modOp, attr);
      }
   }

   /**
    * Get the array of modification items that are part of this request
    */
   public ModificationItem []getModificationItems()
   {
      return modItems;
   }

   /**
    * Get the entry name String
    */
   public String getName()
   {
      return name;
   }

   @Override
   public String toString()
   {
      // Each item is printed through its own toString inside brackets, for example "uid=a
      // mods([...])".
      return name + " mods(" + Arrays.toString(modItems) + ")";
   }
}
