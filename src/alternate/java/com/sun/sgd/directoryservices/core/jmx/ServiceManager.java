package com.sun.sgd.directoryservices.core.jmx;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.management.ServiceMBean;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;
import javax.naming.NamingException;

/**
 * JMX view of one GenericDirectoryService. Every attribute is read from the service at call time
 * and nothing is cached.
 */
public class ServiceManager extends StandardMBean implements ServiceMBean {
    
    private GenericDirectoryService theRef;
    
    /**
     * Creates a new instance of Service
     */
    public ServiceManager(GenericDirectoryService theRef) throws NotCompliantMBeanException {
        // Only the methods declared in ServiceMBean are exposed to JMX clients.
        super(ServiceMBean.class);
        this.theRef = theRef;
    }
    
    /**
     * Returns the URI string used for this connection.
     * @return String representation of URI.
     */
    public String getConnectionUrl(){
        return theRef.getConnector().getCurrentServerUri();
    }
    
    /**
     * Processes a <b>disconnect</b> request and then breaks the connection.
     * @return String value returned as a result of the disconnect request
     */
    public String disconnect() throws NamingException{
        // The response is converted to its string form so JMX clients need no directory-service
        // classes.
        return theRef.disconnect().toString();
    }
    
    /**
     * Processes a <b>connect</b> request by making a new connection to the directory server.
     * @return String value returned as a result of the connect request
     */
    public String connect() throws NamingException{
        // Connects with a new DirectoryControls and no settings applied.
        DirectoryControls controls = new DirectoryControls();
        
        return theRef.connect(controls).toString();
    }
    
    /**
     * Returns the number of current readers using this connection (usage count).
     * @return integer value of the number of readers currently using a connection
     */
    public int getUsingCount(){
        // A snapshot taken at call time. It can change as soon as it is returned.
        return theRef.getConnector().getConnectionReadCount();
    }
    
    /**
     * Returns a boolean indicating whether or not a change is currently in progress. That is, has write lock been acquired.
     * @return boolean value indicating if a change is currently in progress
     */
    public boolean isReconfiguring(){
        // True while the connector's write lock is held.
        return theRef.getConnector().isConnectionWriteLocked();
    }
    
    /**
     * Returns the current authentication mode of the current connection
     * @return String authentication mode for the current service
     */
    public String getAuthMode(){
        return theRef.getUserManager().getAuthAgent().getAuthMode();
    }
    
    /**
     * Returns the type of the connection, taken from the scheme of the service URI
     * @return String value indicating the type of connection
     */
    public String getType(){
        return theRef.getServiceUri().getScheme();
    }
    
    /**
     * Returns the version string of the current directory server.
     * @return version string of current directory server
     */
    public String getVersionInfo() throws NamingException{
        return theRef.getCapabilitiesAgent().getVersion();
    }
    
    
    /**
     * Returns the user manager name
     * @return the user manager name
     */
    public String getUserManagerName() {
        return theRef.getUserManager().toString();
    }
    
}
