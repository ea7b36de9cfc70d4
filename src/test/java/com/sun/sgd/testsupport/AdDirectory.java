/*
 * Starts an in-memory LDAP server that acts as an Active Directory domain controller or global
 * catalog, with this interceptor between clients and the stored entries. Search entries for the
 * root get the AD capability added. A root search with NtVer in its filter gets an extra netlogon
 * entry. Password modifies are checked and rewritten, reading the stored entry through the server
 * field that start sets.
 */
package com.sun.sgd.testsupport;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An Active Directory domain controller as far as the library uses one: an in-memory LDAP server
 * without schema checks whose root entry shows the AD capability, which answers the "LDAP ping"
 * (a base search of the root for netlogon with NtVer) with a netlogon reply naming the client's
 * site, and which sets a password written as unicodePwd (quoted UTF-16LE, old value removed and
 * new one added).
 */
public class AdDirectory extends InMemoryOperationInterceptor {

  public static final String AD_CAPABILITY = "1.2.840.113556.1.4.800";

  private final String domain;
  private final String site;
  private final boolean catalog;
  /**
   * Set by start before the server listens, and read when a password modify arrives.
   */
  private InMemoryDirectoryServer server;

  private AdDirectory(String domain, String site, boolean catalog) {
    this.domain = domain;
    this.site = site;
    this.catalog = catalog;
  }

  /** A domain controller of the domain (such as example.com) in the given client site. */
  public static InMemoryDirectoryServer start(String domain, String site, String... bases)
      throws Exception {
    return start(new AdDirectory(domain, site, false), bases);
  }

  /** A global catalog of the forest, which refuses changes as AD's catalog port does. */
  public static InMemoryDirectoryServer startCatalog(String domain, String site, String... bases)
      throws Exception {
    return start(new AdDirectory(domain, site, true), bases);
  }

  private static InMemoryDirectoryServer start(AdDirectory ad, String... bases) throws Exception {
    InMemoryDirectoryServerConfig config = TestDirectory.config(ad);
    config.setBaseDNs(bases);
    // Without a schema the server accepts attributes such as unicodePwd and pwdLastSet that a
    // default schema would reject.
    config.setSchema(null);
    config.setVendorName(null);
    config.setVendorVersion(null);
    ad.server = new InMemoryDirectoryServer(config);
    ad.server.startListening();
    return ad.server;
  }

  /** AD time: 100 ns units since 1601, of now plus the given seconds. */
  public static long adTime(long seconds) {
    // Adds the milliseconds between 1601 and 1970 to the Java time, then multiplies by 10000 to
    // turn milliseconds into 100 ns units; seconds of 60 thus add 600,000,000 units.
    return (System.currentTimeMillis() + seconds * 1000 + 11644473600000L) * 10000;
  }

  /** The binary form of the SID S-1-5-21-1-2-3-rid. */
  public static byte[] sid(int rid) {
    // The rid fills the last four bytes little-endian from its low two bytes, with the top two
    // zero; rid 0x1234 gives 0x34, 0x12, 0, 0.
    byte[] sid = {1, 5, 0, 0, 0, 0, 0, 5, 21, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0,
        (byte) rid, (byte) (rid >> 8), 0, 0};
    return sid;
  }

  @Override
  public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
    // Only the root entry has an empty DN. It is copied before the attribute is added, and the
    // copy replaces the entry sent.
    if (result.getSearchEntry().getDN().isEmpty()) {
      Entry root = result.getSearchEntry().duplicate();
      root.addAttribute("supportedCapabilities", AD_CAPABILITY);
      result.setSearchEntry(root);
    }
  }

  @Override
  public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
    if (request.getRequest().getBaseDN().isEmpty()
        && request.getRequest().getFilter().toString().contains("NtVer")) {
      // The netlogon entry is sent in addition to whatever the root search itself returns.
      request.sendSearchEntry(new Entry("", new Attribute("netlogon", netlogon())));
    }
  }

  /** A NETLOGON_SAM_LOGON_RESPONSE_EX: opcode, flags, domain GUID, then eight names. */
  private byte[] netlogon() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[] {23, 0, 0, 0, (byte) 0xfd, 3, 0, 0});
    // Sixteen zero bytes for the domain GUID.
    out.writeBytes(new byte[16]);
    String[] names = {domain, domain, "dc1." + domain, "EXAMPLE", "DC1", "", site, site};
    // Each name is written as length-prefixed labels ending in a zero byte: dc1.example.com
    // becomes 3 dc1 7 example 3 com 0, and the empty name is a single zero.
    for (String name : names) {
      for (String label : name.isEmpty() ? new String[0] : name.split("\\.")) {
        out.write(label.length());
        out.writeBytes(label.getBytes(StandardCharsets.UTF_8));
      }
      out.write(0);
    }
    return out.toByteArray();
  }

  @Override
  public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
    // Every modify, password or not, is refused on a catalog.
    if (catalog) {
      throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM,
          "00002081: Operation not allowed through GC port");
    }
    String oldPassword = null;
    String newPassword = null;
    for (Modification mod : request.getRequest().getModifications()) {
      if (mod.getAttributeName().equalsIgnoreCase("unicodePwd")) {
        // Only the first value of each unicodePwd modification is read. Its UTF-16LE text has
        // quotes around it, which are cut off, so the value "pw" in quotes yields pw.
        String value = new String(mod.getValueByteArrays()[0], StandardCharsets.UTF_16LE);
        value = value.substring(1, value.length() - 1);
        // A DELETE carries the old password; an ADD or REPLACE carries the new one.
        if (mod.getModificationType() == ModificationType.DELETE) {
          oldPassword = value;
        } else {
          newPassword = value;
        }
      }
    }
    // A modify without a new password passes through unchanged.
    if (newPassword == null) {
      return;
    }
    String dn = request.getRequest().getDN();
    Entry entry = server.getEntry(dn);
    // The old password must equal the stored userPassword; a change that gives no old value is
    // refused the same way.
    if (oldPassword == null || !entry.hasAttributeValue("userPassword", oldPassword)) {
      throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION,
          "0000052D: Constraint violation - check_password_restrictions");
    }
    // The whole request is replaced, so any other modifications in it are dropped, and pwdLastSet
    // records the change time in AD time.
    request.setRequest(new ModifyRequest(dn,
        new Modification(ModificationType.REPLACE, "userPassword", newPassword),
        new Modification(ModificationType.REPLACE, "pwdLastSet", Long.toString(adTime(0)))));
  }
}
