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

/**
 * Static helpers that map exceptions to DirectoryServiceException and compare or convert LDAP
 * names.
 */
public class DirectoryServiceUtils {

    public static final String CONTEXT_FACTORY = "service.CONTEXT_FACTORY";

    /**
     * The match is case-insensitive. Group 1 is the trailing dc= run after the first comma, e.g.
     * "cn=bob,ou=people,dc=example,dc=com" yields "dc=example,dc=com". The first RDN is never
     * included, so a DN without a comma gives no match.
     */
    public static final Pattern DCS_FROM_DN = Pattern.compile(
            "^.*?,((?:dc=.*?,)*(?:dc=.*?))$",
            Pattern.CASE_INSENSITIVE);
    
    /**
     * Returns a {@link DirectoryServiceException} from the given non-null
     * {@code Throwable}.
     * <P>
     * If the given exception is of type {@code DirectoryServiceException},
     * the given exception is casted and then returned. Otherwise, the non-null
     * exception is packaged in a new {@code DirectoryServiceException} and
     * is returned.
     *
     * @param t the non-null throwable
     * @return a {@code DirectoryServiceException} from the given non-null
     *         throwable
     * @throws NullPointerException if the given throwable is {@code null}
     * @see #getAPIException(DirectoryResponse)
     */
    public static DirectoryServiceException getAPIException(Throwable t) {
        if (t instanceof DirectoryServiceException) {
            return (DirectoryServiceException) t;
        }
        DirectoryServiceException dse = fromExceptionMap(t);
        if (dse != null) {
            return dse;
        }
        // fall back to default
        return new DirectoryServiceException(t.getMessage(), t);
    }

    /**
     * Creates a {@link DirectoryServiceException} from the given applicable or
     * non-applicable (but non-{@code null}) {@code DirectoryResponse}.
     * <P>
     * A response is considered applicable if it is flagged as an exception,
     * where the embedded exception is acquired via the result data property
     * {@code response.EXCEPTION}. If this is not the case, then the
     * given response is packaged in a new {@code DirectoryServiceException}
     * and returned.
     *
     * @param dirResponse the non-null response
     * @return a {@code DirectoryServiceException} from the given non-null
     *         response
     * @throws NullPointerException if the given response is {@code null}
     * @see #getAPIException(Throwable)
     */
    public static DirectoryServiceException getAPIException(
            DirectoryResponse dirResponse) {
        // The exception is looked up on the response itself, then on its single failure, then on
        // each failed response in order. The first one found is converted through
        // getAPIException(Throwable).
        Throwable e = (Throwable) dirResponse.getResultData("response.EXCEPTION");
        if (e != null) {
            return getAPIException(e);
        }
        if (dirResponse.hasFailure()) {
            DirectoryResponse failure = dirResponse.getFailure();
            if (failure != null) {
                e = (Throwable) failure.getResultData("response.EXCEPTION");
                if (e != null) {
                    return getAPIException(e);
                }
            } else {
                // Consulted only when hasFailure() is true but getFailure() returned null.
                DirectoryResponse[] fail = dirResponse.getFailedResponses();
                for (DirectoryResponse f : fail) {
                    e = (Throwable) f.getResultData("response.EXCEPTION");
                    if (e != null) {
                        return getAPIException(e);
                    }
                }
            }
        }
        // a failed or undetermined result
        return new DirectoryServiceException(
                dirResponse.getMessage(), dirResponse);
    }

    /**
     * Returns the corresponding {@code DirectoryServiceException} of the
     * given throwable from the JNDI to API exception mapping if available.
     * If the mapping is not available, this method returns {@code null}.
     *
     * @param t the throwable to check
     * @return the corresponding {@code DirectoryServiceException} of the
     *         given throwable from the JNDI to API exception mapping if
     *         available
     */
    public static DirectoryServiceException fromExceptionMap(Throwable t) {
        // Only NameNotFoundException has a mapping. Any other throwable yields null, and
        // getAPIException then wraps it generically.
        if (t instanceof NameNotFoundException) {
            return new com.sun.directoryservices.service.NameNotFoundException(
                    (NameNotFoundException) t);
        }
        return null;
    }

