package com.sun.directoryservices.control;

import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * The DirectoryControls class implements a nammed map of controls usually
 * implemented by name/value pairs where the value can be a single or multi
 * valued attribute.
 * <p>
 * Multi valued attributes are considered elements of a sequential array.
 * <p>
 * Auxiliary methods provide access to configured values parsed based on inferred or
 * expected content. For example, the {@link #getNumberValue(String, int) getNumberValue() method},
 * tries to return an attribute as a subclass of java.lang.Number
 *
 */
public class DirectoryControls implements Serializable {
  /**
   * Fixed serial form version; changing it makes previously serialized instances unreadable.
   */
  private static final long serialVersionUID = -6592395848401801028L;
  /**
   * Keyed by control name; each name holds at most one Attribute, and adding a control with an
   * existing name replaces it.
   */
  protected Attributes controls;

  /**
   * Create a new Controls object with an empty controls Map
   */
  public DirectoryControls() {
    controls = new BasicAttributes();
  }

  /**
   * Create a new Controls object from the supplied Attributes
   *
   * @param attributes The Attributes to initialize the control set
   * @see #addAll
   */
  public DirectoryControls(Attributes attributes) throws DirectoryServiceException {
    this();
    addAll(attributes);
  }

  /**
   * Copy constructor
   * @param source The controls to copy
   */
  public DirectoryControls(DirectoryControls source) throws DirectoryServiceException {
    // The controls go into a new container, so adding or removing controls on the copy does not
    // change the source set.
    this(source.controls);
  }

  /**
   * Returns true if this set of controls has no controls
   * @return True if there are no controls
   */
  public boolean empty() {
    return controls.size() == 0;
  }

  /**
   * Add a control
   *
   * @param a The control to be added
   *
   * @see Attribute
   */
  public void add(Attribute a) {
    controls.put(a);
  }

  /**
   * Add a single or multi-valued control from raw name and value. Multi-valued
   * control values are passed as arrays or Collections
   *
   * @param name The name of the control
   * @param value The value or values of the control
   *
   * @see BasicAttribute
   */
  public void add(String name, Object value) {
    // Arrays, of objects or of primitives, keep element order; Collections are added in iteration
    // order. The new attribute is unordered, so a repeated value is stored once.
    BasicAttribute a = new BasicAttribute(name);
    if (value.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(value); i++) {
        a.add(Array.get(value, i));
      }
    }
    else if (value instanceof Collection) {
      Collection mv = (Collection) value;
      for (Object v : mv) {
        a.add(v);
      }
    }
    else {
      a.add(value);
    }
    // Replaces any control already present under the same name.
    controls.put(a);
  }

  /**
   * Add a set of Controls to the current set
   *
   * @param attributes The set of Controls to add
   * @see Attributes
   * @see #add(Attribute a)
   */
  public void addAll(Attributes attributes) throws DirectoryServiceException {
    try {
      NamingEnumeration entries = attributes.getAll();
      while (entries.hasMore()) {
        // A control with a name already present is replaced; merge relies on this so the added set
        // takes precedence.
        controls.put((Attribute) entries.next());
      }
    }
    catch (NamingException ex) {
      throw controlException(ex);
    }
  }

  /**
   * Remove an attribute by name
   *
   * @param name The attribute name
   *
   * @see Attributes
   * @return The removed attribute
   */
  public Attribute remove(String name) {
    return controls.remove(name);
  }

  /**
   * Returns a Control by name
   *
   * @param name The control name
   * @return The Control by name
   */
  public Attribute get(String name) {
    return controls.get(name);
  }

  /**
   * The raw Controls Map
   *
   * @return The raw Map of controls
   */
  public Attributes getAll() {
    return controls;
  }

  /**
   * Return a single value of either a singled valued control or a single value
   * at the supplied index in a multi valued control
   *
   * @param name The control name
   * @param index The index into a multi valued control if applicable
   * @return The native java object representation of the value or null if missing
   * @throws com.sun.directoryservices.service.DirectoryServiceException On syntax exception
   *
   * @see Attribute
   */
  public Object getValue(String name, int index) throws DirectoryServiceException {
    // A missing control, a negative index or an index past the last value all give null rather
    // than an exception.
    Object[] values = getValues(name);
    if (index >= 0 && values.length > index) {
      return values[index];
    }
    return null;
  }

  /**
   * Same bounds rules as getValue, but the value is returned through toString().
   */
  public String getStringValue(String name, int index) throws DirectoryServiceException {
    Object[] values = getValues(name);
    if (index >= 0 && values.length > index) {
      return values[index].toString();
    }
    return null;
  }

  /**
   * Return a single value of either a singled valued control or a single value
   * at the supplied index in a multi valued control as a boolean value
   *
   * @param name The control name
   * @param index The index into a multi valued control if applicable
   * @return The parsed boolean value or false if missing
   * @throws DirectoryServiceException If the control values can't be read
   *
   * @see Attribute
   */
  public boolean getBooleanValue(String name, int index) throws DirectoryServiceException {
    String[] values = getStringValues(name);
    if (index >= 0 && values.length > index) {
      // Only "true" in any letter case gives true; any other text, such as "yes" or "1", gives
      // false.
      return Boolean.parseBoolean(values[index]);
    }
    return false;
  }

  /**
   * Get a single value of either a singled valued control or a single value
   * at the supplied index in a multi valued control as a Number value
   *
   * @param name The control name
   * @param index The index into a multi valued control if applicable
   * @return The native java object representation of the value or null if missing
   * @throws com.sun.directoryservices.service.DirectoryServiceException On value parse error
   * @see Number
   */
  public Number getNumberValue(String name, int index) throws DirectoryServiceException {
    // Numbers are returned as stored. Strings are always parsed as Double, so "42" gives 42.0, not
    // an Integer. Values of any other type, and missing values, give null.
    Number result = null;
    try {
      Object value = getValue(name, index);
      if (value instanceof Number) {
        result = (Number) value;
      }
      else if (value instanceof String) {
        result = Double.valueOf((String) value);
      }
    }
    catch (NamingException ex) {
      Logger.throwing(this, "Failed to get number control value : {0}", new Object[] { ex });
      throw DirectoryServiceUtils.getAPIException(ex);
    }
    catch (NumberFormatException ex) {
      throw new ControlConfigException("Control not a numeric value", ex, get(name));
    }
    return result;
  }

  /**
   * Returns all values of the specified control as Object array
   *
   * @param name The control name
   * @return An array with all values of the specified control
   * @throws DirectoryServiceException If a syntax or other error occurs parsing
   * the control attributes
   */
  public Object[] getValues(String name) throws DirectoryServiceException {
    try {
      Attribute controlAttr = get(name);
      if (controlAttr == null || controlAttr.size() == 0) {
        return new Object[0];
      }
      // Index order matches the attribute's value order, which getValue(name, index) relies on.
      Object[] values = new Object[controlAttr.size()];
      for (int i = 0; i < controlAttr.size(); i++) {
        values[i] = controlAttr.get(i);
      }
      return values;
    }
    catch (NamingException e) {
      throw controlException(e);
    }
  }

  /**
   * Parse the named control into an array object of the supplied type. The type
   * must be castable from each value. Note that if the type is not castable a runtime
   * ArrayStoreException will be thrown
   *
   * @param <T> The element type
   * @param name The name of the control
   * @param type An array implementation of the supplied type used to create the
   * return list. The actual parsed values must be castable to this type
   * @return The list of parsed values
   * @throws DirectoryServiceException If the value can't be read
   * @throws ArrayStoreException If a parsed value can't be stored in the supplied array type
   */
  public <T> T[] getValues(String name, T[] type) throws DirectoryServiceException {
    // toArray fills the supplied array when it is large enough, otherwise it allocates one of the
    // same element type. Passing a zero-length array such as new String[0] always yields a fresh,
    // exactly sized array.
    return this.<T>getValuesList(name, new ArrayList<T>()).toArray(type);
  }

  /**
   * Parse the named control into a list of the supplied type. The type must be
   * castable from each value. Note that the cast is unchecked, so a value that is
   * not of the type causes a ClassCastException when it is used
   *
   * @param <T> The element type
   * @param name The name of the control
   * @param list An existing instance of a list to hold the values
   * @return The list of parsed values
   * @throws DirectoryServiceException If the value can't be read
   */
  public <T> List<T> getValuesList(String name, List<T> list) throws DirectoryServiceException {
    // Values are appended to the supplied list, which is not cleared first; a missing or empty
    // control returns it unchanged.
    try {
      Attribute controlAttr = get(name);
      if (controlAttr == null || controlAttr.size() == 0) {
        return list;
      }
      for (int i = 0; i < controlAttr.size(); i++) {
        list.add((T) controlAttr.get(i));
      }
      return list;
    }
    catch (NamingException e) {
      throw controlException(e);
    }
  }

  /**
   * Each value is parsed as "key=value" into the supplied map, which is not cleared. For example "
   * a = b " gives a to b, "key=" gives key to an empty string, and "url=a=b" gives url to "a=b":
   * only the first '=' separates.
   */
  public Map<String,String> getValuesMap(String name, Map<String,String> map) throws DirectoryServiceException {
    try {
      Attribute controlAttr = get(name);
      if (controlAttr == null || controlAttr.size() == 0) {
        return map;
      }
      for (int i = 0; i < controlAttr.size(); i++) {
        // Every value must be a String; a value of another type fails the cast.
        String[] splt = ((String)controlAttr.get(i)).split("=", 2);
        if (splt.length >= 2) {
          map.put(splt[0].trim(), splt[1].trim());
        }
        else if (splt.length == 1) {
          map.put(splt[0], "");
        }
        else {
          // Not reached: split with a limit yields at least one part.
          throw configException("Failed to parse key-value pair", name);
        }
      }
      return map;
    }
    catch (NamingException e) {
      throw controlException(e);
    }
  }

  /**
   * Returns all values of the specified control as String array
   *
   * @param name The control name
   * @return An array with all values of the specified control
   * @throws DirectoryServiceException If a syntax or other error occurs parsing
   * the control attributes
   */
  public String[] getStringValues(String name) throws DirectoryServiceException {
    try {
      Attribute controlAttr = get(name);
      if (controlAttr == null || controlAttr.size() == 0) {
        return new String[0];
      }
      String[] values = new String[controlAttr.size()];
      for (int i = 0; i < controlAttr.size(); i++) {
        values[i] = controlAttr.get(i).toString();
      }
      return values;
    }
    catch (NamingException e) {
      throw controlException(e);
    }
  }

  /**
   * Returns all values of the specified control as a list of Strings, empty when it is missing
   *
   * @param name The control name
   * @return A list of the values of the specified control
   * @throws DirectoryServiceException If the control values can't be read
   */
  public List<String> getStringValuesAsList(String name) throws DirectoryServiceException {
    return new ArrayList<String>(Arrays.asList(getStringValues(name)));
  }

  /**
   * Returns the first value of the named control as a nested set of controls, such as the
   * controls of one service kept in the global controls under the service's id
   *
   * @param name The control name
   * @return The nested controls, or null if missing
   * @throws DirectoryServiceException If the value is not a DirectoryControls
   */
  public DirectoryControls getDirectoryControls(String name) throws DirectoryServiceException {
    Object value = getValue(name, 0);
    if (value != null && !(value instanceof DirectoryControls)) {
      throw invalidControlTypeException(name, DirectoryControls.class);
    }
    return (DirectoryControls) value;
  }

  /**
   * Use the type of raw attribute to create an opaque array of the same type
   * and size. If the attribute is single valued, then a singular type is returned
   * otherwise the array is built from the values of the attribute
   *
   * @param name The name of the attribute
   * @return The type of Control as an array instance, an Object array type if the
   * values of a multi valued control differ in type, or null if missing
   * @throws DirectoryServiceException If a value of the attribute can't be read
   */
  public Class getType(String name) throws DirectoryServiceException {
    // Multiple values give an array class, for example two Strings give String[] and a String with
    // an Integer gives Object[]. A single value gives its own class, not an array class.
    Attribute controlAttr = get(name);
    if (controlAttr == null || controlAttr.size() == 0) {
      return null;
    }
    if (controlAttr.size() == 1) {
      try {
        return controlAttr.get().getClass();
      }
      catch (NamingException ex) {
        throw controlException(ex);
      }
    }
    Object[] value = new Object[controlAttr.size()];
    Class previous = null;
    for (int i = 0; i < controlAttr.size(); i++) {
      try {
        value[i] = controlAttr.get(i);
      }
      catch (NamingException ex) {
        throw controlException(ex);
      }
      Class newType = value[i].getClass();
      // Classes are compared exactly, so an Integer and a Long count as mixed.
      if (i > 0 && newType != previous) {
        return Array.newInstance(Object.class, 0).getClass(); // mixed value types
      }
      previous = newType;
    }
    return Array.newInstance(previous, 0).getClass();
  }

  /**
   * Returns true if the specified control has been set. A control has been set if
   * it contains exactly one Boolean value with value <code>true</code>.
   *
   * @param name The control name
   * @return True if the specified control has been set
   * @throws DirectoryServiceException If the control value can't be read
   */
  public boolean isSet(String name) throws DirectoryServiceException {
    // Only a control holding exactly one Boolean true counts as set. A String "true" or a
    // multi-valued control counts as unset.
    if (!this.contains(name)) {
      return false;
    }
    Attribute attr = controls.get(name);
    if (attr.size() == 0) {
      return false;
    }
    if (attr.size() > 1) {
      return false;
    }
    try {
      Object value = attr.get();
      if (!(value instanceof Boolean)) {
        return false;
      }
      return (Boolean) value;
    }
    catch (NamingException ex) {
      throw controlException(ex);
    }
  }

  /**
   * Returns true if the specified control is defined in the set of controls
   *
   * @param key The key whose presence is being checked
   */
  public boolean contains(String key) {
    return controls.get(key) != null;
  }

  /**
   * Two sets of controls are merged into one new set and returned. Values in
   * the supplied set override those in the current set
   *
   * @param other The other controls to merge
   * @return A new instance of the two sets with the supplied controls taking
   * precidence
   */
  public DirectoryControls merge(DirectoryControls other) throws DirectoryServiceException {
    // May return this instance rather than a copy, so callers must not assume the result is
    // independent of this set.
    if (other == null || other == this || other.empty()) {
      return this;
    }
    // Merged into a copy, so neither this set nor the other set is changed.
    DirectoryControls newControls = new DirectoryControls(this);
    newControls.addAll(other.getAll());
    return newControls;
  }

  /**
   * Fills in only controls whose names are absent here; existing controls always win over
   * defaults, the opposite of merge.
   */
  public void addDefaults(DirectoryControls defaults) throws DirectoryServiceException {
    if (defaults == null || defaults == this || defaults.empty()) {
      return;
    }
    try {
      NamingEnumeration entries = defaults.controls.getAll();
      while (entries.hasMore()) {
        Attribute attr = (Attribute) entries.next();
        if (!this.contains(attr.getID())) {
          controls.put(attr);
        }
      }
    }
    catch (NamingException ex) {
      throw controlException(ex);
    }
  }

  /**
   * Builds a message such as "Attribute x should be 'java.lang.Integer' but is
   * 'java.lang.String'"; when the control is missing or empty the actual type reads "None".
   */
  public InvalidControlStateException invalidControlTypeException(String name, Class type) {
    Attribute control = get(name);
    String message = "";
    String typeName = "None";
    DirectoryServiceException cause = null;

    try {
      if (control != null && control.size() > 0) {
        typeName = getType(name).getName();
      }
      message = "Attribute " + name + " should be '" + type.getName()
              + "' but is '" + typeName + "'";
    }
    catch (DirectoryServiceException cex) {
      // If the actual type can't be read, the cause's message replaces the type message.
      cause = cex;
      message = cause.getMessage();
    }

    return new InvalidControlStateException(control, cause, message);
  }

  /**
   * Matching is a case-sensitive startsWith, so an empty prefix copies every control.
   */
  public DirectoryControls getByPrefix(String prefix) {
    DirectoryControls result = new DirectoryControls();
    NamingEnumeration keys = this.controls.getIDs();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      if (key.startsWith(prefix)) {
        result.add(this.controls.get(key));
      }
    }
    return result;
  }

  /**
   * Single-valued controls map to the raw value and multi-valued ones to an Object[]; empty
   * controls are left out.
   */
  public Hashtable<String,Object> asHashtable() throws DirectoryServiceException {
    Hashtable<String,Object> result = new Hashtable<String,Object>();
    try {
      NamingEnumeration attrs = controls.getIDs();
      while (attrs.hasMoreElements()) {
        String name = (String)attrs.nextElement();
        Attribute attribute = controls.get(name);
        if (attribute != null && attribute.size() > 0) {
          if (attribute.size() == 1) {
            result.put(name, attribute.get());
          }
          else {
            result.put(name, getValues(name));
          }
        }
      }
    }
    catch (NamingException ex) {
      Logger.throwing(this, "Failed to load controls as Hashtable : {0}", new Object[] { ex });
      throw DirectoryServiceUtils.getAPIException(ex);
    }
    return result;
  }

  public MissingControlException missingControlException(String name) {
    String message = "Control " + name + " is required but missing";
    return new MissingControlException(message, null, name);
  }

  public ControlConfigException configException(String message, String control) {
    return new ControlConfigException(message, null, get(control));
  }

  public DirectoryServiceException controlException(NamingException cause) {
    String message = "Control Error : " + cause.getMessage();
    return new DirectoryServiceException(message, cause);
  }
}
