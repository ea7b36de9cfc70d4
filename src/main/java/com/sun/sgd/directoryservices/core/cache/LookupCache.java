package com.sun.sgd.directoryservices.core.cache;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.DirectoryCacheMap;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.connect.LookupRequest;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Arrays;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;

/**
 * A DirectoryCache that generically handles directory lookups
 */
public class LookupCache
        extends DirectoryCacheMap {

    private static final long serialVersionUID = 7994668621365917338L;

    //The service which holds the configuration and the connection to the
    //directory.
    protected transient GenericDirectoryService parent = null;

    /**
     * Constructs new <code>LookupCache</code> with specified
     * <code>DirectoryControls</code>
     *
     * @param parent   service used to query the directory
     * @param controls DirectoryControls specifying cache controls.
     * @throws DirectoryServiceException if the cache cannot be created
     */
    public LookupCache(GenericDirectoryService parent,
                       DirectoryControls controls)
            throws DirectoryServiceException {
        super(controls);

        // The parent is transient, so a deserialized cache holds null here until it is set again.
        this.parent = parent;
    }

    /**
     * Generic look up request.  Used for attributes of a <code>LdapName</code>.
     *
     * @param lname  <code>LdapName</code> to lookup
     * @param attrNs optional attributes to lookup
     *
     * @return Attributes lookup attributes for name
     *
     * @throws NamingException
     */
    @Override
    public Attributes getFromDirectory(LdapName lname,
                                       String[] attrNs) throws NamingException {
        // The lookup is sent with the string form of the name. Null attrNs asks for all
        // attributes.
        LookupRequest lookupR = new LookupRequest(lname.toString(), attrNs);
 
        DirectoryResponse resp = null;
        try {
            Logger.FINER.log(this, "Querying directory for \"{0}\" [{1}]",
                    new Object[]{lname,
                                 (attrNs != null ? Arrays.asList(attrNs) : "")});

            // A new, empty DirectoryControls is passed, so this cache's controls do not reach the
            // request.
            resp = parent.getConnector().processRequest(lookupR,
                    new DirectoryControls());            
        } catch (NameNotFoundException e) {
            // A missing entry yields null instead of an exception. Every other NamingException is
            // logged and rethrown.
            Logger.FINE.log(this,
                    "\"{0}\" not found in directory", lname);
            return null;
        } catch (NamingException e) {
            // The connector reports a missing entry as a failure caused by the
            // NameNotFoundException.
            if (e.getCause() instanceof NameNotFoundException) {
                Logger.FINE.log(this,
                        "\"{0}\" not found in directory", lname);
                return null;
            }
            Logger.FINE.log(this,
                    "Lookup of \"{0}\" failed : {1}", new Object[]{lname,
                                                                   e.toString()});

            throw e;
        }

        if (resp == null) {
            Logger.FINE.log(this, "No response for lookup of \"{0}\"", lname);
            return null;
        }

        Logger.FINE.log(this, "Directory hit for \"{0}\"", lname);

        // The key matches the one Connection.lookup stores the attributes under.
        Attributes attrs =
                (Attributes) resp.getResultData("result.LOOKUP");

        Logger.FINEST.log(this, "Lookup of {0} returned {1}",
                new Object[]{lname, attrs});

        return attrs;
    }

    /**
     * Names are not qualified by this cache
     *
     * @return Empty string
     */
    @Override
    protected String getNameInNamespace() {
        // An empty string means names are used as given, with no namespace prefix added.
        return "";
    }

}
