package com.sun.sgd.directoryservices.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/**
 * Control the selection of text and messages to be
 * returned by an operation. Usable both as a static reference and as an
 * instance. The static calls take a ResourceBundles name and instantiate a base
 * Resource
 * Manager under that name.  Instanced access allows a developer to get
 * resources relative to a <em>base name</em>.
 * <p>
 * <br>Ex:  getStringArray(MODULE_NAME,KEY);
 * resolves the <em>full resource path</em> as
 * <code><em>baseName</em>.<em>MODULE_NAME</em></code>.
 *
 * @see ResourceBundle
 */
public class ResourceManager {

    /**
     * Array indexes used with the base-name pair.
     */
    public static final int BASE_MODULE_NAME = 0;
    public static final int BASE_RESOURCE_NAME = 1;
    /**
     * The spaces are part of the delimiter: "a , b" splits into two values, "a,b" does not. It
     * contains no regex metacharacters, so split treats it literally.
     */
    public static final String MV_DELIM = " , ";
    /**
     * "|" is regex alternation, so this delimiter has to be quoted before it is used with split.
     */
    public static final String MV_ARRAY_DELIM = " | ";
    public String baseName = "com.sun.directoryservices";
    /**
     * Filled on the first successful load. A load that throws leaves it null, so the next call
     * retries.
     */
    private static volatile Properties defaultNamingSyntax = null;

    public ResourceManager() {
    }

    /**
     * Creates a <code>ResourceManager</code> that saves base
     * name for later access.
     *
     * @param baseClassName base resource name
     */
    public ResourceManager(String baseClassName) {
        baseName = baseClassName;
    }

    /**
     * Gets the text associated with the full names resource. Is
     * equivalent to calling <code>getString(name,key,new Object[0]).</code>
     *
     * @param name of the resource module.
     * @param key  of the text to get.
     * @return the requested text.
     * @throws java.util.MissingResourceException
     * @see ResourceManager#getString(java.lang.String, java.lang.String, java.lang.Object[])
     */
    public String getString(String name, String key) {
        return getString(name, key, new Object[0]);
    }

    /**
     * Gets the text associated with the full names resource. The text is 
     * formated using the standard Java MessageFormat class. If no resource
     * matches <code>key</code> exactly, the resource keys are tried as
     * regular expressions against <code>key</code>.
     *
     * @param name client of caller
     * @param key  of the text to get.
     * @param subs Itemns of runtime subsitions.
     * @return text string, or <code>null</code> if none is found
     * @throws java.util.MissingResourceException
     */
    public String getString(String name, String key, Object[] subs) {
        // An exact key is tried first. Otherwise each bundle key, in enumeration order, is used as
        // a regular expression against key, and the first match wins. Keys that are not valid
        // patterns are skipped. A missing bundle still throws MissingResourceException from
        // getBundle.
        ResourceBundle bundle = ResourceBundle.getBundle(bundleBase(name));
        try {
            return doTextSubs(bundle.getString(key), subs);
        } catch (MissingResourceException e) {
            Logger.FINEST.log(this, "Missing resource for : {0}", key);
            Enumeration<String> resources = bundle.getKeys();
            while (resources.hasMoreElements()) {
                String s = resources.nextElement();
                try {
                    if (key.matches(s)) {
                        return doTextSubs(bundle.getString(s), subs);
                    }
                } catch (PatternSyntaxException ex) {
                    Logger.FINEST.log(this, "Invalid pattern syntax \"{0}\" : {1}",
                                      new Object[]{s, ex.toString()});
                }
            }
            return null;
        }
    }

    /**
     * Does the object to string substitution.  If object
     * list is <code>null</code> or empty, the defaultText is
     * returned unaltered.
     *
     * @param defaultText  to alter
     * @param objectList Complete list of all object to format into string.
     * @return formated string
     */
    protected static String doTextSubs(String defaultText, Object[] objectList) {
        // Without substitutions, the text is returned raw, so quotes and braces are only
        // interpreted when subs are supplied.
        if (objectList == null || objectList.length == 0) {
            return defaultText;
        }
        return MessageFormat.format(defaultText, objectList);
    }

