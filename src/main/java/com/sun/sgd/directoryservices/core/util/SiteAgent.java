package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;

/**
 * This class manages the details of AD Site discovery.
 *
 * Site discovery is a search at the root and parsing out results from the
 * NETLOGON attribute. NETLOGON is something very specific to Microsoft.
 *
 */
public class SiteAgent {
  /**
   * This is the cached name of the site in which the local computer is in.
   */
  protected String currentClientSiteName = null;

  protected GenericDirectoryService service;

  /**
   * Constructor.
   */
  public SiteAgent(GenericDirectoryService genericService) {
    service = genericService;
  }

  /**
   * This is null until detection finds a site, and again after a detection that finds none.
   */
  public String getClientSiteName() {
    return currentClientSiteName;
  }

  public void setClientSiteName(String value) {
    currentClientSiteName = value;
  }

  /**
   * This method will discover the name of the site the local machine
   * participates in and cache it.
   *
   * @throws DirectoryServiceException if the netlogon search or parsing
   *         fails.
   */
  public String detectClientSiteName(DirectoryControls controls) throws DirectoryServiceException {
    String siteName;
    try {
      Logger.FINEST.log(this, "Starting AD site discovery");

      // Do a search at root. Set the filter to search for netlogon attribute.
      DirectoryControls lookupControls = new DirectoryControls();
      lookupControls.add("service.IGNORE_URL_BASE", Boolean.valueOf(true));
      // Only the netlogon attribute is requested, at the empty name, with service.IGNORE_URL_BASE
      // set.
      DirectorySearchResults sr = service.search("", SearchControls.OBJECT_SCOPE, "(&(NtVer=\\14\\00\\00\\00))",
          new String[] {"netlogon"}, lookupControls);

      // Use the netlogon attribute of the first result.
      if (sr.hasMore()) {
        // This should be a Netlogon packet. An entry without it is parsed as an empty one.
        Attribute netlogon = sr.next().getAttributes().get("netlogon");
        Object obj = (netlogon == null) ? null : netlogon.get();

        // A null value becomes an empty array, which parse rejects with a
        // DirectoryServiceException because the 24-byte header is missing.
        byte[] binObj = null;
        if (obj == null) {
          binObj = new byte[0];
        } else {
          if (obj instanceof byte[]) {
            binObj = (byte[]) obj;
          } else {
            // A non-binary value is converted with the platform default charset.
            binObj = obj.toString().getBytes();
          }
        }

        Logger.FINEST.log(this, "Got netlogon str({0})", new String(binObj));
        NetlogonParser parser = new NetlogonParser();
        NetlogonData data = parser.parse(binObj, controls);

        Logger.FINER.log(this, "Parsed netlogon response (opCode: {0} {1})",
          new Object[] { Byte.valueOf(data.getOpCode()[0]),
            Byte.valueOf(data.getOpCode()[1]) });
        siteName = data.getClientSiteName();
        // An empty site name is treated the same as no site and is normalised to null.
        if (siteName == null || siteName.length() == 0) {
          Logger.FINE.log(this, "AD site discovery complete. No site found.");
          siteName = null;
        } else {
          Logger.FINE.log(this, "AD site discovery complete. Local site is {0}",
            siteName);
        }
      } else {
        Logger.FINE.log(this, "AD site discovery complete. No netlogon result.");
        siteName = null;
      }
    } catch (NamingException e) {
      Logger.throwing(this, "AD Site discovery failed : {0}",
        new Object[] { e });

      throw DirectoryServiceUtils.getAPIException(e);
    }
    // The cache is updated only when no exception was thrown; a null result clears it.
    currentClientSiteName = siteName;
    return siteName;
  }
}