    /**
     * Compares parsed names rather than strings, so differences LdapName treats as insignificant,
     * such as attribute-type case, do not matter. An unparsable DN is logged and counted as not
     * equal.
     */
    public static boolean namesAreEqual(String dn, String baseDN) {
        try {
            return new LdapName(dn).equals(new LdapName(baseDN));
        } catch (NamingException e) {
            Logger.throwing(DirectoryServiceUtils.class,
                    "Failed check if names \"{0}\" and \"{1}\" are equal : {2}",
                    new Object[]{dn, baseDN, e});
            return false;
        }
    }

    public static Name getNameFromString(String dnString)
            throws NamingException {
        return new LdapName(dnString);
    }

    /**
     * Acquires a naming syntax from the given control, or loads a default
     * naming syntax and adds it to the given control.
     *
     * @param controls the control to acquire the naming syntax from, or add
     *                 it to
     * @return the acquired or default naming syntax
     * @throws NullPointerException if the given control is {@code null}
     * @throws NamingException if an error occurred
     * @throws MissingControlException if the control was not found and a
     *         default naming syntax could not be loaded
     */
    public static Properties getNamingSyntax(DirectoryControls controls)
            throws NamingException {
        // The default is stored in the caller's controls, so later calls with the same controls
        // reuse it instead of loading it again.
        if (!controls.contains("service.NAMING_SYNTAX")) {
            controls.add("service.NAMING_SYNTAX",
                         ResourceManager.loadDefaultNamingSyntax());
        }
        Attribute ns = controls.get("service.NAMING_SYNTAX");
        // Reached only if the control is still absent after the default was added.
        if (ns == null) {
            throw new MissingControlException("Missing naming syntax", 
                    "service.NAMING_SYNTAX");
        }
        return (Properties) ns.get();
    }

    /**
     * Checks if the LDAPName of the given baseDN is contained at the beginning of
     * the LDAPName of the given dn. The current method will return true if the
     * baseDN is empty.
     *
     * @param dn the dn to check
     * @param baseDN the baseDN to include
     * @return true if the given baseDN DN is contained at the beginning of the
     *         given DN, otherwise false
     * @throws NullPointerException if either DN is {@code null}
     */
    public static boolean containsBaseDN(String dn, String baseDN) {
        try {
            // LdapName indexes from the rightmost RDN, so this tests whether baseDN is a trailing
            // part of dn, e.g. "cn=a,dc=example,dc=com" starts with "dc=example,dc=com". An empty
            // baseDN parses to an empty name, which every name starts with. A parse failure gives
            // false.
            return new LdapName(dn).startsWith(new LdapName(baseDN));
        } catch (NamingException e) {
            Logger.throwing(DirectoryServiceUtils.class,
                    "Failed checking baseDN {0} of {1} : {2} ",
                    new Object[]{baseDN, dn, e});
            return false;
        }
    }
    
    /**
     * The dn is trimmed before parsing. A null baseDN matches only an empty or all-whitespace dn.
     */
    public static boolean containsBaseDN(String dn, LdapName baseDN) {
        dn = dn.trim();
        if (baseDN == null) return dn.length() == 0;
        try {
            return new LdapName(dn).startsWith(baseDN);
        } catch (NamingException e) {
            Logger.throwing(DirectoryServiceUtils.class,
                    "Failed checking baseDN {0} of {1} : {2} ",
                    new Object[]{baseDN, dn, e});
            return false;
        }
    }

