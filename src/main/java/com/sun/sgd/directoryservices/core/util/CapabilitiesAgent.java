package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * This class helps the GenericDirectoryService manage a backend's
 * capabilities.  Override it when a new directory does not fit into the
 * current mold.
 *
 */
public class CapabilitiesAgent {
  /**
   * Every query goes through this service; the agent keeps no results of its own.
   */
  private GenericDirectoryService service;
  /**
   * These are keys into the service controls whose string values list the attribute names or OIDs
   * to query.
   */
  public static final String VERSION_ATTRIBUTES =
      "service.caps.VERSION_ATTRIBUTES";
  public static final String SUPPORTED_CONTROLS_ATTRIBUTES =
      "service.caps.SUPPORTED_CONTROLS_ATTRIBUTES";
  public static final String SUPPORTED_CAPS_ATTRIBUTES =
      "service.caps.SUPPORTED_CAPS_ATTRIBUTES";
  public static final String AD_CAPS_OIDS =
      "service.caps.AD_CAPS_OIDS";
  /**
   * Reported by getVersion when no version attribute has a value but one of the AD_CAPS_OIDS is a
   * supported capability.
   */
  public static final String AD_DEFAULT_VERSION = "AD";

  /**
   * Constructor.
   *
   * @param service Service to agent on behalf of.
   */
  public CapabilitiesAgent(GenericDirectoryService service) {
    this.service = service;
  }

  /**
   * Get the directory service's version/type.
   *
   * @return version/type string.
   * @throws DirectoryServiceException if querying attributes failed.
   */
  public String getVersion() throws DirectoryServiceException {
    // Get all of the possible attributes to search for.  The first one we
    // have on this server is the one to use.
    String[] attributes = service.getControls(null)
      .getStringValues(VERSION_ATTRIBUTES);

    // The lookup is made at the empty name, using controls that set service.IGNORE_URL_BASE.
    Attributes attrs = (Attributes) service.lookup("", attributes, getLookupControls())
        .getResultData("result.LOOKUP");

    Attribute attr = null;
    String rtnValue = "";
    try {

      if ((attrs != null) && attrs.size() != 0) {
        // The order of the configured names decides priority: the first one present on the server
        // wins.
        for (String attrID : attributes) {
          attr = attrs.get(attrID);
          if (attr != null) {
            // Only the first value of the attribute is used.
            rtnValue = attr.get().toString();
            break;
          }
        }
      } else {
        Logger.FINE.log(this,
            "Failed to find any service version attributes for {0}.", service);
      }
    } catch (NamingException e) {
      Logger.throwing(this, "Failed to parse directory version", new Object[] {
          e });
      throw DirectoryServiceUtils.getAPIException(e);
    }

    // If no version attribute was found but the server supports the
    // Active Directory capabilities, report it as AD.
    if (rtnValue.length() == 0 && isADServer()) {
      // This is reached only when rtnValue is empty, so the extra root lookups in isADServer
      // happen only when no version attribute was found.
      rtnValue = AD_DEFAULT_VERSION;
    }

    Logger.FINEST.log(this, "Service {0} version is {1}", new Object[] {
        service, rtnValue
        });
    return rtnValue;
  }

  /**
   * Is the requested ldap capability supported?
   *
   * @param caps the requested capability string(ldap oid).
   * @return true if supported, false if not.
   * @throws DirectoryServiceException if querying capabilities failed.
   */
  public boolean isSupportedCapability(String caps)
      throws DirectoryServiceException {
    // Each call queries the server again; nothing is cached between calls.
    boolean rtnValue = getSupportedCapabilities().contains(caps);
    Logger.FINER.log(this, "Ldap capability {0} {1} supported", new Object[] {
        caps, rtnValue ? "is" : "isn't"
        });
    return rtnValue;
  }

  /**
   * Is the requested ldap control supported?
   *
   * @param control the requested Ldap control OID.
   * @return true if supported, false if not.
   * @throws DirectoryServiceException if querying controls failed.
   */
  public boolean isSupportedControl(String control)
      throws DirectoryServiceException {
    boolean rtnValue = getSupportedControls().contains(control);
    Logger.FINER.log(this, "Ldap control {0} {1} supported", new Object[] {
        control, rtnValue ? "is" : "isn't"
        });
    return rtnValue;
  }

  /**
   * Returns a list of capabilities supported by this service.
   *
   * @return list of supported capabilities.
   * @throws DirectoryServiceException if query for attributes failed.
   */
  public ArrayList<String> getSupportedCapabilities()
      throws DirectoryServiceException {
    // An empty list means either that the server returned no values or that reading them failed;
    // neither case throws.
    ArrayList<String> rtnList = getStringValuesFromRoot(service.getControls()
        .getStringValues(SUPPORTED_CAPS_ATTRIBUTES));
    if (rtnList.size() == 0) {
      Logger.FINER.log(this, "Unable to get supported capabilities for {0}",
          service);
    }
    return rtnList;
  }

  /**
   * Returns a list of controls supported by this service.
   *
   * @return list of supported controls.
   * @throws DirectoryServiceException if query for attributes failed.
   */
  public ArrayList<String> getSupportedControls()
      throws DirectoryServiceException {
    ArrayList<String> rtnList = getStringValuesFromRoot(service.getControls()
        .getStringValues(SUPPORTED_CONTROLS_ATTRIBUTES));
    if (rtnList.size() == 0) {
      Logger.FINER.log(this, "Unable to get supported controls for {0}",
          service);
    }
    return rtnList;
  }

  /**
   * Queries the root for all values for the given attributes.
   *
   * @param attributeNames names of attributes to look for values for.
   * @return a list of String values contained in the give attributes.
   */
  protected ArrayList<String> getStringValuesFromRoot(String[] attributeNames) throws DirectoryServiceException {
    // Read in the values, and massage them into something easier to work with.
    Attributes attrs = (Attributes)service.lookup("", attributeNames,
       getLookupControls()).getResultData("result.LOOKUP");

    Attribute attr = null;
    NamingEnumeration e = null;
    // The values of all requested attributes are merged into one list in the order read, and
    // duplicates are kept. After a NamingException, the values collected so far are still
    // returned.
    ArrayList<String> capabilities = new ArrayList<String>();

    try {
      e = attrs.getAll();
      while (e.hasMore()) {
        attr = (Attribute)e.next();
        NamingEnumeration e2 = attr.getAll();
        while (e2.hasMore()) {
          capabilities.add(e2.next().toString());
        }
      }
    } catch (NamingException e3) {
      // This really isn't a problem. It just means that some unusual data
      //     was encountered and our logic failed.
      Logger.FINE.log(this, "Failed to get values from root {0} : {1}",
          new Object[] { this, e3 });
    }

    return capabilities;
  }

  /**
   * Return LookupControls needed to query at root.
   */
  protected DirectoryControls getLookupControls() {
    // A new instance is built on every call, so callers may add to it without affecting each
    // other.
    DirectoryControls lookupControls = new DirectoryControls();
    lookupControls.add("service.IGNORE_URL_BASE", Boolean.valueOf(true));
    return lookupControls;
  }

  /**
   * Determines if the dir controller in question
   * supports the Active Directory OIDs.
   */
  protected boolean isADServer() throws DirectoryServiceException {
    String[] activeDirectoryOIDs =
        service.getControls().getStringValues(AD_CAPS_OIDS);

    // This stops at the first supported OID. Each check is a separate root lookup, and an empty
    // OID list gives false.
    for (String oid : activeDirectoryOIDs) {
      if (isSupportedCapability(oid)) {
        return true;
      }
    }
    return false;
  }
}
