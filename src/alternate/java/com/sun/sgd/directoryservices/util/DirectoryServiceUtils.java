package com.sun.sgd.directoryservices.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.MissingControlException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;

public class DirectoryServiceUtils {

    public static final String CONTEXT_FACTORY = "service.CONTEXT_FACTORY";
    /**
     * Matches a DN with at least one leading component followed by a run of dc= components
     * reaching the end, case-insensitively. Group 1 is that run, so
     * "cn=joe,ou=x,dc=example,dc=com" yields "dc=example,dc=com". The lazy prefix keeps only the
     * first component out of the group, so "dc=a,dc=b" yields "dc=b".
     */
    public static final Pattern DCS_FROM_DN =
            Pattern.compile("^.*?,((?:dc=.*?,)*(?:dc=.*?))$",
                            Pattern.CASE_INSENSITIVE);

    /**
     * Translate unexpected exceptions through into appropriate DirectoryService
     * exceptions.
     *
     * @param e The exception to be mapped.
     *
     * @return An appropriate DirectoryService API exception.
     */
    public static DirectoryServiceException getAPIException(Throwable e) {
        // An exception that is already an API exception is returned unchanged, so it is never
        // wrapped a second time.
        if (e instanceof DirectoryServiceException) {
            return (DirectoryServiceException) e;
        }
        DirectoryServiceException result = fromExceptionMap(e);
        if (result == null) {
            // With no specific mapping, the original exception is kept as the cause and its
            // message is reused.
            return new DirectoryServiceException(e.getMessage(), e);
        } else {
            return result;
        }
    }

    /**
     * Uses the first exception found, looking first at the response's own "response.EXCEPTION"
     * result and then at each failed sub-response in order. If none carries one, the exception is
     * built from the response message and carries the response.
     */
    public static DirectoryServiceException getAPIException(DirectoryResponse response) {
        Throwable e = (Throwable) response.getResultData("response.EXCEPTION");
        if (e != null) {
            return getAPIException(e);
        }
        if (response.hasFailure()) {
            DirectoryResponse[] failedResponses = response.getFailedResponses();
            for (DirectoryResponse failedResponse : failedResponses) {
                e = (Throwable) failedResponse.getResultData("response.EXCEPTION");
                if (e != null) {
                    return getAPIException(e);
                }
            }
        }
        return new DirectoryServiceException(response.getMessage(), response);
    }

    /**
     * Translate the unexpected exception into an appropriate API exception.
     *
     * @param e The exception to be mapped.
     * @return The mapped exception or <code>null</code> if no mapping exists.
     */
    public static DirectoryServiceException fromExceptionMap(Throwable e) {
        // Only NameNotFoundException has a mapping. A null result tells getAPIException to wrap
        // the exception generically.
        if (e instanceof NameNotFoundException) {
            return new com.sun.directoryservices.service.NameNotFoundException((NameNotFoundException) e);
        }
        return null;
    }

    /**
     * Compare two distinguished names given as strings.
     *
     * @return <code>true</code> if the names are equal, <code>false</code>
     *		otherwise.
     */
    public static boolean namesAreEqual(String nameA, String nameB) {
        // The names are compared as parsed LdapNames rather than as text, so attribute type case,
        // as in "CN=a" against "cn=a", does not affect the result. A name that fails to parse
        // makes the result false, even when both strings are identical.
        boolean result = false;
        try {
            LdapName dn1 = new LdapName(nameA);
            LdapName dn2 = new LdapName(nameB);
            result = dn1.equals(dn2);
        } catch (NamingException e) {
            Logger.throwing(DirectoryServiceUtils.class,
                            "Failure which checking if names {0} == {1} : {2}",
                            new Object[]{nameA, nameB, e});
        }
        return result;
    }

    /**
     * Convenience method for creating an LdapName.
     *
     * @param name the distinguished name to parse.
     * @return An <code>LdapName</code> based on <code>name</code>.
     * @throws NamingException if <code>name</code> is not a valid name.
     */
    public static Name getNameFromString(String name) throws NamingException {
        return new LdapName(name);
    }

    /**
     * Checks <code>controls</code> for the naming syntax control and returns
     * that value as a <code>Properties</code> map. If the control is not
     * found, the default naming syntax is loaded from the resources files.
     *
     * @param controls directory controls to get naming syntax.
     * @return naming syntax as <code>Properties</code>.
     * @throws NamingException
     */
    public static Properties getNamingSyntax(DirectoryControls controls) throws NamingException {
        // The default syntax is stored in the caller's controls, so later calls with the same
        // controls reuse it without loading it again.
        if (!controls.contains("service.NAMING_SYNTAX")) {
            controls.add("service.NAMING_SYNTAX",
                         ResourceManager.loadDefaultNamingSyntax());
        }
        Attribute attrib = controls.get("service.NAMING_SYNTAX");
        if (attrib == null) {
            throw new MissingControlException("Missing naming syntax", null,
                                              "service.NAMING_SYNTAX");
        }
        // The control value is assumed to hold a Properties object.
        return (Properties) attrib.get();
    }

