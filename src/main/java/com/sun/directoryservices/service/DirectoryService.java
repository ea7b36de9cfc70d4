package com.sun.directoryservices.service;

import com.sun.directoryservices.auth.LoginHelper;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.extensions.ExtendedOp;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.sgd.directoryservices.core.DirectoryServiceContext;
import com.sun.sgd.directoryservices.core.jmx.MBeanRegistrar;
import com.sun.sgd.directoryservices.core.util.ControlTools;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.Arrays;

import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * The main API class to perform operations on a single directory server.
 * It provides minimal common methods to allow remote management (such as
 * password reset) on any directory server, but can be extended by specific
 * directory servers to perform vendor-specific operations. 
 */
public class DirectoryService
{
    /**
     * Control name for the user credentials used to authenticate to the
     * connected <code>Service</code>.
     */
    public static final String AUTHENTICATION_CREDENTIALS = "service.AUTHENTICATION_CREDENTIALS";

    /**
     * Control name for the service provider URLs.
     */
    public static final String SERVICE_URLS = "service.SERVICE_URLS";
    
    /**
     * Control name for the timeout period of directory operations.
     */
    public static final String OPERATION_TIMEOUT = "service.OPERATION_TIMEOUT";
    
    /**
     * Control name for the service identifier of this service.
     */
    public static final String SERVICE_ID = "service.SERVICE_ID";

    /**
     * Mark for the control prefix.
     */
    public static final String CONTROL_PREFIX = "service";

    protected DirectoryServiceContext serviceContext;
    protected DirectoryControls globalControls;
    protected LoginHelper loginHelper;
    protected QueryHelper queryHelper;


    /**
     * Create a DirectoryService (do not connect).
     * 
     * @param globalControls   - Global controls and properties for the <code>Service</code> instance.
     * @throws DirectoryServiceException If any errors occur.
     */
    public DirectoryService(DirectoryControls globalControls)
        throws DirectoryServiceException
    {
        this.globalControls = globalControls;
        
        // Defaults and naming syntax must be in place before the context is created from these
        // controls.
        initControls();
        
        // Create the DirectoryServiceContext to manage the actual connection
        // and the associated provider-specific connection objects.
        try {
            // The context must exist before the helpers are built, since each helper is handed
            // this service. A DirectoryServiceException from initLoginHelper is a NamingException
            // too, so it is also passed through getAPIException.
            serviceContext = new DirectoryServiceContext(this.globalControls);
            initQueryHelper();
            initLoginHelper();
        } catch (NamingException except) {
            throw DirectoryServiceUtils.getAPIException(except);
        }
    }

    /**
     * Add the default service controls and the default naming syntax.
     */
    private void initControls()
        throws DirectoryServiceException
    {
        ResourceManager rm = ResourceManager.getManager(this);
        
        globalControls.addDefaults(rm.loadAll(DirectoryService.CONTROL_PREFIX));
        // A naming syntax supplied by the caller is kept; the default is added only when none is
        // present.
        if (! globalControls.contains("service.NAMING_SYNTAX")) {
            globalControls.add("service.NAMING_SYNTAX", ResourceManager.loadDefaultNamingSyntax());
        }
    }
    
    /**
     * Establish an authenticated connection to the directory service.
     *
     * @return DirectoryResponse	- The detailed response for the directory operation.
     * @throws DirectoryServiceException	If any errors occur.
     */
    public DirectoryResponse connect()
        throws DirectoryServiceException
    {
        Logger.FINEST.log(this, "Connecting service context");
        
        return serviceContext.connect();
    }

    /**
     * Establish an authenticated connection to the directory service, using the
     * given controls merged with the global controls.
     * 
     * @throws DirectoryServiceException	If any errors occur.
     */
    public DirectoryResponse connect(DirectoryControls controls)
        throws DirectoryServiceException
    {
        Logger.FINEST.log(this, "Connecting service context with controls");
        
        // Per-call controls are combined with the global controls through merge and passed to the
        // context.
        DirectoryControls connectControls = globalControls.merge(controls);
        
        return serviceContext.connect(connectControls);
    }


