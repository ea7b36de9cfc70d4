/*
 * Exposes a directory service to JMX as a StandardMBean built from the ServiceMBean interface.
 * Each attribute or operation reads from or acts on the wrapped service, its connector or its user
 * manager. connect and disconnect return the resulting response as a string.
 */
package com.sun.sgd.directoryservices.core.jmx;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.management.ServiceMBean;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;
import javax.naming.NamingException;

/**
 * Provides a simple MBean for monitoring and management of server and connector instances.
 */
public class ServiceManager extends StandardMBean implements ServiceMBean {
    private GenericDirectoryService service;
    
    public ServiceManager(GenericDirectoryService service) throws NotCompliantMBeanException {
        // StandardMBean builds its management interface from ServiceMBean by reflection and throws
        // NotCompliantMBeanException if this class does not implement that interface.
        super(ServiceMBean.class);
        this.service = service;
    }

    public String getConnectionUrl() {
        return service.getConnector().getCurrentServerUri();
    }

    public String disconnect() throws NamingException {
        return service.disconnect().toString();
    }

    public String connect() throws NamingException {
        // A newly constructed DirectoryControls is passed, so no per-call connection controls are
        // supplied from JMX.
        return service.connect(new DirectoryControls()).toString();
    }

    public int getUsingCount() {
        return service.getConnector().getConnectionReadCount();
    }
    
    public boolean isReconfiguring() {
        // True while the connector holds its connection write lock.
        return service.getConnector().isConnectionWriteLocked();
    }
    
    public String getAuthMode() {
        return service.getUserManager().getAuthAgent().getAuthMode();
    }
    
    public String getType() {
        return service.getServiceUri().getScheme();
    }

    public String getVersionInfo() throws NamingException {
        return service.getVersion();
    }

    public String getUserManagerName() {
        return service.getUserManager().toString();
    }
}