    /**
     * Resolves and returns a statically saved resource string array. It is
     * semantically equivalent to a call to
     * <code>getString(name,key).split(MV_DELIM)</code>.
     *
     * @param name client of caller
     * @param key  component of the resource.
     * @return A String array, or <code>null</code> if no resource is found.
     * @throws java.util.MissingResourceException
     */
    public String[] getStringArray(String name, String key) {
        String value = getString(name, key);
        if (value == null) {
            return null;
        }
        // "a , b , c" gives [a, b, c]. A value without the delimiter gives a one-element array.
        if (!value.contains(MV_DELIM)) {
            return new String[]{value};
        }
        return value.split(MV_DELIM);
    }

    /**
     * Gets a Directory resource string that contains two dementional arrays of
     * string.  The outer array is split on {@link #MV_DELIM} and each inner
     * array on {@link #MV_ARRAY_DELIM}.
     *
     * @param name of the resource to be calling on.
     * @param key  needed to complete the resource namespace.
     *
     * @throws MissingResourceException
     * @return Two dimentinal string array
     * @see ResourceManager#getStringArray(java.lang.String, java.lang.String)
     */
    public String[][] getArrayOfStringArrays(String name, String key) {
        String[] arrayed = getStringArray(name, key);
        if (arrayed == null) {
            return null;
        }
        String[][] result = new String[arrayed.length][];
        for (int index = 0; index < arrayed.length; index++) {
            // "x | y , z" gives [[x, y], [z]].
            result[index] = arrayed[index].split(Pattern.quote(MV_ARRAY_DELIM));
        }
        return result;
    }

    /**
     * Getter for a typically integer value in the default resource file.
     *
     * @param key of default resource type.
     * @return A number as <code>Number</code>.
     * @throws NumberFormatException when number is not parced into readable
     *                               format
     * @throws MissingResourceException when no resource found for key
     */
    public Number getNumber(String key) {
        // The key also serves as the module name, so the bundle is baseName plus "." plus key.
        // String values are parsed as Double, so "5" yields 5.0. An unparseable string throws
        // NumberFormatException from Double.valueOf.
        ResourceBundle bundle = ResourceBundle.getBundle(bundleBase(key));
        Object res = bundle.getObject(key);
        if (res instanceof Number) {
            return (Number) res;
        } else if (res instanceof String) {
            return Double.valueOf((String) res);
        }
        throw new NumberFormatException(key);
    }

    protected String bundleBase(String name) {
        // A null or empty name selects the base bundle itself.
        if (name == null || name.length() == 0) {
            return baseName;
        }
        return baseName + "." + name;
    }

    public DirectoryControls loadAll(String name) {
        Logger.FINEST.log(this, "Loading resources for {0}#{1}", new Object[]{baseName, name});
        DirectoryControls results = new DirectoryControls();
        ResourceBundle bundle = ResourceBundle.getBundle(bundleBase(name));
        Enumeration<String> resources = bundle.getKeys();
        while (resources.hasMoreElements()) {
            String key = resources.nextElement();
            Object res = bundle.getObject(key);
            // Control names carry the module prefix: key "x" in module "jndi" becomes "jndi.x".
            String ctrlName = (name != null && name.length() != 0) ? (name + "." + key) : key;
            // A string value containing MV_DELIM becomes a multi-valued attribute with one value
            // per part.
            if (res instanceof String && ((String) res).contains(MV_DELIM)) {
                Attribute valMV = new BasicAttribute(ctrlName);
                String[] parts = ((String) res).split(MV_DELIM);
                for (String string : parts) {
                    valMV.add(string);
                }
                results.add(valMV);
            } else {
                results.add(ctrlName, bundle.getObject(key));
            }
        }
        return results;
    }

    /**
     * Resolve the defined naming syntax into a <code>Properties</code> object.
     *
     * @return Default naming syntax as <code>Properties</code>
     */
    public static Properties loadDefaultNamingSyntax() throws DirectoryServiceException {
        if (defaultNamingSyntax == null) {
            // The bundle is named after DirectoryService's package plus ".jndi".
            DirectoryControls ctrls = ResourceManager.getManager(DirectoryService.class).loadAll("jndi");
            Properties result = new Properties();
            for (NamingEnumeration<String> i = ctrls.getAll().getIDs(); i.hasMoreElements();) {
                String s = i.nextElement();
                // Only the first value of each control is kept, so a multi-valued entry
                // contributes just its first part.
                result.put(s, ctrls.getStringValue(s, 0));
            }
            defaultNamingSyntax = result;
        }
        return defaultNamingSyntax;
    }