    /**
     * Disconnect service from the directory server.
     * 
     * @throws DirectoryServiceException If any errors occur.
     */
    public DirectoryResponse disconnect()
        throws DirectoryServiceException
    {
        if (serviceContext == null) {
            // Returns a response with code 402 rather than throwing.
            return new DirectoryResponse(402, globalControls);
        } else {
            try {
                return serviceContext.disconnect();
            } catch (NamingException exce) {
                // toString lists the service URLs, so the log and the exception name the servers
                // involved.
                String serviceId = toString();
                
                Logger.FINE.log(this, "Disconnect failed for {0} : {1}",
                        new Object[] {serviceId, exce.toString()});
    
                // The NamingException is logged, and the thrown exception carries a response with
                // code 101 plus this service's description.
                DirectoryResponse response = 
                    new DirectoryResponse(101, globalControls);

                // The finally block runs on both success and failure. unregisterAll is a static
                // call that takes no service argument.
                throw new DirectoryServiceException("Disconnect failed for " + serviceId, response);
            }
            finally {
                // Unregister all MBeans for this application run.
                MBeanRegistrar.unregisterAll();
            }
        }
    }


    /**
     * Creates an entry within the directory service.
     * 
     * @param dn - The name of the entry to be added
     * @param attrs - The attributes of the entry.
     * 
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse add(String dn, Attributes attrs)
            throws DirectoryServiceException
    {
        // Each convenience overload passes a fresh, empty control set.
        return serviceContext.add(dn, attrs, new DirectoryControls());
    }


    /**
     * Creates an entry within the directory service.
     * 
     * @param dn - The name of the entry to be added
     * @param attrs - The attributes of the entry.
     * @param controls - A DirectoryControls object containing a list of
     *            DirectoryServiceControls (attributes) to be applied.
     * 
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse add(String dn, Attributes attrs, DirectoryControls controls)
            throws DirectoryServiceException
    {
        return serviceContext.add(dn, attrs, controls);
    }


    /**
     * Delete an entry in the directory service.
     * 
     * @param dn - The name of the entry to be deleted
     *      
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse delete(String dn)
            throws DirectoryServiceException
    {
        return serviceContext.delete(dn, new DirectoryControls());
    }


    /**
     * Delete an entry in the directory service.
     * 
     * @param dn - The name of the entry to be deleted
     * @param controls - A DirectoryControls object containing a list of
     *             DirectoryServiceControls (attributes) to be applied.
     *      
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse delete(String dn, DirectoryControls controls)
            throws DirectoryServiceException
    {
        return serviceContext.delete(dn, controls);
    }


    /**
     * Locates an object in the directory.
     * 
     * @param dn - The name of the object being looked up
     * 
     * @return DirectoryResponse for the lookup.
     *         
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse lookup(String dn)
            throws DirectoryServiceException
    {
        // null list indicates complete set of attributes
        return serviceContext.lookup(dn, null, new DirectoryControls());
    }


    /**
     * Locates an object in the directory.
     * 
     * @param dn - The name of the object being looked up
     * @param attributeNames - A String array specifying a list of return
     *                attributes
     * 
     * @return DirectoryResponse for the lookup.
     *         
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse lookup(String dn, String[] attributeNames)
            throws DirectoryServiceException
    {
        return serviceContext.lookup(dn, attributeNames, new DirectoryControls());
    }


    /**
     * Locates an object in the directory.
     * 
     * @param dn - The name of the object being looked up
     * @param attributeNames - A String array specifying a list of return attributes
     * @param controls - A DirectoryControls object containing a list of
     *            DirectoryControls (attributes) to be applied.
     * 
     * @return DirectoryResponse for the lookup.
     *         
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse lookup(String dn, String[] attributeNames,
            DirectoryControls controls)
            throws DirectoryServiceException
    {
        return serviceContext.lookup(dn, attributeNames, controls);
    }


    /**
     * Modify an entry in the directory.
     * 
     * @param dn - The name of the object entry being modified
     * @param operation - The modify operation for the entry
     *            <code>(ADD_ATTRIBUTE, REMOVE_ATTRIBUTE, REPLACE_ATTRIBUTE)</code>
     * @param attrs - The attributes to be modified.
     *            
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse modify(String dn, int operation, Attributes attrs)
            throws DirectoryServiceException
    {
        return serviceContext.modify(dn, operation, attrs, new DirectoryControls());
    }


    /**
     * Modify an entry in the directory.
     * 
     * @param dn - The name of the object entry being modified
     * @param mods - The modify operations to be performed on the entry
     * 
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse modify(String dn, ModificationItem[] mods)
            throws DirectoryServiceException
    {
        return serviceContext.modify(dn, mods, new DirectoryControls());
    }


    /**
     * Modify an entry in the directory.
     * 
     * @param dn - The name of the object entry being modified
     * @param operation - The modify operation for the entry
     *            <code>(ADD_ATTRIBUTE, REMOVE_ATTRIBUTE, REPLACE_ATTRIBUTE)</code>
     * @param attrs - The attributes to be modified.
     * @param controls - A DirectoryControls object containing a list of
     *            DirectoryServiceControls (attributes) to be applied.
     * 
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse modify(String dn, int operation, Attributes attrs,
            DirectoryControls controls)
            throws DirectoryServiceException
    {
        return serviceContext.modify(dn, operation, attrs, controls);
    }


    /**
     * Modify an entry in the directory.
     * 
     * @param dn - The name of the object entry being modified
     * @param mods - The modify operations to be performed on the entry
     * @param controls - A DirectoryControls object containing a list of DirectoryControls (attributes) to be applied.
     * 
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse modify(String dn, ModificationItem[] mods,
            DirectoryControls controls)
            throws DirectoryServiceException
    {
        return serviceContext.modify(dn, mods, controls);
    }


    /**
     * Search the directory for a set of entries.
     * 
     * @param base - The root DN of the search scope
     * @param scope - The search scope
     * @param filter - The search filter
     * @param attributeNames - A String array specifying a list of return
     *            attributes for each entry
     * 
     * @return DirectorySearchResults from the directory
     *         
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectorySearchResults search(String base, int scope, String filter,
            String[] attributeNames)
            throws DirectoryServiceException
    {
        DirectorySearchResults results = null;

        try {
            // Any NamingException is logged and converted by getAPIException, so callers only see
            // DirectoryServiceException or a subclass of it.
            results = serviceContext.search(base, scope, filter, attributeNames);
        } catch (NamingException exce) {
            Logger.throwing(this, "Search failed : {0}", new Object[] {exce});
            
            throw DirectoryServiceUtils.getAPIException(exce);
        }
        return results;
    }


    /**
     * Search the directory for data.
     * 
     * @param base - The root DN of the search scope
     * @param scope - The search scope
     * @param filter - The search filter
     * @param attributeNames - A String array specifying a list of return
     *            attributes for each entry
     * @param controls - A DirectoryControls object containing a list of
     *            Controls (attributes) to be applied.
     * 
     * @return DirectorySearchResults from the directory
     * 
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectorySearchResults search(String base, int scope, String filter,
            String[] attributeNames, DirectoryControls controls)
            throws DirectoryServiceException
    {
        DirectorySearchResults results = null;

        try {
            results = serviceContext.search(base, scope, filter, attributeNames, controls);
        } catch (NamingException exce) {
            Logger.throwing(this, "Search failed : {0}", new Object[] {exce});
            
            throw DirectoryServiceUtils.getAPIException(exce);
        }
        return results;
    }
    
    /**
     * Marker for extended operations supported by the service.
     */
    public static interface ServiceExtendedOp extends ExtendedOp
    {
    }
    
