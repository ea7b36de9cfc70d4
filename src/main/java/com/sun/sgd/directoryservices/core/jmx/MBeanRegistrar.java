package com.sun.sgd.directoryservices.core.jmx;

import com.sun.sgd.directoryservices.util.Logger;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * MBeanRegistrar maintains a list of all of JMX objects for the Java JNDI APIs and provides
 * access to register and unregister the different objects. It uses the platform MBeanServer
 * to do this and checks the system properties to determine whether or not it is enabled.
 */
public class MBeanRegistrar {
    /**
     * The LDAP SDK's base management domain is com.sun.directoryservices
     */
    public static final String DIRECTORYSERVICES_DOMAIN = "com.sun.directoryservices";
    
    /**
     * System global list of managed beans.
     */
    private static final ManagedBean[] global;
    
    /**
     * Initializes global to contain a diagnostics bean and registers it
     */
    static {
        // Runs once, at class load. The diagnostics bean is registered here only if the enable
        // property is already set. If it is set later, registerGlobalBeans must be called again.
        global = new ManagedBean[] { new DiagnosticsBean() };
        registerGlobalBeans();
    }
    
    /**
     * Registers the supplied bean if management is currently enabled.
     *
     * @param bean the mbean object to be registered
     */
    public static void register(ManagedBean bean) {
        // Every failure is caught and logged as a warning, including a failure to construct the
        // bean or a name that is already taken. Registration never throws to the caller.
        if(isEnabled()){
            try {                
                Object mbean = bean.getBean();
                ObjectName name = generateBeanName(bean);
                
                ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, name);
                
                Logger.INFO.log(MBeanRegistrar.class, "Registered MBean {0} as {1}", new Object[] { mbean, name });
            } catch(Exception e) {
                // This is not a fatal error
                Logger.WARNING.log(MBeanRegistrar.class, "Failed to register MBean {0} : {1}", new Object[] { bean, e });
            }
        }
    }
    
    /**
     * Unregister the supplied bean if management is currently enabled.
     *
     * @param bean the mbean object to be unregistered
     */
    public static void unregister(ManagedBean bean) {
        if(isEnabled()){   
            try {
                // The name is rebuilt from the bean, so getBeanType and getBeanName must return
                // the same values they returned at registration.
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(generateBeanName(bean));
            } catch(Exception e) {
                // This is not a fatal error
                Logger.WARNING.log(MBeanRegistrar.class, "Failed to unregister MBean {0} : {1}", new Object[] { bean, e });
            }
        }
    }
    
    /**
     * Unregisters all MBeans.
     */
    public static void unregisterAll() {
        // When the property is cleared after registration, these calls do nothing and the beans
        // stay registered.
        if(isEnabled()) {
            try {
                // Unregister every bean registered under the management domain
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                // The pattern matches every name in the domain. The first unregister that throws
                // ends the loop, so the beans after it stay registered.
                for(ObjectName name : server.queryNames(new ObjectName(DIRECTORYSERVICES_DOMAIN + ":*"), null)) {
                    server.unregisterMBean(name);
                }
            } catch(Exception e) {
                // This is not a fatal error
                Logger.WARNING.log(MBeanRegistrar.class,
                                   "Failed to unregister all MBeans : {0}", e.toString());
            }
        }
    }
    
    /**
     * Registers the global beans.
     * Will register all beans in global.
     */
    public static void registerGlobalBeans(){
        for(ManagedBean bean : global) {
            register(bean);
        }
    }
    
    /**
     * Utility method that determines the name of the MBean based on the information provided by the specified
     * bean.
     *
     * @param bean the bean to generate the object name for
     */
    protected static ObjectName generateBeanName(ManagedBean bean) throws MalformedObjectNameException {
        String beanName = bean.getBeanName();
        // For example, type "Diagnostics" with a null name gives
        // "com.sun.directoryservices:Type=Diagnostics". A name "x" appends ",Name=x". Characters
        // that a value cannot hold, such as the ',' between several servers of a service, become
        // '-'.
        if (beanName != null) {
            beanName = beanName.replaceAll("[:=,\"*?]", "-");
        }
        return new ObjectName(DIRECTORYSERVICES_DOMAIN + ":Type=" + bean.getBeanType() +
                              ((beanName != null) ? (",Name=" + beanName) : ""));
    }
    
    /**
     * Returns the status, enabled or not, for JMX depending on system property.
     *
     * @return boolean
     */
    public static boolean isEnabled() {
        // True only when the property is "true", ignoring case. A missing property or any other
        // value means disabled.
        return Boolean.getBoolean("com.sun.directoryservices.management.isEnabled");
    }
    
    
    /**
     * Enables/disables JMX using the provided value and sets the property value appropriately.
     *
     * @param enabled states whether jmx management should be enabled
     */
    public static void setEnabled(boolean enabled) {
        // Only the flag changes. Nothing is registered or unregistered here, and only later calls
        // see the new value.
        if(enabled) {
            System.setProperty("com.sun.directoryservices.management.isEnabled", "true");
        } else {
            System.clearProperty("com.sun.directoryservices.management.isEnabled");
        }
    }
    
    /**
     * The diagnostic bean provides a means of interacting with the diagnostic interface for the SDK to manager
     * its diagnostic settings such as <b>Debug</b>.
     * @see com.sun.directoryservices.management.DiagnosticsMBean
     */
    protected static class DiagnosticsBean implements ManagedBean {
        /** Creates a new instance of DiagnosticBean */
        public DiagnosticsBean() {
        }
        
        /**
         * Returns the type (proper key value) associated with this bean.
         *
         * @return String representation of the bean type
         */
        public String getBeanType() {
            return "Diagnostics";
        }
        
        /**
         * Returns the name of the bean (can be null).
         *
         * @return String representing the bean name.
         */
        public String getBeanName(){
            // With no name, one Diagnostics bean per server. A second registration fails on the
            // duplicate name.
            return null;
        }
        
        /**
         * Returns the actual bean object.
         *
         * @return Object the mbean
         */
        public Object getBean() throws NotCompliantMBeanException {
            // A fresh instance on every call, so each register call builds its own Diagnostics.
            return new Diagnostics();
        }
    }
}