    public static String getLocalAdminMessage(int code, Locale loc) {
        return getLocalAdminMessage(code, loc, new Object[]{});
    }

    /**
     * A null locale uses the default locale. Any failure, whether a missing bundle, a missing key
     * or a bad format, yields the generic text for the code.
     */
    public static String getLocalAdminMessage(int code, Locale loc, Object[] subs) {
        String baseName = "com.sun.directoryservices.service.admin_messages";
        ResourceBundle bundle = null;
        try {
            if (loc == null) {
                bundle = ResourceBundle.getBundle(baseName);
            } else {
                bundle = ResourceBundle.getBundle(baseName, loc);
            }
            return ResourceManager.doTextSubs(bundle.getString(Integer.toString(code)), subs);
        } catch (Exception ex) {
            Logger.FINE.log(ResourceManager.class,
                            "No message with code({0}) for locale {1} : {2}",
                            new Object[]{code, loc, ex.toString()});
            return ResourceManager.getGenericError(code);
        }
    }

    public static String getLocalUserMessage(int code, Locale loc) {
        return getLocalUserMessage(code, loc, new Object[]{});
    }

    /**
     * Gets a internationalized user message string for the supplied code and
     * with the supplied substitutions.
     *
     * @param code requested messages.
     * @param loc  to select messages locale
     * @param subs to the format
     * @return the message, or a generic error text if none is found
     */
    public static String getLocalUserMessage(int code, Locale loc, Object[] subs) {
        String baseName = "com.sun.directoryservices.service.enduser_messages";
        ResourceBundle bundle = null;
        try {
            if (loc == null) {
                bundle = ResourceBundle.getBundle(baseName);
            } else {
                bundle = ResourceBundle.getBundle(baseName, loc);
            }
            // Fallback keys: 1234 uses 1200, 250 uses 200, and any code of 100 or less, including
            // 100, uses "1".
            try {
                return ResourceManager.doTextSubs(bundle.getString(Integer.toString(code)), subs);
            } catch (MissingResourceException mre) {
                // Fall back to the message for the code's hundred group
                return ResourceManager.doTextSubs(bundle.getString(Integer.toString(code > 100 ? code - (code % 100) : 1)), subs);
            }
        } catch (Exception ex) {
            Logger.FINE.log(ResourceManager.class,
                            "No message with code({0}) for locale {1} : {2}",
                            new Object[]{code, loc, ex.toString()});
            return ResourceManager.getGenericError(code);
        }
    }

    /**
     * Converts there error code into genaric text.
     *
     * @param code is number to convert
     * @return genaric generated message
     */
    public static String getGenericError(int code) {
        // Code 42 gives "Directory Services: error_42".
        return "Directory Services: error_" + code;
    }

    public static ResourceManager getManager(Object obj) {
        // The base name is the package of the object's runtime class, so subclasses in other
        // packages resolve different bundles.
        String baseName = obj.getClass().getPackage().getName();
        return new ResourceManager(baseName);
    }

    public static ResourceManager getManager(Class obj) {
        String baseName = obj.getPackage().getName();
        return new ResourceManager(baseName);
    }

    public static ResourceManager getManager(Object obj, String suffix) {
        String baseName = obj.getClass().getPackage().getName();
        // A non-empty suffix is appended after a dot. A null or empty suffix leaves the package
        // name alone.
        if (suffix != null && suffix.length() != 0) {
            return new ResourceManager(baseName + "." + suffix);
        }
        return new ResourceManager(baseName);
    }

    public static ResourceManager getManager(Class obj, String suffix) {
        String baseName = obj.getPackage().getName();
        if (suffix != null && suffix.length() != 0) {
            return new ResourceManager(baseName + "." + suffix);
        }
        return new ResourceManager(baseName);
    }
}