    /**
     * Acquires the relative Name of the given DN to the given baseDN in which
     * the DN supposed to start with.
     * If either given are {@code null} this method throws
     * {@code NullPointerException}.
     * This method will return the original given DN if it doesn't contain the
     * baseDN. If the baseDN contains the whole DN the return Name is empty.
     *
     * @param dn the DN to check
     * @param baseDN the baseDN to use
     * @return the suffix Name of the given DN to the given base DN
     * @throws NullPointerException if either DN is {@code null}
     */
    public static String getRelativeName(String dn, String baseDN) {
        try {
            final LdapName dnEx = new LdapName(dn);
            final LdapName baseDNEx = new LdapName(baseDN);
            if (!dnEx.startsWith(baseDNEx)) {
                return dn;
            }
            // Drops the base components and keeps the rest. For example,
            // "cn=a,ou=b,dc=example,dc=com" against "dc=example,dc=com" (size 2) gives
            // "cn=a,ou=b". A dn equal to the base gives an empty string.
            return dnEx.getSuffix(baseDNEx.size()).toString();
        } catch (NamingException e) {
            Logger.throwing(DirectoryServiceUtils.class,
                    "Failed to get relative name of {0} to {1} : {2}",
                    new Object[]{dn, baseDN, e});
            return dn;
        }
    }

    /**
     * Same result as the String overload, except that a null baseDN returns dn unchanged.
     */
    public static String getRelativeName(String dn, LdapName baseDN) {
        try {
            final LdapName dnEx = new LdapName(dn);
            if (baseDN != null && dnEx.startsWith(baseDN)) {
                return dnEx.getSuffix(baseDN.size()).toString();
            }
            return dn;
        } catch (NamingException e) {
            Logger.throwing(DirectoryServiceUtils.class,
                    "Failed to get relative name of {0} to {1} : {2}",
                    new Object[]{dn, baseDN, e});
            return dn;
        }
    }

    /**
     * Each dot-separated label becomes a dc component without escaping, e.g. "example.com" gives
     * "dc=example,dc=com". Trailing dots are dropped by split, and an empty name gives "dc=".
     */
    public static String domainNameToDN(String name) {
        StringBuilder stringBuilder = new StringBuilder();
        String[] sp = name.split("\\.");
        for (int i = 0; i < sp.length; i++) {
            stringBuilder.append("dc=");
            stringBuilder.append(sp[i]);
            if (i + 1 < sp.length) {
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Retrieves the domain DN from a DN of an object staying in a domain.
     * If given DN contains no domain components, this method return's
     * {@code null}.
     * This method also doesn't check the wellness of the given
     * DN, hence it doesn't have to be well-formated.
     *
     * @param dn the DN to retrive the domain DN from
     * @return the domain DN from the given DN
     * @throws NullPointerException if the given DN is {@code null}
     */
    public static String domainDNfromObjDN(String dn) {
        final Matcher m = DCS_FROM_DN.matcher(dn);
        return m.matches() ? m.group(1) : null;
    }
    
    /**
     * Retrieves the domain name from a DN of an object staying in a domain.
     * If given DN contains no domain components, this method return's
     * {@code null}.
     * In case the DN contains domain components and the given is not a well-
     * formated DN the method throws a {@code NamingException}.
     *
     * @param dn the DN to retrieve the domain name from
     * @return the domain name from the given DN
     * @throws NamingException if an error occurs
     */
    public static String domainNameFromObjectDN(String dn) throws NamingException {
        String baseDN = domainDNfromObjDN(dn);
        if (baseDN == null) {
            return null;
        }
        LdapName dnEx = new LdapName(baseDN);
        final StringBuilder stringBuilder = new StringBuilder();
        // The highest index is the leftmost RDN, so "dc=example,dc=com" is written out as
        // "example.com".
        for (int i = dnEx.size() - 1; i >= 0; i--) {
            // Takes the text between the first and second "=" of each RDN, trimmed of surrounding
            // spaces.
            stringBuilder.append(dnEx.get(i).split("=")[1].trim());
            if (i > 0) {
                stringBuilder.append(".");
            }
        }
        return stringBuilder.toString();
    }
}