    /**
     * Perform a Extended operation.
     * 
     * @param op The extended operation you want to perform.
     *            
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse extendedOperation(ExtendedOp op)
        throws DirectoryServiceException
    {
        // Only ServiceExtendedOp instances reach the context. Any other op is rejected here and
        // never sent.
        if (op instanceof ServiceExtendedOp) {
            return serviceContext.extendedOperation(op, new DirectoryControls());
        } else {
            throw DirectoryServiceUtils.getAPIException(
                    new OperationNotSupportedException("Unknown service operation"));
        }
    }
    

    /**
     * Perform a Extended operation.
     * 
     * @param op The extended operation you want to perform.
     * @param controls Controls to modify the extended operation
     *            
     * @throws DirectoryServiceException if any errors occur.
     */
    public DirectoryResponse extendedOperation(ExtendedOp op, DirectoryControls controls)
        throws DirectoryServiceException
    {
        if (op instanceof ServiceExtendedOp) {
            return serviceContext.extendedOperation(op, controls);
        } else {
            throw DirectoryServiceUtils.getAPIException(
                    new OperationNotSupportedException("Unknown service operation"));
        }
    }
    
    /**
     * Get the <code>QueryHelper</code> for this <code>Service</code> instance.
     * 
     * @return <code>QueryHelper<code> for the <code>Service</code>
     */
    public QueryHelper getQueryHelper()
            throws DirectoryServiceException
    {
        // The constructor already builds both helpers, so these lazy checks only run if a field
        // was reset to null.
        if (queryHelper == null) {
            try {
                initQueryHelper();
            } catch (NamingException exce) {
                throw DirectoryServiceUtils.getAPIException(exce);
            }
        }
        
        return queryHelper;
    }

