package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * This class is a Jndi Dns Context wrapper and is used to look up the
 * service records listed below. It also provides a method for querying
 * any node and query type in DNS.
 *
 */
public class DNSAgent {
  /**
   * This is the DNS record type that is used to specify global catalog
   * and domain controller servers in the domain.
   */
  public static final String SERVICE_RECORD_TYPE = "SRV";

  /**
   * Control key for the label prepended to a domain to get all of a
   * domain's global catalogs.
   */
  public static final String GC_PREFIX = "service.dns.GC_PREFIX";

  /**
   * Control key for the label prepended to a domain to get all of a
   * domain's domain controllers.
   */
  public static final String LDAP_PREFIX = "service.dns.LDAP_PREFIX";

  /**
   * Control key for the query class prepended to the record type in
   * DNS queries.
   */
  public static final String QUERY_CLASS = "service.dns.QUERY_CLASS";

  /**
   * This context is only created specifically for DNS lookups
   * and not intended as a general utility context for Directory-specific
   * purposes.
   * <p>
   * It is static because it is basically a stateless interface to the
   * network. It could be made per Directory instance, but this leads to
   * other considerations.
   *</p>
   */
  private static DirContext dnsContext;

  /**
   * These controls are also attached to the DirectoryResponse of any lookup failure.
   */
  protected DirectoryControls controls;

  protected String gcPrefix;
  protected String ldapPrefix;
  protected String queryClass;

  /**
   * This is the constructor used by the agents when they are initialized.
   */
  public DNSAgent(DirectoryControls serviceControls)
      throws DirectoryServiceException {
    // The prefixes and query class are read once, using the first value of each. Later changes to
    // the controls are not seen by this instance.
    controls = serviceControls;
    gcPrefix = controls.getStringValue(GC_PREFIX, 0);
    ldapPrefix = controls.getStringValue(LDAP_PREFIX, 0);
    queryClass = controls.getStringValue(QUERY_CLASS, 0);
  }

  /**
   * Returns all the global catalog records for the domain passed in
   * as a parameter.
   */
  public Attribute getGlobalCatalogs(String domainName)
      throws DirectoryServiceException {
    // The query name is the configured prefix, a dot, then the domain. For example, prefix P and
    // domain D give P.D.
    return getRecord(gcPrefix + "." + domainName, SERVICE_RECORD_TYPE);
  }

  /**
   * Returns all the domain controller records for the domain passed
   * in as a parameter.  It will return all the domain controllers
   * regardless of site membership.
   *
   * @see #getGlobalCatalogs(String)
   */
  public Attribute getDomainControllers(String domainName)
      throws DirectoryServiceException {
    return getRecord(ldapPrefix + "." + domainName, SERVICE_RECORD_TYPE);
  }

  /**
   * Returns the global catalog records registered for the given site
   * of the domain.
   */
  public Attribute getSiteGlobalCatalogs(String site, String domainName)
      throws DirectoryServiceException {
    // The site form uses fixed labels rather than the configured prefix. For site S and domain D
    // the name is _gc._tcp.S._sites.D.
    return getRecord("_gc._tcp." + site + "._sites." + domainName, SERVICE_RECORD_TYPE);
  }

  /**
   * Returns the domain controller records registered for the given site
   * of the domain.
   *
   * @see #getDomainControllers(String)
   */
  public Attribute getSiteDomainControllers(String site, String domainName)
      throws DirectoryServiceException {
    // For site S and domain D the name is _ldap._tcp.S._sites.dc._msdcs.D.
    return getRecord("_ldap._tcp." + site + "._sites.dc._msdcs." + domainName,
      SERVICE_RECORD_TYPE);
  }

  /**
   * Returns all DNS records (Type = ANY) for node name.
   *
   * @param name the dns domain name to query.
   * @return record(DirectoryRecord) for the specified node.
   * @throws DirectoryServiceException if a lookup failure occurs.
   * @see #getRecord(String,String)
   */
  public Attributes getAllRecords(String name)
      throws DirectoryServiceException {
    Logger.FINE.log(this, "DNS lookup for {0} with querytype=ANY", name);

    Attributes attrs = null;

    try {
      // No attribute ids are passed, so every record type returned for the name is included.
      attrs = getDnsContext().getAttributes(name);
    } catch (NamingException e) {
      NameNotFoundException exception = new NameNotFoundException(
        "DNS lookup of " + name + " ANY failed", e, name);
      // Any NamingException, whether the name is absent or the lookup failed, is raised as
      // NameNotFoundException with response code 409.
      exception.setDirectoryResponse(new DirectoryResponse(409, controls));
      Logger.throwing(this, "No DNS results for {0} ANY : {1}", new Object[]{name, exception});

      throw exception;
    }
    return attrs;
  }

  /**
   * Returns a record of the given type for the given node name.
   *
   * @param name the dns domain name to query.
   * @param recordType the type of record to search and retrieve.
   * @return record(DirectoryRecord) for the specified node.
   * @throws DirectoryServiceException if a lookup failure occurs.
   */
  public Attribute getRecord(String name, String recordType)
      throws DirectoryServiceException {
    Logger.FINE.log(this, "DNS lookup for {0} with querytype={1}",
      new Object[]{name, recordType});

    Attributes attrs = null;

    try {
      // The DNS provider takes attribute ids of the form "class type". For example, a query class
      // IN and type SRV request "IN SRV".
      attrs = getDnsContext().getAttributes(name, new String[] {
        queryClass + " " + recordType });
      // A name that exists without records of the type is answered like a missing name.
      if (attrs.get(recordType) == null) {
        throw new javax.naming.NameNotFoundException("No " + recordType + " record");
      }
    } catch (NamingException e) {
      NameNotFoundException exception = new NameNotFoundException(
        "DNS lookup of " + name + " " + recordType +
        " failed", e, name);
      exception.setDirectoryResponse(new DirectoryResponse(409, controls));
      Logger.throwing(this, "No DNS results for {0} type={1} : {2}",
        new Object[]{name, recordType, exception});

      throw exception;
    }
    // The result is looked up by the record type alone. Attributes.get returns null when no
    // attribute has that id.
    return attrs.get(recordType);
  }

  /**
   * Returns the shared dns context, creating it on first use.
   */
  protected synchronized static DirContext getDnsContext()
      throws DirectoryServiceException {
    // The context is static and is created at most once for all instances. The synchronized method
    // keeps concurrent first calls from creating two. If creation fails, the field stays null and
    // the next call tries again.
    if (dnsContext == null) {
      try {
        // Specify the dns factory class.
        Hashtable<String, String> env = new Hashtable<String, String>();
        // This is the JDK's own JNDI DNS provider, named by class string.
        env.put(Context.INITIAL_CONTEXT_FACTORY,
            "com.sun.jndi.dns.DnsContextFactory");

        // Generate a DirContext from the Hashtable.
        dnsContext = new InitialDirContext(env);
      } catch (NamingException e) {
        Logger.throwing(DNSAgent.class, "Failed to get DNS context : {0}",
            new Object[] { e });
        throw DirectoryServiceUtils.getAPIException(e);
      }
    }
    return dnsContext;
  }
}
