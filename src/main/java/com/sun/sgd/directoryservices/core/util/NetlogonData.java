/*
 * Plain holder that NetlogonParser fills field by field: the fixed-size parts are raw byte arrays
 * and the names are strings. It does no checking and no copying: each setter stores the reference
 * it is given and each getter returns it. So a caller that changes a returned array changes the
 * stored one. Every field is null until it is set.
 */
package com.sun.sgd.directoryservices.core.util;

/**
 * The reply to an Active Directory "LDAP ping": the netlogon attribute of the root entry, as
 * {@link NetlogonParser} reads it.
 */
public class NetlogonData {

    /**
     * Raw bytes exactly as the parser gives them; no decoding is done here.
     */
    private byte[] opCode;
    private byte[] sbz;
    private byte[] flags;
    /**
     * Nothing checks the length of any of these arrays.
     */
    private byte[] domainGuid;
    /**
     * Names as decoded strings; null when the parser did not set them.
     */
    private String dnsForestName;
    private String dnsDomainName;
    private String dnsHostName;
    private String netbiosDomainName;
    private String netbiosComputerName;
    private String userName;
    private String dcSiteName;
    private String clientSiteName;

    public byte[] getOpCode() {
        // Returns the stored array itself, not a copy.
        return opCode;
    }

    public void setOpCode(byte[] opCode) {
        // Keeps the caller's array, so later changes to that array show up here.
        this.opCode = opCode;
    }

    public byte[] getSbz() {
        return sbz;
    }

    public void setSbz(byte[] sbz) {
        this.sbz = sbz;
    }

    public byte[] getFlags() {
        return flags;
    }

    public void setFlags(byte[] flags) {
        this.flags = flags;
    }

    public byte[] getDomainGuid() {
        return domainGuid;
    }

    public void setDomainGuid(byte[] domainGuid) {
        this.domainGuid = domainGuid;
    }

    public String getDnsForestName() {
        return dnsForestName;
    }

    public void setDnsForestName(String dnsForestName) {
        this.dnsForestName = dnsForestName;
    }

    public String getDnsDomainName() {
        return dnsDomainName;
    }

    public void setDnsDomainName(String dnsDomainName) {
        this.dnsDomainName = dnsDomainName;
    }

    public String getDnsHostName() {
        return dnsHostName;
    }

    public void setDnsHostName(String dnsHostName) {
        this.dnsHostName = dnsHostName;
    }

    public String getNetbiosDomainName() {
        return netbiosDomainName;
    }

    public void setNetbiosDomainName(String netbiosDomainName) {
        this.netbiosDomainName = netbiosDomainName;
    }

    public String getNetbiosComputerName() {
        return netbiosComputerName;
    }

    public void setNetbiosComputerName(String netbiosComputerName) {
        this.netbiosComputerName = netbiosComputerName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDcSiteName() {
        return dcSiteName;
    }

    public void setDcSiteName(String dcSiteName) {
        this.dcSiteName = dcSiteName;
    }

    public String getClientSiteName() {
        return clientSiteName;
    }

    public void setClientSiteName(String clientSiteName) {
        this.clientSiteName = clientSiteName;
    }
}