    /**
     * Get the <code>LoginHelper</code> for this <code>Service</code> instance.
     * 
     * @return <code>LoginHelper<code> for the <code>Service</code>
     * @throws DirectoryServiceException 
     */
    public LoginHelper getLoginHelper()
            throws DirectoryServiceException
    {
        if ( loginHelper == null ) 
            try {
                initLoginHelper();
            } catch (NamingException exce) {
                throw DirectoryServiceUtils.getAPIException(exce);
            }
        
        return loginHelper;
    }

    
    /**
     * Get the JNDI DirContext for this session.
     * 
     * @return DirContext instance managed by this service.
     */
    public DirContext getContext()
    {
        // The service context is itself the DirContext returned, not a wrapper around it.
        return serviceContext;
    }


    /**
     * Add/set a global control value.  The new global control will be added to
     * the client control set used for the DirectoryService.
     * 
     * @param name          - Name of the property to add
     * @param value         - Value of the new property.
     */
    public void addGlobalControl(String name, Object value)
    {
        // Wraps the value as a single-valued attribute under the given name.
        BasicAttribute control = new BasicAttribute(name, value);
        
        globalControls.add(control);
    }

    
    /**
     * Add/set a global control value.  The new global control will be added to
     * the client control set used for the DirectoryService.
     * 
     * @param control       - The control to add
     */
    public void addGlobalControl(Attribute control)
    {
        globalControls.add(control);
    }


    /**
     * Get a global control value.
     * 
     * @param name          - Name of the property value to obtain
     */
    public Attribute getGlobalControl(String name)
    {
        return globalControls.get(name);
    }
    

    /**
     * Return the global session controls used for this 
     * DirectoryService object.<p>
     * 
     * DirectoryService.getGlobalControls().get("
     * service.AUTHENTICATION_CREDENTIALS")
     * 
     * @return DirectoryControls  - Return the controls list.
     */
    public DirectoryControls getGlobalControls() 
    {
        // Returns the live control set, not a copy. Changes made through it affect later
        // operations and toString.
        return globalControls;
    }


    /**
     * Add all of the given controls to the global controls.
     * 
     * @param globalControls    - New list of global controls        
     * @throws DirectoryServiceException
     */
    public void setGlobalControls(DirectoryControls globalControls)
        throws DirectoryServiceException
    {
        // Despite the name, the existing control set is kept and the given controls are added to
        // it. A null argument fails on getAll.
        this.globalControls.addAll(globalControls.getAll());
    }


    /**
     * Get the list of base DNs for this service.
     * 
     * @return String[]
     * 
     */
    public String[] getBaseDNs() 
    {
        return serviceContext.getBaseDNs();
    }


    /**
     * Initialize the query helper.
     * 
     * @throws NamingException
     */
    synchronized private void initQueryHelper() 
        throws NamingException 
    {
        Logger.FINEST.log(this, "Initializing Query Helper");
        // Synchronized, and replaces any existing helper with a new one bound to this service.
        this.queryHelper = new QueryHelper(this);
        // User managers find the helper in the controls, as the tool of its name.
        ControlTools.addTool(ControlTools.TOOL_QUERYHELPER, this.queryHelper, globalControls);
    }
    
    /**
     * Initialize the login helper.
     * 
     * @throws DirectoryServiceException
     */
    private void initLoginHelper() 
        throws DirectoryServiceException
    {
        Logger.FINEST.log(this, "Initializing Login Helper");
        this.loginHelper = new LoginHelper(this);
    }
    
    
    /**
     * Return a String representation of this <code>DirectoryService</code> object.
     */
    @Override
    public String toString()
    {
        // Starts as an empty array so toString still works when the URLs cannot be read. In that
        // case it prints, for example, "DirectoryService-1234([])".
        String servers[] = new String[0];
        
        try { 
            servers = globalControls.getStringValues(SERVICE_URLS);
        } catch (DirectoryServiceException ex) {
            Logger.FINER.log(this, "Error getting service urls for toString()", ex);
        }
        StringBuilder sb = new StringBuilder(); 
        sb.append("DirectoryService-" + hashCode());
        sb.append("(" + Arrays.toString(servers) + ")");

        return sb.toString();
    }

}