    /**
     * Uses <code>LdapName</code> objects to test if
     * <code>dn</code> starts with <code>baseDN</code>
     */
    public static boolean containsBaseDN(String dn, String baseDN) {
        // LdapName indexes components from the rightmost one, so startsWith tests the DN's tail.
        // For example, "cn=a,dc=x,dc=y" starts with "dc=x,dc=y". A parse failure is logged and
        // gives false.
        try {
            LdapName dnObj = new LdapName(dn);
            LdapName baseDNObj = new LdapName(baseDN);
            return dnObj.startsWith(baseDNObj);
        } catch (NamingException e) {
            Logger.throwing(DirectoryServiceUtils.class,
                            "Failed checking baseDN {0} of {1} : {2} ",
                            new Object[]{baseDN, dn, e});
            return false;
        }
    }

    /**
     * Uses <code>LdapName</code> objects to test if
     * <code>dn</code> starts with <code>baseDN</code>
     */
    public static boolean containsBaseDN(String dn, LdapName baseDN) {
        // A null base matches only the empty DN. In that case the DN is not parsed.
        if (baseDN == null) {
            return dn.length() == 0;
        }
        try {
            LdapName dnObj = new LdapName(dn);
            return dnObj.startsWith(baseDN);
        } catch (NamingException e) {
            Logger.throwing(DirectoryServiceUtils.class,
                            "Failed checking baseDN {0} of {1} : {2} ",
                            new Object[]{baseDN, dn, e});
            return false;
        }
    }

    /**
     * Performs relative name lookup. Attempts to return an <code>dn</code> as a
     * relative to <code>baseDN</code>.
     */
    public static String getRelativeName(String dn, String baseDN) {
        // Returns dn unchanged when it is not under baseDN or when either name fails to parse.
        try {
            LdapName dnObj = new LdapName(dn);
            LdapName baseDNObj = new LdapName(baseDN);
            if (!dnObj.startsWith(baseDNObj)) {
                return dn;
            }
            // getSuffix drops the base's components from the right-hand end. "cn=a,ou=b,dc=x" with
            // base "dc=x" (size 1) gives "cn=a,ou=b". A DN equal to the base gives "".
            String result = dnObj.getSuffix(baseDNObj.size()).toString();
            return result;
        } catch (NamingException e) {
            Logger.throwing(DirectoryServiceUtils.class,
                            "Failed to get relative name of {0} to {1} : {2}",
                            new Object[]{dn, baseDN, e});
            return dn;
        }
    }

    /**
     * Performs relative name lookup. Attempts to return an <code>dn</code> as a
     * relative to <code>baseDN</code>.
     */
    public static String getRelativeName(String dn, LdapName baseDN) {
        try {
            LdapName dnObj = new LdapName(dn);
            // A null base returns dn unchanged here, whereas containsBaseDN treats a null base as
            // matching only "".
            if (baseDN == null || !dnObj.startsWith(baseDN)) {
                return dn;
            }
            String result = dnObj.getSuffix(baseDN.size()).toString();
            return result;
        } catch (NamingException e) {
            Logger.throwing(DirectoryServiceUtils.class,
                            "Failed to get relative name of {0} to {1} : {2}",
                            new Object[]{dn, baseDN, e});
            return dn;
        }
    }

    /**
     * Converts a domain name to a domain components value for the an LDAP
     * <code>DN</code>.
     *
     * @param domainName The <code>String</code> to convert.
     * @return domain components from name.
     * @see DirectoryServiceUtils#domainDNfromObjDN(java.lang.String)
     */
    public static String domainNameToDN(String domainName) {
        // Maps each dot-separated label to one dc= component in the same order: "example.com"
        // gives "dc=example,dc=com". String.split discards trailing empty labels, so
        // "example.com." gives the same result.
        StringBuilder result = new StringBuilder();
        String[] dcs = domainName.split("\\.");
        for (int i = 0; i < dcs.length; i++) {
            result.append("dc=").append(dcs[i]);
            if ((i + 1) < dcs.length) {
                result.append(",");
            }
        }
        return result.toString();
    }

    /**
     * Extracts the domain components value of a LDAP <code>DN</code>.
     *
     * @param objectDN A distinguished name that represents the
     *                 object to parse.
     * @return A <code>String</code> of the domain components, or
     *         <code>null</code> if none are found.
     * @see DirectoryServiceUtils#domainNameToDN(java.lang.String)
     */
    public static String domainDNfromObjDN(String objectDN) {
        // The whole DN must match. A DN with no comma, or one that does not end in dc= components,
        // gives null.
        Matcher match = DCS_FROM_DN.matcher(objectDN);
        return match.matches() ? match.group(1) : null;
    }
}
