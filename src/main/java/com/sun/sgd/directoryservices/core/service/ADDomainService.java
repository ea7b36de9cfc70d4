package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.util.DNSAgent;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Active Directory domain service.
 */
public class ADDomainService extends ADService {

    /**
     * Do not derive the base DN from the domain name of the service URI.
     */
    public static final String IGNORE_DOMAIN_BASE = "service.ad.IGNORE_DOMAIN_BASE";

    /**
     * Creates a AD domain service for the given URL. If no base DN is supplied
     * in the URL, the base DN is derived from the host name of the URL unless
     * <em>IGNORE_DOMAIN_BASE</em> is set.
     * @param controls <em>ControlSet</em> for this directory service.
     * @param serviceURI Service URI.
     * @throws DirectoryServiceException
     */
    public ADDomainService(DirectoryControls controls, ServiceURI serviceURI)
        throws DirectoryServiceException
    {
        this(serviceURI.toString(), controls, serviceURI);
    }

    /**
     * Creates a AD domain service known by the given id.
     */
    public ADDomainService(String serviceId, DirectoryControls controls, ServiceURI serviceURI)
        throws DirectoryServiceException
    {
        // Do not fully init, since we may not have a base yet
        super(serviceId, controls, serviceURI);

        // The base is derived only when the URI has no base DN and IGNORE_DOMAIN_BASE is unset.
        // Only in this branch is initGenericService called from here, after serviceUri already
        // holds the derived base.
        if (serviceUri.getBaseDN().length() == 0 && 
            !getControls().isSet(IGNORE_DOMAIN_BASE))
        {
            // If no base DN given, assume entire domain
            String baseDN = DirectoryServiceUtils.domainNameToDN(serviceUri.
                getHostname());
            // serviceUri must be replaced before initGenericService so the service initialises
            // against the derived base DN rather than an empty one.
            serviceUri = new ServiceURI(serviceUri.toString() + "/" + baseDN);
            // Now init
            super.initGenericService();
        }
    }

    /**
     * Get service records from AD DNS for this domain.
     * @param siteName AD site name, or <em>null</em> to get
     * service records for entire domain.
     * @return NamingEnumeration of <code>String</code> DNS records of the
     * domain controllers.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    @Override
    protected NamingEnumeration getServiceRecords(String siteName)
        throws DirectoryServiceException
    {
        NamingEnumeration recordEnum = null;
        try {
            DNSAgent dnsAgent = new DNSAgent(getControls());
            // A null site name queries domain-wide domain controller records. A non-null name
            // restricts the query to that site.
            if (siteName != null) {
                recordEnum = dnsAgent.getSiteDomainControllers(siteName,
                    serviceUri.getHostname()).getAll();
            } else {
                recordEnum = dnsAgent.getDomainControllers(serviceUri.
                    getHostname()).getAll();
            }
        } catch (NamingException ex) {
            Logger.throwing(this,
                "Failed lookup of domain service records site={0} : {1}",
                new Object[]{siteName, ex});
            // DNS failures are logged and rethrown as API exceptions, so a successful return
            // always carries the enumeration from getAll().
            throw DirectoryServiceUtils.getAPIException(ex);
        }
        return recordEnum;
    }

    /**
     * Overrides lookup so that a "namingContexts" attribute requested from
     * the RootDSE is answered with the base DN of this service.
     * @param name Object name, empty for the RootDSE.
     * @param attrIDs Attributes to return.
     * @param controls Controls for this operation.
     * @return Response holding the lookup result.
     * @throws com.sun.directoryservices.service.DirectoryServiceException
     */
    @Override
    public DirectoryResponse lookup(String name, String[] attrIDs,
        DirectoryControls controls)
        throws DirectoryServiceException
    {
        // namingContexts is not requested from the server in a RootDSE
        // lookup, it is calculated from the base DN instead.
        String NC = "namingContexts";
        boolean seekContexts = false;
        // Only RootDSE lookups (empty name) with an explicit attribute list are rewritten. With
        // null or empty attrIDs the request passes through unchanged and namingContexts is never
        // synthesised.
        if (name.length() == 0 && (attrIDs != null && attrIDs.length > 0))
        {
            // Take out the namingContexts requests
            ArrayList<String> list = new ArrayList();
            for (String attr : attrIDs) {
                // The match ignores case, and every duplicate namingContexts entry is removed.
                if (attr.equalsIgnoreCase(NC)) {
                    seekContexts = true;
                } else {
                    list.add(attr);
                }
            }
            // Rebuild list
            attrIDs = list.toArray(new String[list.size()]);
        }
        DirectoryResponse dirRes = null;
        // attrIDs is non-null here whenever seekContexts is true. If namingContexts was the only
        // attribute asked for, the server is not contacted at all.
        if (seekContexts && attrIDs.length == 0) {
            // We already know what the naming contexts are, skip the lookup
            Logger.FINE.log(this,
                "Skipping lookup of namingContexts, it will be calculated instead");
            dirRes = new DirectoryResponse(getControls().merge(controls));
        } else {
            dirRes = super.lookup(name, attrIDs, controls);
        }
        // Use the base DN of this service as naming context
        if (seekContexts) {
            Logger.FINE.log(this, "Adding calculated baseDN for {0} of {1}",
                new Object[]{serviceUri.getHostname(), serviceUri.getBaseDN()});
            Attributes attributes = (Attributes) dirRes.
                getResultData("result.LOOKUP");
            // This is null when the lookup was skipped or returned nothing, so a new set holding
            // only namingContexts is added. Otherwise any server value is replaced.
            if (attributes == null) {
                // Just add
                dirRes.addResultData("result.LOOKUP",
                    new BasicAttributes(NC, serviceUri.getBaseDN()));
            } else {
                // Override whatever is in the response
                attributes.put(NC, serviceUri.getBaseDN());
            }
        }
        return dirRes;
    }

}
